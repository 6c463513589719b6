/*
 * Mutable holder for a resource template's fields and its handlers. deepCopy copies the scalar
 * fields and replaces each handler with Handler.deepCopy, so the copy's list can change without
 * affecting the source.
 */
package oracle.dbtools.rest.metadata.catalog.swagger;

import java.util.ArrayList;
import java.util.List;

import oracle.dbtools.rest.metadata.catalog.swagger.model.Handler;

public class Template {
	public Integer	id;
	public String	uriTemplate;
	public Integer	priority;
	public String	etagType;
	public String	etagQuery;
	public String	comments;
	List<Handler>	handlers = new ArrayList<Handler>();
	
	public List<Handler> getHandlers() {
		return handlers;
	}

	public Template deepCopy() {
		Template newTemplate = new Template();
		newTemplate.comments = comments;
		newTemplate.etagQuery = etagQuery;
		newTemplate.etagType = etagType;
		newTemplate.id = id;
		newTemplate.priority = priority;
		newTemplate.uriTemplate = uriTemplate;
		// A null or empty handler list leaves the copy with its own fresh empty list.
		if (handlers != null && handlers.size() > 0) {
			for (Handler handler : handlers) {
				Handler newHandler = handler.deepCopy();
				newTemplate.handlers.add(newHandler);
			}
		}
		return newTemplate;
	}
}
