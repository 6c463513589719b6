package oracle.dbtools.rt.web;

import java.util.Map;

/**
 * Access to per-session request state.
 */
public interface HasSessionAttributes {
	/** The session specific attributes of the request. */
	Map<String,Object> session();
}
