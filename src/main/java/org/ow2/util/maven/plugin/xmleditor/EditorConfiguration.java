package org.ow2.util.maven.plugin.xmleditor;

/**
 * One XML file to edit and the operations applied to it, filled by Maven from the pom.
 */
public class EditorConfiguration {

    /**
     * Archives holding the file, outermost first and separated by "!", such as "app.ear!web.war";
     * none for a file on disk.
     */
    private String filePath;

    /**
     * The file on disk, or the entry inside the innermost archive of filePath.
     */
    private String fileName;

    private EditorOperation[] editorOperations;

    public String getFilePath() {
        return filePath;
    }

    public String getFileName() {
        return fileName;
    }

    public EditorOperation[] getEditorOperations() {
        return editorOperations;
    }
}
