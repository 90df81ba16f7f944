/*
 * Checks that XMLEditor.set follows dotted paths through indexed siblings, attributes and filter
 * steps, and that a malformed path throws IllegalArgumentException without touching the document.
 * Each test builds a fresh editor over the same sample, and documents are compared as text
 * serialised by AbstractXmlEditorMojo.writeDocumentTo.
 */
package org.ow2.util.maven.plugin.xmleditor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Test;
import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

public class XMLEditorTest {

    private static XMLEditor editor() throws Exception {
        // The two servlet elements differ only in servlet-name, so a filter step that picked the
        // wrong one would show up as "y" changing instead of "x".
        String xml = "<root><items><item>a</item><item>b</item></items>"
                + "<servlet><servlet-name>main</servlet-name><param>x</param></servlet>"
                + "<servlet><servlet-name>other</servlet-name><param>y</param></servlet></root>";
        return new XMLEditor(DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8))));
    }

    @Test
    public void setFollowsThePath() throws Exception {
        XMLEditor editor = editor();
        // Indices count from zero among same-named siblings: item[1] is the "b" item, so the first
        // item must keep "a".
        editor.set("items.item[1]", "B");
        editor.set("items.item[0].@id", "first");
        // The filter keeps the servlet whose servlet-name[0] text equals "main" and then descends
        // to its param, so only "x" becomes "z".
        editor.set("servlet.(servlet-name[0]==\"main\").param", "z");

        Document document = editor.getDocument();
        NodeList items = document.getElementsByTagName("item");
        assertEquals("a", items.item(0).getTextContent());
        assertEquals("B", items.item(1).getTextContent());
        assertEquals("first", items.item(0).getAttributes().getNamedItem("id").getNodeValue());
        // Setting the attribute through item[0] must not add it to the other item.
        assertEquals(null, items.item(1).getAttributes().getNamedItem("id"));
        NodeList params = document.getElementsByTagName("param");
        assertEquals("z", params.item(0).getTextContent());
        assertEquals("y", params.item(1).getTextContent());
    }

    @Test
    public void invalidPathLeavesTheDocument() throws Exception {
        XMLEditor editor = editor();
        // This snapshot is compared after every failed call, so a path that throws part-way
        // through must have changed nothing.
        String before = write(editor.getDocument());
        // an attribute before the last step, and a filter step without its index
        for (String path : new String[] {"items.@id.item", "servlet.(servlet-name==\"main\").param"}) {
            try {
                editor.set(path, "x");
                fail("IllegalArgumentException expected for " + path);
            } catch (IllegalArgumentException expected) {
                assertEquals(before, write(editor.getDocument()));
            }
        }
    }

    /**
     * Uses the goal's own serialiser, so the comparison sees the same text the goal would write to
     * disk.
     */
    private static String write(Document document) throws Exception {
        StringWriter writer = new StringWriter();
        AbstractXmlEditorMojo.writeDocumentTo(document, writer);
        return writer.toString();
    }
}
