/*
 * Jackson-mapped reply of the remote validation service, holding only the valid flag.
 */
package oracle.dbtools.http.remote.validate;

import com.fasterxml.jackson.annotation.JsonProperty;

class RemoteValidation {
	@JsonProperty
    boolean valid;
		  	
    public RemoteValidation(boolean valid) {		
		super();
		this.valid = valid;
	}

	// No-args constructor for Jackson deserialization		
	public RemoteValidation() {
	}
}
