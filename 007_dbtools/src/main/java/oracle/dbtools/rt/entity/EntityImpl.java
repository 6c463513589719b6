/*
 * Pairs a body stream with headers. A null body is replaced with StreamCopy.emptyStream, so body()
 * never returns null. body() hands out the same stream on each call, so bytes read by one caller
 * are gone for the next.
 */
package oracle.dbtools.rt.entity;

import java.io.IOException;
import java.io.InputStream;

import oracle.dbtools.common.util.Closeables;
import oracle.dbtools.common.util.StreamCopy;

class EntityImpl implements Entity {

	EntityImpl(final InputStream body, final EntityHeaders headers) {
		this.body = body == null ? StreamCopy.emptyStream() : body;
		this.headers = headers;
	}

	@Override
	public InputStream body() throws IOException {
		return body;
	}

	@Override
	public void close() throws IOException {
		Closeables.close(headers);
		Closeables.close(body);
	}

	@Override
	public EntityHeaders headers() {
		return headers;
	}

	@Override
	public String toString() {
		final StringBuilder b = new StringBuilder();
		b.append(headers);
		b.append("\r\n");
		if (body != null) {
			// Appends the stream's toString, not its bytes, so printing the entity does not
			// consume the body.
			b.append(body.toString());
		}
		return b.toString();
	}

	private final InputStream body;
	private final EntityHeaders headers;
}
