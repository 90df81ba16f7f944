/*
 * Stand-in for the maker's stream library (org.ow2.util.stream), which is not fetched: a small
 * working replacement written from its callers in AbstractXmlEditorMojo.
 */
package org.ow2.util.stream.api;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * A resource that can be read, and written back in whole.
 */
public interface IStreamAccessor {

    InputStream getInputStream() throws IOException;

    OutputStream getOutputStream() throws IOException;
}
