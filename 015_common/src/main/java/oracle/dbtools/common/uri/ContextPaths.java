package oracle.dbtools.common.uri;

import javax.servlet.ServletContext;

import oracle.dbtools.plugin.api.di.annotations.Provides;

/**
 * Makes {@link ContextPath}s from the text of a context path.
 */
@Provides
public class ContextPaths {

	public ContextPaths() {
	}

	public static ContextPaths instance() {
		return INSTANCE;
	}

	/**
	 * The context path for the text: a leading slash is added and trailing slashes removed;
	 * empty or {@code /} give the root context, {@code null} gives {@code null} (no context).
	 */
	public ContextPath contextPath(final String text) {
		if (text == null) {
			return null;
		}
		// Trimming comes first, so " /app/ " normalises the same way as "/app".
		String path = text.trim();
		// "/app//" becomes "/app", and "/" becomes the empty root path.
		while (path.endsWith("/")) {
			path = path.substring(0, path.length() - 1);
		}
		// "app" becomes "/app".
		if (!path.isEmpty() && path.charAt(0) != '/') {
			path = '/' + path;
		}
		return new ContextPath(path);
	}

	public ContextPath contextPath(final ServletContext context) {
		return contextPath(context.getContextPath());
	}

	private static final ContextPaths INSTANCE = new ContextPaths();
}
