package oracle.dbtools.common.reflect;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * A file, addressed by a relative path, that can be read, written and deleted.
 */
public interface FileResource {

	boolean delete() throws IOException;

	boolean exists();

	InputStream inputStream() throws IOException;

	long lastModified();

	OutputStream outputStream() throws IOException;

	String path();
}
