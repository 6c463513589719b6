/*
 * Static helpers over the plugin JSON object model. They read typed properties from a JSONObject,
 * render JSON trees as compact text or as a Map, and replay trees onto a JSONWriter. printJSON and
 * printValue recurse through arrays and objects, emitting start and end events on the JSONWriter.
 * Scalar values are written directly, or handed to the JSONItemWriter when they are object
 * properties.
 */
package oracle.dbtools.restsql.util;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import oracle.dbtools.common.util.Text;
import oracle.dbtools.plugin.api.json.JSONWriter;
import oracle.dbtools.plugin.api.json.objects.JSONArray;
import oracle.dbtools.plugin.api.json.objects.JSONObject;
import oracle.dbtools.rest.resource.jdbc.JSONItemWriter;

public class JSONUtil {

    @SuppressWarnings("unchecked")
    public static <U> List<U> getList(JSONObject jsonObject, String propertyName) {
        List<U> list = new ArrayList<U>();
        Object propertyValue = jsonObject.get(propertyName);
        
        if( propertyValue instanceof JSONArray ) {
            for (Object jsonObjectItem : ((JSONArray)propertyValue).values()) {
                list.add((U) jsonObjectItem);
            }
        } else {
            list.add((U) propertyValue);
        }
        
        return list;
    }
    
    @SuppressWarnings("unchecked")
    public static <U> U getValue(JSONObject jsonObject, String propertyName) {
    	return (U)jsonObject.get(propertyName);
    }    
    
    public static Number getNumber(JSONObject jsonObject, String propertyName) {
    	Object obj = getValue(jsonObject, propertyName);
    	// Throws ClassCastException when the property holds a non-number.
    	return (Number)obj;
    }


	/**
	 * Arrays recurse into this method, but object property values go to jsonItemWriter.writeValue,
	 * so nested containers inside an object are written by that writer. Types other than those
	 * listed throw IllegalArgumentException.
	 */
	public static void printJSON(JSONWriter jsonWriter, JSONItemWriter jsonItemWriter, Object json) throws SQLException {
        if( json instanceof JSONArray ) {
			jsonWriter.startArray();
            for( Object jsonChildren : ((JSONArray)json).values() ) {
            	printJSON(jsonWriter, jsonItemWriter, jsonChildren);
            }
            jsonWriter.endArray();
        } else if( json instanceof JSONObject ) {
			jsonWriter.startObject();
			for( String propertyName : ((JSONObject)json).propertyNames() ) {
                jsonWriter.propertyName(propertyName);
                
                jsonItemWriter.writeValue(((JSONObject)json).get(propertyName));
			}
			jsonWriter.endObject();
        } else if( json instanceof Boolean ) {
        	jsonWriter.value((Boolean)json);
        } else if( json instanceof CharSequence ) {
        	jsonWriter.value((CharSequence)json);
        } else if( json instanceof Number ) {
        	jsonWriter.value((Number)json);
        } else if( json instanceof Readable ) {
        	jsonWriter.value((Readable)json);
        } else if( json == null ) {
         	jsonWriter.nullValue();
        } else {
        	throw new IllegalArgumentException("value of unknown type:" + json.getClass().getName() + ":" + json.toString());
        }
	}

	/**
	 * Builds compact text recursively in propertyNames order. Only String leaves are quoted
	 * through Text.quoteAsJSONValue; property names are wrapped in quotes without escaping, and
	 * other values use toString, so null prints as null. Example: an object with a=1 and b=["x"]
	 * gives {"a":1,"b":["x"]}.
	 */
	public static String JSONToString(Object json) {
		StringBuilder sb = new StringBuilder();
		if( json instanceof JSONArray ) {
			boolean firstItem = true;
			sb.append("[");
            for( Object jsonChildren : ((JSONArray)json).values() ) {
           		if( !firstItem ) {
           			sb.append(",");
           		}
           		firstItem = false;
            	sb.append(JSONToString(jsonChildren));
            }
			sb.append("]");
		} else if( json instanceof JSONObject ) {
			boolean firstItem = true;
			sb.append("{");
			for( String propertyName : ((JSONObject)json).propertyNames()) {
           		if( !firstItem ) {
           			sb.append(",");
           		}
           		firstItem = false;
				Object value = ((JSONObject)json).get(propertyName);
				sb.append("\"" + propertyName + "\":");
				sb.append(JSONToString(value));
			}
			sb.append("}");
		} else if( json instanceof String ) {
			sb.append(Text.quoteAsJSONValue(json.toString()));
		} else {
			sb.append(json);
		}
		return sb.toString();
	}

	@SuppressWarnings("unchecked")
	public static <T> Map<String, T> toMap(JSONObject properties) {
		// A null object yields null rather than an empty map.
		if( properties == null ) {
			return null;
		}
		
		// LinkedHashMap keeps the propertyNames order; values are cast unchecked.
		Map<String, T> map = new LinkedHashMap<>();
		for( String propertyName : properties.propertyNames()) {
			Object propertyValue = properties.get(propertyName);
			map.put(propertyName, (T)propertyValue);
		}
		
		return map;
	}

	public static String getJSONSCN(String scn) {
		// Example: "123" gives {"$asof":{"$scn":"123"}}; scn is inserted without escaping.
		return "{\"$asof\":{\"$scn\":\""+scn+"\"}}";
	}

	public static void printValue(JSONWriter jsonWriter, JSONItemWriter jsonItemWriter, Object propertyValue) throws SQLException {
		// Containers take the event-based path; scalars, and null, go straight to the item writer.
		if( propertyValue instanceof JSONArray || propertyValue instanceof JSONObject ) {
			printJSON(jsonWriter, jsonItemWriter, propertyValue);
		} else {
			jsonItemWriter.writeValue(propertyValue);
		}
	} 
	
	/**
	 * Matches names case-insensitively; a null object gives false.
	 */
	public static boolean properyExists(JSONObject bindJSONObject, String propertyName) {
		if(bindJSONObject == null) {
			return false;
		} else {
			for (String currentPropertyName : bindJSONObject.propertyNames()) {
				if(currentPropertyName.equalsIgnoreCase(propertyName)) {
					return true;
				}
			}
			return false;
		}
	}
}
