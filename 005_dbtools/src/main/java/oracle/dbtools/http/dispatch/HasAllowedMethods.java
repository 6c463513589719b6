package oracle.dbtools.http.dispatch;

import java.util.Set;

/**
 * A dispatch score that knows the HTTP methods its resource supports.
 */
public interface HasAllowedMethods {
	/**
	 * Names of the methods the matched resource supports, for example GET and POST.
	 */
	Set<String> allowedMethods();
}
