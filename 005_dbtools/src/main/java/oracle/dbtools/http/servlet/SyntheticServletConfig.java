/*
 * Supplies a ServletConfig for a servlet run without a container, from a context path and a flat
 * list of alternating init-parameter names and values. One parameter map backs both the config's
 * and the servlet context's init-parameter lookups, so they always agree. The context is a Jetty
 * ContextHandler.StaticContext that overrides only the context path and init-parameter methods.
 */
package oracle.dbtools.http.servlet;

import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;

import org.eclipse.jetty.server.handler.ContextHandler;

/**
 * The configuration of a servlet run outside a container: a context path and init parameters
 * given as name/value pairs.
 */
class SyntheticServletConfig implements ServletConfig {

	SyntheticServletConfig(String contextPath, String... initParameters) {
		// Pairs are read two at a time: a trailing name with no value is ignored, and a repeated
		// name keeps its last value, so ("a","1","a","2","b") gives a=2.
		for (int i = 0; i + 1 < initParameters.length; i += 2) {
			parameters.put(initParameters[i], initParameters[i + 1]);
		}
		this.context = new ContextHandler.StaticContext() {
			@Override
			public String getContextPath() {
				return contextPath;
			}

			@Override
			public String getInitParameter(String name) {
				return parameters.get(name);
			}

			@Override
			public Enumeration<String> getInitParameterNames() {
				return Collections.enumeration(parameters.keySet());
			}
		};
	}

	@Override
	public String getServletName() {
		// The runtime class's simple name is used, so a subclass reports its own name.
		return getClass().getSimpleName();
	}

	@Override
	public ServletContext getServletContext() {
		return context;
	}

	@Override
	public String getInitParameter(String name) {
		return parameters.get(name);
	}

	@Override
	public Enumeration<String> getInitParameterNames() {
		return Collections.enumeration(parameters.keySet());
	}

	private final Map<String, String> parameters = new LinkedHashMap<>();
	private final ServletContext context;
}
