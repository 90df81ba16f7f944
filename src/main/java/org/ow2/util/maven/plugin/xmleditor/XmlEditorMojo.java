/*
 * Exposes the inherited XML editing as the Maven goal "edit".
 */
package org.ow2.util.maven.plugin.xmleditor;

import org.apache.maven.plugins.annotations.Mojo;

@Mojo(name = "edit")
public class XmlEditorMojo extends AbstractXmlEditorMojo {

}
