/*
 * Edits XML files in place, including files held inside other resources. For each configured
 * entry, execute builds a chain of stream accessors from the file path and file name. It then
 * parses the XML into a DOM with external entities and DTD loading turned off, applies the "set"
 * operations through XMLEditor, and writes the DOM back through the same accessor with
 * writeDocumentTo. Any failure stops the goal with a MojoExecutionException, so later entries are
 * not processed.
 */
package org.ow2.util.maven.plugin.xmleditor;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.Properties;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.maven.plugin.AbstractMojo;
import org.apache.maven.plugin.MojoExecutionException;
import org.apache.maven.plugin.MojoFailureException;
import org.apache.maven.plugins.annotations.Parameter;
import org.apache.maven.project.MavenProject;
import org.ow2.util.stream.api.IStreamAccessor;
import org.ow2.util.stream.impl.delegator.zip.DelegatorZipStreamAccessor;
import org.ow2.util.stream.impl.file.SystemFileAccessor;
import org.w3c.dom.Document;

public abstract class AbstractXmlEditorMojo extends AbstractMojo {

    @Parameter(defaultValue = "${project}", readonly = true)
    private MavenProject mavenProject;
    /**
     * Processed in array order; each entry names one file and the operations to apply to it.
     */
    @Parameter(required = true)
    private EditorConfiguration[] editorConfigurations = null;

    /**
     * Write the whole document to the writer.
     */
    public static void writeDocumentTo(Document document, Writer writer) throws TransformerException {
        // Uses the JAXP identity transformer, so the DOM is written out as it is, with indentation
        // and a declaration giving version 1.0, encoding ISO-8859-1 and standalone="yes". The
        // writer is not closed here; the caller closes it.
        TransformerFactory transformerFactory = TransformerFactory.newInstance();
        Transformer transformer = transformerFactory.newTransformer();

        Properties outputProperties = new Properties();
        outputProperties.put(OutputKeys.METHOD, "xml");
        outputProperties.put(OutputKeys.VERSION, "1.0");
        outputProperties.put(OutputKeys.ENCODING, "ISO-8859-1");
        outputProperties.put(OutputKeys.STANDALONE, "yes");
        outputProperties.put(OutputKeys.INDENT, "yes");
        outputProperties.put(OutputKeys.OMIT_XML_DECLARATION, "no");
        transformer.setOutputProperties(outputProperties);

        Source input = new DOMSource(document);
        Result output = new StreamResult(writer);
        transformer.transform(input, output);
    }

    @Override
    public void execute() throws MojoExecutionException, MojoFailureException {
        for(EditorConfiguration editorConfiguration : editorConfigurations) {
            IStreamAccessor fileAccessor;
            // A null file path means the file name is a path on the local file system; otherwise
            // the file name is resolved inside the resource that the file path describes.
            String filePath = editorConfiguration.getFilePath();
            try {
                if (filePath == null) {
                    fileAccessor = new SystemFileAccessor(new File(editorConfiguration.getFileName()));
                }
                else {
                    // Segments are separated by "!": the first is a file on disk and each later
                    // one wraps the previous accessor. Example: path "app.ear!web.war" with name
                    // "WEB-INF/web.xml" gives a SystemFileAccessor for app.ear, a
                    // DelegatorZipStreamAccessor for "web.war" over it, then one for
                    // "WEB-INF/web.xml" over that.
                    String[] filePaths = filePath.split("!");

                    int length = filePaths.length;

                    // the first file path is a physical resource
                    fileAccessor = new SystemFileAccessor(new File(filePaths[0]));

                    // iterate on other embedded resources
                    for(int i = 1; i < length; i++) {
                        fileAccessor = new DelegatorZipStreamAccessor(fileAccessor, filePaths[i]);
                    }

                    // put at last the resource to edit
                    fileAccessor = new DelegatorZipStreamAccessor(fileAccessor, editorConfiguration.getFileName());
                }
            } catch (IOException e) {
                e.printStackTrace();
                throw new MojoExecutionException("Accessing xml file issue", e);
            }
            try {
                DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();
                // external entities and DTDs are not resolved while parsing
                documentBuilderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
                documentBuilderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                documentBuilderFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
                // Reached only when all three features were accepted; a parser that rejects one
                // makes setFeature throw, and the catch below reports that as a
                // MojoExecutionException.
                DocumentBuilder documentBuilder = documentBuilderFactory.newDocumentBuilder();
                InputStream inputStream = fileAccessor.getInputStream();
                XMLEditor editor;
                try {
                    editor = new XMLEditor(documentBuilder.parse(inputStream));
                } finally {
                    // Parsing has read the whole input, and the input is closed, even when parsing
                    // fails, before the output stream on the same resource is opened.
                    inputStream.close();
                }

                for(EditorOperation eo : editorConfiguration.getEditorOperations()) {
                    // Operations run in configuration order, so later ones see the changes made by
                    // earlier ones; an operation with any name other than "set" is skipped without
                    // notice.
                    if (eo.getName().equals("set")) {
                        editor.set(eo.getXmlPath(), eo.getValue());
                    }
                }

                // Opening the output stream on the same accessor rewrites the resource that was
                // just read. The writer encodes as ISO-8859-1, the same encoding that
                // writeDocumentTo states in the XML declaration.
                Writer writer = new OutputStreamWriter(fileAccessor.getOutputStream(), "ISO-8859-1");
                writeDocumentTo(editor.getDocument(), writer);
                writer.close();
            } catch (Exception e) {
                // Covers parser setup, parsing, path syntax errors from XMLEditor.set
                // (IllegalArgumentException) and writing.
                e.printStackTrace();
                throw new MojoExecutionException("Unable to work with xml file", e);
            }
        }
    }

}
