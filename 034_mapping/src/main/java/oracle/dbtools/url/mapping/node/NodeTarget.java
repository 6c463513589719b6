/*
 * A mapping target that changes nothing: it returns the service scope builder and the request
 * exactly as given, and its text form is NodeTarget with empty brackets.
 */
package oracle.dbtools.url.mapping.node;

import javax.servlet.ServletRequest;

import oracle.dbtools.common.di.Services;
import oracle.dbtools.url.mapping.db.targets.URLMappingTargetBase;

class NodeTarget extends URLMappingTargetBase {

	public NodeTarget() {
		super();		
	}

	@Override
	public Services.Builder addServices(Services.Builder extendedScope) {
		return extendedScope;
	}

	@Override
	public ServletRequest doFilter(ServletRequest request) {
		return request;
	}

	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("NodeTarget [");
		return builder.append("]").toString();
	}

}
