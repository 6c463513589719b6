/*
 * Turns a route path token into a Swagger-style URI parameter with a kind and a validating regular
 * expression. One constructor maps glob and single parameter tokens; the other maps compound
 * tokens together with their member names. getPattern then picks a regex by kind, building one
 * from the names for compound tokens.
 */
package oracle.dbtools.rest.metadata.catalog.swagger.model;

import oracle.dbtools.http.routes.PathToken;
import oracle.dbtools.http.routes.RoutePattern;

public class SwaggerURIParameter {

	public static enum URI_PARAMETER_TYPE {
		GLOB,		// represents a glob pattern like /resource/*/foo
		EAGER,		// represents a non slash-delimited token, with greediness
		REGULAR,	// represents a non slash-delimited token
		COMPOUND; 	// a list of tokens separated by optional commas
	}

	public URI_PARAMETER_TYPE type;
	public String name;
	public Iterable<String> names;

	/**
	 * A GLOB token maps to GLOB. A PARAMETER token maps to EAGER only with the EAGER modifier and
	 * to REGULAR otherwise. Any other token type, or a null type, leaves type null.
	 */
	public SwaggerURIParameter(String name, PathToken.Type type,
			RoutePattern.ParameterModifier paramModifier) {
		this.name = name;
		if (type != null) {
			if (type.equals(PathToken.Type.GLOB)) {
				this.type = URI_PARAMETER_TYPE.GLOB;
			} else if (type.equals(PathToken.Type.PARAMETER)) {
				if (paramModifier != null && paramModifier.equals(RoutePattern.ParameterModifier.EAGER)) {
					this.type = URI_PARAMETER_TYPE.EAGER;
				} else {
					this.type = URI_PARAMETER_TYPE.REGULAR;
				}
			}
			else {
				this.type = null;
			}
		}
	}

	/**
	 * Only COMPOUND_PARAMETER yields a kind here. Names is stored even when type ends up null.
	 */
	public SwaggerURIParameter(String name, Iterable<String> names, PathToken.Type type,
			RoutePattern.ParameterModifier paramModifier) {
		this.names = names;
		this.name = name;
		if (type != null) {
			if (type.equals(PathToken.Type.COMPOUND_PARAMETER)) {
				this.type = URI_PARAMETER_TYPE.COMPOUND;
			}
			else {
				this.type = null;
			}
		}
	}

	public URI_PARAMETER_TYPE getType() {
		return type;
	}

	public String getPattern() {
		// An unmapped null type yields an empty pattern. EAGER and REGULAR share the same
		// single-segment regex.
		if (type == null) {
			return "";
		}

		if (type.equals(URI_PARAMETER_TYPE.GLOB)) {
			return "^\\/{1}(.)*$";
		}
		else if (type.equals(URI_PARAMETER_TYPE.EAGER)) {
			return "^[^/]+$";
		}
		else if (type.equals(URI_PARAMETER_TYPE.REGULAR)) {
			return "^[^/]+$";
		}
		else if (type.equals(URI_PARAMETER_TYPE.COMPOUND)) {
			return this.generateCompoundPattern();
		}
		return "";
	}

	/**
	 * For names a, b this builds ^(([^/,]+?)|(([^/,]+?),?([^/,]+?)){1})$. That pattern accepts
	 * either one token or one token per name with optional commas between them. The loop variable
	 * only counts names. Null names give an empty string.
	 */
	private String generateCompoundPattern() {
		String delimiters = "/,";
		String beginningOfStr = "^";
		String endOfStr = "$";
		String singleToken = "([^"+delimiters+"]+?)";
		if (this.names != null) {
			StringBuilder regex = new StringBuilder(beginningOfStr);
			regex.append("(");
	        regex.append(singleToken);
	        regex.append("|");
	        regex.append("(");
	        boolean isFirst = true;
	        for(String name : this.names) {
	            if (isFirst)
	                isFirst = false;
	            else
	            	regex.append(",?");
	            regex.append(singleToken);
	        }
	        regex.append("){1}");
	        regex.append(")");
			regex.append(endOfStr);
			return regex.toString();
		}
		return "";
	}

	public String getName() {
		return this.name;
	}

}
