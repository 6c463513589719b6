/*
 * Parses the JSON body of a validation reply into a RemoteValidation using one shared
 * ObjectMapper.
 */
package oracle.dbtools.http.remote.validate;

import java.io.IOException;
import java.io.InputStream;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

/**
 * Reads the JSON result of the remote validation service, e.g. <code>{"valid":true}</code>.
 */
class RemoteValidationReader {

	RemoteValidation readResult(InputStream content) throws IOException {
		return MAPPER.readValue(content, RemoteValidation.class);
	}

	/**
	 * Unknown properties are skipped instead of failing, so extra fields in the service's reply do
	 * not break parsing.
	 */
	private static final ObjectMapper MAPPER = new ObjectMapper().configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
}
