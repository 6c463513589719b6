/*
 * Parses the configuration server's JSON into RemoteConfigurationEndpoint with a new ObjectMapper
 * on each call, using snake_case naming so a key such as token_endpoint maps to a property named
 * tokenEndpoint.
 */
package oracle.dbtools.conf.remote;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.PropertyNamingStrategy;

import java.io.IOException;
import java.io.InputStream;

public class RemoteConfigurationReader {	

	public RemoteConfigurationEndpoint readCentralEndpoint(final InputStream content) throws IOException {
		final RemoteConfigurationEndpoint endpoint = mapper().readValue(content, RemoteConfigurationEndpoint.class);
		return endpoint;
	}
	
	private ObjectMapper mapper() {
		final ObjectMapper mapper = new ObjectMapper();		
		mapper.setPropertyNamingStrategy(PropertyNamingStrategy.SNAKE_CASE);
		return mapper;
	}
	

	
}
