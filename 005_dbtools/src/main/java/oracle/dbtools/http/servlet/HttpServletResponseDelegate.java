/*
 * Narrows a servlet response to status, header, buffer and output stream operations, taking the
 * buffer size as an argument when the stream is opened.
 */
package oracle.dbtools.http.servlet;

import java.io.IOException;

import javax.servlet.ServletOutputStream;

public interface HttpServletResponseDelegate {

    boolean isCommitted();

    void addHeader(String name, String value);

    void setStatus(int status);

    int getBufferSize();

    ServletOutputStream getOutputStream(int bufferSize) throws IOException;

    void flushBuffer() throws IOException;

    void reset();

    void resetBuffer();
}
