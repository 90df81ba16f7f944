package org.ow2.util.maven.plugin.xmleditor;

/**
 * Concrete goal; all behaviour comes from AbstractXmlEditorMojo.
 */
public class XmlEditorMojo extends AbstractXmlEditorMojo {

}
