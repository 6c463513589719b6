/*
 * Parses the JSON body of a remote host mapping reply into a RemoteMapping, ignoring properties
 * that class doesn't declare, so extra fields in a reply don't fail parsing.
 */
package oracle.dbtools.jdbc.pools.remote;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the JSON result of a remote host mapping request.
 */
class RemoteMappingReader {

	private final ObjectMapper mapper = new ObjectMapper().configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

	RemoteMapping readMappingResult(final InputStream content) throws IOException {
		return mapper.readValue(content, RemoteMapping.class);
	}

}
