/*
 * Stand-in for the maker's stream library (org.ow2.util.stream), which is not fetched: a small
 * working replacement written from its callers in AbstractXmlEditorMojo.
 */
package org.ow2.util.stream.impl.file;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.ow2.util.stream.api.IStreamAccessor;

/**
 * Reads and writes a file on disk.
 */
public class SystemFileAccessor implements IStreamAccessor {

    private final File file;

    public SystemFileAccessor(File file) throws FileNotFoundException {
        if (!file.isFile()) {
            throw new FileNotFoundException("No file " + file);
        }
        this.file = file;
    }

    public InputStream getInputStream() throws IOException {
        return new FileInputStream(file);
    }

    public OutputStream getOutputStream() throws IOException {
        return new FileOutputStream(file);
    }
}
