package oracle.dbtools.http.routes;

import java.util.Map;

import oracle.dbtools.common.immutables.ImmutableMultiMap;
import oracle.dbtools.common.immutables.Immutables;
import oracle.dbtools.common.util.URLEncoding;
import oracle.dbtools.plugin.api.collections.MultiMap;

/**
 * The {@code RoutePatternMatchImpl} is an implementation of a {@link RoutePatternMatch} that
 * matches a set of parameters or segment attributes.
 */
class RoutePatternMatchImpl implements RoutePatternMatch {

	/**
	 * Constructs a RoutePatternMatch from the raw, undecoded parameters.
	 * 
	 * @param rawParameters
	 * 			The raw parameters of the match
	 */
	RoutePatternMatchImpl(MultiMap<String,String> rawParameters) {
		this.rawParameters = rawParameters;
	}
	
	/**
	 * Return the internal hash code.
	 */
	@Override
	public int hashCode() {
		// Only hashCode is overridden, not equals, so two matches with the same parameters hash
		// alike but are not equal.
		return rawParameters.hashCode();
	}
	
	@Override
	public MultiMap<String, String> parameters() {
		return parameters(true);
	}
	
	@Override
	public MultiMap<String, String> parameters(boolean decode) {
		
		// if decoding, create a new mapping that decodes the rawParameters.
		if(decode) {
			
			// create a builder to hold the decoded parameters
			ImmutableMultiMap.Builder<String, String> parameters = Immutables.multiMaps().builder();
			
			// now loop over the raw parameters and decode them 
			for (Map.Entry<String, String> parameter : rawParameters.entries()) {
				String name = parameter.getKey();
				String value = parameter.getValue();
				
				// decode the name and value
				name = decode ? URLEncoding.decode(name) : name;
				// Only the value is checked for null, so a null name would reach
				// URLEncoding.decode.
				value = (value != null) && decode ? URLEncoding.decode(value) : value;
				
				parameters.add(name, value);
			}
			
			return parameters.build();
		}
		
		// else we have no decoding to do.
		return rawParameters;
	}
	
	@Override
	public String toString() {
		return parameters().toString();
	}
	
	/**
	 * The raw, undecoded parameters of the match.
	 */
	private final MultiMap<String, String> rawParameters;
}
