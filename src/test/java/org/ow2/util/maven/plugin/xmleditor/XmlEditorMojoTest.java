/*
 * Drives XmlEditorMojo end to end: each test writes files into a temporary folder, builds
 * configurations with configuration, runs the goal through run and reads the bytes back. The zip
 * and unzip helpers build and inspect archives in memory, so an edit two archives deep can be
 * checked entry by entry. The cases are a plain file, a nested archive entry, a missing entry, and
 * a failing configuration in the middle of a list.
 */
package org.ow2.util.maven.plugin.xmleditor;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.apache.maven.plugin.MojoExecutionException;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Runs the goal with its fields set by reflection, as Maven sets them from the pom. Bytes are held
 * in ISO-8859-1 strings, which keep them unchanged.
 */
public class XmlEditorMojoTest {

    /**
     * Has no XML declaration, so a file that still equals this string byte for byte was never
     * rewritten, while a rewritten one gains the ISO-8859-1 declaration.
     */
    private static final String XML = "<root><name>old</name><item id=\"1\"/></root>";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void editsFileOnDisk() throws Exception {
        File file = write("a.xml", XML);
        // The middle "remove" triple must have no effect: if it were applied, the later check for
        // <name>new</name> would fail.
        run(configuration(null, file.getPath(), "set", "name", "new", "remove", "name", "skipped", "set", "item.@id", "2"));

        String written = read(file);
        assertTrue(written, written.startsWith("<?xml version=\"1.0\" encoding=\"ISO-8859-1\""));
        assertTrue(written, written.contains("<name>new</name>"));
        assertTrue(written, written.contains("<item id=\"2\"/>"));
    }

    @Test
    public void editsEntryOfNestedArchive() throws Exception {
        // Builds app.ear holding readme.txt and web.war, which in turn holds WEB-INF/web.xml and
        // other.txt.
        File outer = write("app.ear", zip("web.war", zip("WEB-INF/web.xml", XML, "other.txt", "inner"), "readme.txt", "outer"));
        // filePath is the outer archive's disk path followed by "!web.war"; fileName is the entry
        // inside that innermost archive.
        run(configuration(outer.getPath() + "!web.war", "WEB-INF/web.xml", "set", "name", "new"));

        // The untouched siblings at both levels must survive the rewrite of each enclosing
        // archive.
        Map<String, String> outerEntries = unzip(read(outer));
        assertEquals("outer", outerEntries.get("readme.txt"));
        Map<String, String> innerEntries = unzip(outerEntries.get("web.war"));
        assertEquals("inner", innerEntries.get("other.txt"));
        assertTrue(innerEntries.get("WEB-INF/web.xml").contains("<name>new</name>"));
    }

    @Test
    public void missingEntryFailsAndLeavesArchive() throws Exception {
        String archive = zip("web.xml", XML);
        File file = write("web.war", archive);
        assertFails(configuration(file.getPath(), "missing.xml", "set", "name", "new"));
        // The archive must match byte for byte, so nothing may be written back when the entry is
        // absent.
        assertEquals(archive, read(file));
    }

    @Test
    public void firstFailureStopsTheRun() throws Exception {
        File first = write("first.xml", XML);
        File invalid = write("invalid.xml", XML);
        File last = write("last.xml", XML);
        // The middle path uses a slash, which the test expects to fail; configurations run in
        // order, so the first file is already rewritten, the failing one keeps its bytes and the
        // last is never reached.
        assertFails(configuration(null, first.getPath(), "set", "name", "new"),
                configuration(null, invalid.getPath(), "set", "item/@id", "new"),
                configuration(null, last.getPath(), "set", "name", "new"));

        assertTrue(read(first).contains("<name>new</name>"));
        assertEquals(XML, read(invalid));
        assertEquals(XML, read(last));
    }

