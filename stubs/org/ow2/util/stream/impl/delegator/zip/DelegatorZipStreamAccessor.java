/*
 * Stand-in for the maker's stream library (org.ow2.util.stream), which is not fetched: a small
 * working replacement written from its callers in AbstractXmlEditorMojo.
 */
package org.ow2.util.stream.impl.delegator.zip;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.ow2.util.stream.api.IStreamAccessor;

/**
 * Reads and writes one entry of the zip archive that the parent accessor holds.
 */
public class DelegatorZipStreamAccessor implements IStreamAccessor {

    private final IStreamAccessor parent;
    private final String entryName;

    /**
     * @throws IOException when the parent can't be read or has no such entry
     */
    public DelegatorZipStreamAccessor(IStreamAccessor parent, String entryName) throws IOException {
        this.parent = parent;
        this.entryName = entryName;
        getInputStream();
    }

    public InputStream getInputStream() throws IOException {
        ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(readParent()));
        for (ZipEntry entry = zip.getNextEntry(); entry != null; entry = zip.getNextEntry()) {
            if (entry.getName().equals(entryName)) {
                return new ByteArrayInputStream(readAll(zip));
            }
        }
        throw new FileNotFoundException("No entry " + entryName + " in the archive");
    }

    /**
     * Closing the stream rewrites the parent archive with the new bytes of this entry.
     */
    public OutputStream getOutputStream() {
        return new ByteArrayOutputStream() {
            @Override
            public void close() throws IOException {
                replaceEntry(toByteArray());
            }
        };
    }

    private void replaceEntry(byte[] content) throws IOException {
        // The parent is read whole before its output is opened, as a file's output truncates it.
        ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(readParent()));
        ZipOutputStream out = new ZipOutputStream(parent.getOutputStream());
        try {
            for (ZipEntry entry = zip.getNextEntry(); entry != null; entry = zip.getNextEntry()) {
                ZipEntry copy = new ZipEntry(entry.getName());
                copy.setTime(entry.getTime());
                out.putNextEntry(copy);
                out.write(entry.getName().equals(entryName) ? content : readAll(zip));
                out.closeEntry();
            }
        } finally {
            out.close();
        }
    }

    private byte[] readParent() throws IOException {
        InputStream in = parent.getInputStream();
        try {
            return readAll(in);
        } finally {
            in.close();
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n = in.read(buffer); n != -1; n = in.read(buffer)) {
            bytes.write(buffer, 0, n);
        }
        return bytes.toByteArray();
    }
}
