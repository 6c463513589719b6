package oracle.dbtools.http.routes;

/**
 * Exception that is thrown when an attempt to add a duplicate route pattern
 * to a route table is encountered.
 */
public class DuplicateRoutePatternException extends IllegalArgumentException {
	private final Object target;
	private final RoutePattern duplicate;
	
	private static final long serialVersionUID = 2044209061115949725L;	

	/**
	 * Package-private, so only this package raises it; target is the entry value whose pattern
	 * collided with an existing one.
	 */
	DuplicateRoutePatternException(Object target, RoutePattern duplicate) {
		this.target = target;
		this.duplicate = duplicate;		
	}
	
	/**
	 * Get the route table entry value that would have been a duplicate key if added.
	 * @return value from RouteTable entry
	 */
	public Object target() {
		return target;
	}
	
	/**
	 * Get the pattern that was duplicated.
	 * @return duplicated pattern
	 */
	public RoutePattern duplicate() {
		return duplicate;
	}
}