    /**
     * fail throws AssertionError, not MojoExecutionException, so a run that succeeds is not
     * swallowed by the catch.
     */
    private static void assertFails(EditorConfiguration... configurations) throws Exception {
        try {
            run(configurations);
            fail("MojoExecutionException expected");
        } catch (MojoExecutionException expected) {
            // the run stopped
        }
    }

    private static void run(EditorConfiguration... configurations) throws Exception {
        XmlEditorMojo mojo = new XmlEditorMojo();
        // The field is declared on AbstractXmlEditorMojo, and getDeclaredField does not see
        // inherited fields, so the lookup must name that class rather than XmlEditorMojo.
        inject(mojo, AbstractXmlEditorMojo.class, "editorConfigurations", configurations);
        mojo.execute();
    }

    /**
     * Operations are given as name, xmlPath, value triples.
     */
    private static EditorConfiguration configuration(String filePath, String fileName, String... operations) throws Exception {
        // Integer division drops a trailing incomplete triple; nine strings give three operations.
        EditorOperation[] editorOperations = new EditorOperation[operations.length / 3];
        for (int i = 0; i < editorOperations.length; i++) {
            editorOperations[i] = new EditorOperation();
            // Operation i reads indexes 3i to 3i+2, so for i = 1 the name, path and value are at
            // 3, 4 and 5.
            inject(editorOperations[i], EditorOperation.class, "name", operations[3 * i]);
            inject(editorOperations[i], EditorOperation.class, "xmlPath", operations[3 * i + 1]);
            inject(editorOperations[i], EditorOperation.class, "value", operations[3 * i + 2]);
        }
        EditorConfiguration configuration = new EditorConfiguration();
        // A null filePath marks a file on disk rather than an archive entry.
        inject(configuration, EditorConfiguration.class, "filePath", filePath);
        inject(configuration, EditorConfiguration.class, "fileName", fileName);
        inject(configuration, EditorConfiguration.class, "editorOperations", editorOperations);
        return configuration;
    }

    private static void inject(Object target, Class<?> type, String name, Object value) throws Exception {
        // setAccessible reaches the private fields the way Maven fills them from the pom, since
        // these classes have no setters.
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(target, value);
    }

    private File write(String name, String content) throws IOException {
        // TemporaryFolder.newFile fails on a name already created, so the names within one test
        // must differ.
        File file = folder.newFile(name);
        // ISO-8859-1 maps each char below 256 to one byte and back, so archive bytes held in
        // strings round-trip unchanged.
        Files.write(file.toPath(), content.getBytes(ISO_8859_1));
        return file;
    }

    private static String read(File file) throws IOException {
        return new String(Files.readAllBytes(file.toPath()), ISO_8859_1);
    }

    /**
     * Entries are given as name, content pairs.
     */
    private static String zip(String... entries) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ZipOutputStream out = new ZipOutputStream(bytes);
        for (int i = 0; i < entries.length; i += 2) {
            out.putNextEntry(new ZipEntry(entries[i]));
            out.write(entries[i + 1].getBytes(ISO_8859_1));
        }
        // Closing writes the central directory; taking the bytes before this would give an archive
        // that cannot be read.
        out.close();
        return new String(bytes.toByteArray(), ISO_8859_1);
    }

    private static Map<String, String> unzip(String archive) throws IOException {
        Map<String, String> entries = new HashMap<String, String>();
        ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(archive.getBytes(ISO_8859_1)));
        for (ZipEntry entry = in.getNextEntry(); entry != null; entry = in.getNextEntry()) {
            StringBuilder content = new StringBuilder();
            // read returns 0 to 255 until -1 at the end of the current entry, and casting that to
            // char is the same decoding as ISO-8859-1.
            for (int b = in.read(); b != -1; b = in.read()) {
                content.append((char) b);
            }
            // Entries are keyed by name, so tests look up each expected entry directly whatever
            // its order in the archive.
            entries.put(entry.getName(), content.toString());
        }
        return entries;
    }
}
