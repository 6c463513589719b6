/*
 * Response used when Dispatcher runs HEAD as GET. Status and headers are kept by the
 * SyntheticHttpResponse base, while body output goes to one NullOutputStream. contentLength
 * reports that stream's size().
 */
package oracle.dbtools.http.entrypoint;

import java.io.IOException;
import java.io.OutputStream;

import javax.servlet.http.HttpServletRequest;

import oracle.dbtools.common.mime.ContentTypes;
import oracle.dbtools.common.util.NullOutputStream;
import oracle.dbtools.http.servlet.SyntheticHttpResponse;

class NullServletResponse extends SyntheticHttpResponse {
	NullServletResponse(HttpServletRequest request, ContentTypes contentTypes) {
		super(request, contentTypes, new NullDelegate());
	}

	long contentLength() {
		return ((NullDelegate) delegate()).contentLength();
	}

	private static class NullDelegate extends SyntheticHttpResponse.Delegate {
		private final NullOutputStream outputStream = new NullOutputStream();

		public NullDelegate() {
			// nothing to initialise
		}

		@Override
		protected OutputStream outputStream(int bufferSize) throws IOException {
			return outputStream;
		}

		long contentLength() {
			return outputStream.size();
		}
	}
}
