package org.ow2.util.maven.plugin.xmleditor;

/**
 * One operation on an XML file, filled by Maven from the pom; only "set" is applied.
 */
public class EditorOperation {

    private String name;

    /**
     * Path in the XMLEditor language, such as "items.item[1].@id".
     */
    private String xmlPath;

    private String value;

    public String getName() {
        return name;
    }

    public String getXmlPath() {
        return xmlPath;
    }

    public String getValue() {
        return value;
    }
}
