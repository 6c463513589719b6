/*
 * Pairs a list of URI strings with a list of SwaggerURIParameter objects. Both lists start empty,
 * and the getters return the live lists, so callers fill them in place.
 */
package oracle.dbtools.rest.metadata.catalog.swagger.model;

import java.util.ArrayList;
import java.util.List;

public class TransformedURIEntity {
	private List<SwaggerURIParameter> uriParameters;
	private List<String> uris;
	
	public TransformedURIEntity() {
		this.uriParameters = new ArrayList<SwaggerURIParameter>();
		this.uris = new ArrayList<String>();
	}
	public List<SwaggerURIParameter> getParameters() {
		return uriParameters;
	}
	
	public List<String> getURIs() {
		return uris;
	}
}
