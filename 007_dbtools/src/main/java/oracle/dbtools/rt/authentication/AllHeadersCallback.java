package oracle.dbtools.rt.authentication;

import javax.security.auth.callback.Callback;

import oracle.dbtools.common.util.MultiAssociativeArray;

/**
 * Headers callback. Headers name as key and list of values for each key.
 */
public class AllHeadersCallback implements Callback {

	/**
	 * Headers with name as key and list of values for each key.
	 */
	private MultiAssociativeArray<String, String> headers;

	/**
	 * May be null until a handler has filled it in.
	 */
	public MultiAssociativeArray<String, String> getHeaders() {
		return headers;
	}

	public void setHeaders(MultiAssociativeArray<String, String> headers) {
		this.headers = headers;
	}

}
