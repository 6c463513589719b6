/*
 * Finds the path template that a request matched.
 */
package oracle.dbtools.plugin.api.routes;

import javax.servlet.http.HttpServletRequest;

public abstract interface PathTemplates {
	public abstract PathTemplateMatch matchedTemplate(HttpServletRequest request);
}
