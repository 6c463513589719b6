/*
 * Reads an HTTP request body as one JSON object and copies each top-level property into a string
 * map, converting each value with toString. Read and parse failures are logged as warnings and not
 * thrown, so callers always get a map back, which may be empty.
 */
package oracle.dbtools.sdw.util;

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

@Provides
public class JSONRequestParametersProvider implements JSONRequestParameters {

	private final Log LOG;

	@Inject
	public JSONRequestParametersProvider(Log log) {
		this.LOG = log;
	}

	@Override
	public Map<String, String> extractParamaters(HttpServletRequest request) {
	    final Map<String, String> parameters = new HashMap<String, String>();
        String jsonBody = "";
        try
        {
            // If reading fails, the body stays empty and the parse step below still runs on it.
            jsonBody = StreamCopy.string( request.getInputStream() );
        }
        catch (IOException e1)
        {
            LOG.warning(e1);
        }
        JSONObject jsonRoot = null;
        try
        {
            // The cast fails for JSON that is not an object. That failure, like any parse error,
            // goes to the catch below, and the method returns whatever properties were copied
            // before it.
            jsonRoot = (JSONObject) JSON.read(jsonBody);
			for (String propertyName : jsonRoot.propertyNames()) {
				parameters.put(propertyName, jsonRoot.get(propertyName).toString());
			}

		} catch (Throwable e) {
			LOG.warning(e);
		}
		return parameters;
	}
	/**
	 * One parser is shared by all instances and created once, when the class loads.
	 */
	private final static JSONObjects JSON;
	static {
		JSON = new JSONObjectsProvider();
	}

}
