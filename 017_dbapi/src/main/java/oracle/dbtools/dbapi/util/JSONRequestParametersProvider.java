/*
 * Reads the request body as one JSON object and stores each top-level property as a parameter,
 * holding the value's toString() as a char array. A read failure leaves the body empty, and a
 * parse, cast or lookup failure is only logged. In every case the map built so far is returned, so
 * callers may get an empty or partial map rather than an exception.
 */
package oracle.dbtools.dbapi.util;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javax.inject.Inject;
import javax.servlet.http.HttpServletRequest;

import oracle.dbtools.common.util.StreamCopy;
import oracle.dbtools.json.objects.JSONObjectsProvider;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.json.objects.JSONObject;
import oracle.dbtools.plugin.api.json.objects.JSONObjects;
import oracle.dbtools.plugin.api.logging.Log;

/**
 * Implements interface JSONRequestParameters.
 */
@Provides
public class JSONRequestParametersProvider implements JSONRequestParameters {
	private final Log LOG;

	@Inject
	public JSONRequestParametersProvider(Log log) {
		this.LOG = log;
	}


	@Override
	public Map<String, char[]> extractParameters(HttpServletRequest request) {
		Map<String, char[]> parameters = new HashMap<>();
		
		String jsonBody = "";
		try {
			jsonBody = StreamCopy.string(request.getInputStream());
		} catch (IOException e1) {
			LOG.warning(e1);
		}
		JSONObject jsonRoot = null;
		try {
			jsonRoot = (JSONObject) JSON.read(jsonBody);
			for (String propertyName : jsonRoot.propertyNames()) {
				parameters.put(propertyName, jsonRoot.get(propertyName).toString().toCharArray());
			}
		} catch (Throwable e) {
			LOG.warning(e);
		}
        return parameters;
	}


	private static final JSONObjects JSON = new JSONObjectsProvider();
}
