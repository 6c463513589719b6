package oracle.dbtools.http.cookies;

import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Named;

import oracle.dbtools.common.util.Text;
import oracle.dbtools.plugin.api.conf.Configuration;
import oracle.dbtools.plugin.api.di.annotations.Optional;
import oracle.dbtools.plugin.api.di.annotations.Provides;

/**
 * Holds the cookie names to strip, read from the comma delimited http.cookie.filter setting.
 */
@Provides
public class HttpCookieHeaders {
	private final List<String>	cookieNameFilterList = new ArrayList<>();
	
	private static final String	COOKIE_PAIR_DELIMITER = "; ";							// note trailing space
	private static final String	KEY_VALUE_PAIR_DELIMITER = "=";							// <Name>=<Value>
	
	@Inject
	public HttpCookieHeaders(@Named("http.cookie.filter") @Optional String cookieNameFilterList) {
		// For example "a,b" strips cookies named a and b, in addition to the session cookie.
		for (String filter : Text.commaDelimited(cookieNameFilterList)) {
			this.cookieNameFilterList.add(filter);
		}
	}
	
	public HttpCookieHeaders(Configuration conf) {
		this (conf.get("http.cookie.filter"));
	}

    public String filter (String value) {
    	// Strips the session cookie and any cookie names configured in http.cookie.filter
    	// from a COOKIE request header value.
    	if (null == value) {
    		return value;
    	}
    		
		// Nothing to filter if the header ends with a dangling delimiter or holds no key-value pair
		if (value.trim().endsWith(COOKIE_PAIR_DELIMITER.trim()) || value.indexOf(KEY_VALUE_PAIR_DELIMITER) < 1) {
			return value;
		}
		
    	// split takes a regex, but "; " has no special characters, so "a=1; b=2" gives ["a=1",
    	// "b=2"].
    	String[] cookies = value.trim().split(COOKIE_PAIR_DELIMITER);
    	
		if (cookies.length == 0) {
			return value;
		}
		
    	StringBuilder newValue = new StringBuilder();

    	for (String cookie : cookies) {
    		int	delimiterPosition = cookie.indexOf(KEY_VALUE_PAIR_DELIMITER);
    		if (delimiterPosition < 0) {
    			// If the cookie is of an unknown format (e.g. empty) then we add it
    			newValue.append(cookie + COOKIE_PAIR_DELIMITER);
    			continue;
    		}
    		String cookieName = cookie.substring(0, delimiterPosition);
    		// Names are compared exactly and case-sensitively; this literal must stay equal to
    		// CookieSessionAuthenticator.DEFAULT_COOKIE_NAME.
    		if (!cookieName.equals("__ords_sid__") && !cookieNameFilterList.contains(cookieName)) {
    			newValue.append(cookie + COOKIE_PAIR_DELIMITER);
    		}
    	}
    	
    	// String now ends with COOKIE_PAIR_DELIMITER which needs stripping
    	String	filteredValue = newValue.toString();
    	
    	// "a=1; __ords_sid__=x; b=2" builds "a=1; b=2; " and returns "a=1; b=2"; removing every
    	// cookie returns "".
    	if (filteredValue.endsWith(COOKIE_PAIR_DELIMITER)) {
    		return filteredValue.substring(0, filteredValue.length() - COOKIE_PAIR_DELIMITER.length());
    	} else {
    		return filteredValue;
    	}
    }
}
