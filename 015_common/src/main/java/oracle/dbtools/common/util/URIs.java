package oracle.dbtools.common.util;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLConnection;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import javax.servlet.http.HttpServletRequest;

import oracle.dbtools.common.CommonMessages;
import oracle.dbtools.common.TranslatableExceptionBase;
import oracle.dbtools.common.TranslatableMessage;
import oracle.dbtools.plugin.api.i18n.Translatable;

/**
 * {@link URI} helpers.
 */
public final class URIs {

	private URIs() {
	}

	/**
	 * What a URI names.
	 */
	public enum Status {
		DOES_NOT_EXIST, FILE, FOLDER
	}

	/**
	 * Text that is not a valid URI.
	 */
	public static class IllegalURIException extends TranslatableExceptionBase {
		IllegalURIException(final Translatable message, final Throwable cause) {
			super(message, cause);
		}

		private static final long serialVersionUID = -6203398915702373713L;
	}

	public static URI create(final String text) throws IllegalURIException {
		try {
			return new URI(text);
		} catch (final URISyntaxException e) {
			throw illegalUri(e);
		}
	}

	public static IllegalURIException illegalUri(final URISyntaxException e) {
		return new IllegalURIException(new TranslatableMessage(CommonMessages.class, CommonMessages.URIs_0,
				"Invalid URI: {0}", e.getInput()), e);
	}

	public static boolean exists(final URI uri) {
		return status(uri) != Status.DOES_NOT_EXIST;
	}

	/**
	 * A null URI counts as not existing. Non-file URIs are checked over the network, and any I/O
	 * or argument error also means not existing.
	 */
	public static Status status(final URI uri) {
		if (uri == null) {
			return Status.DOES_NOT_EXIST;
		}
		if ("file".equalsIgnoreCase(uri.getScheme())) {
			final Path path = Paths.get(uri);
			return Files.isDirectory(path) ? Status.FOLDER
					: Files.exists(path) ? Status.FILE : Status.DOES_NOT_EXIST;
		}
		try {
			final URLConnection c = uri.toURL().openConnection();
			if (c instanceof HttpURLConnection) {
				((HttpURLConnection) c).setRequestMethod("HEAD");
				final int code = ((HttpURLConnection) c).getResponseCode();
				return code >= 200 && code < 300 ? (uri.getPath().endsWith("/") ? Status.FOLDER : Status.FILE)
						: Status.DOES_NOT_EXIST;
			}
			// Other schemes exist when the stream opens; it is closed at once.
			try (InputStream in = c.getInputStream()) {
				return uri.toString().endsWith("/") ? Status.FOLDER : Status.FILE;
			}
		} catch (final IOException | IllegalArgumentException e) {
			return Status.DOES_NOT_EXIST;
		}
	}

	public static InputStream inputStream(final URI uri) throws IOException {
		if ("file".equalsIgnoreCase(uri.getScheme())) {
			return Files.newInputStream(Paths.get(uri));
		}
		return uri.toURL().openStream();
	}

	/**
	 * The decoded path of a URI; for a {@code file:} URI the local file path.
	 */
	public static String path(final URI uri) {
		if ("file".equalsIgnoreCase(uri.getScheme())) {
			return new File(uri).getPath();
		}
		return uri.getPath();
	}

	/**
	 * The path of {@code uri} relative to {@code base}, query and fragment kept.
	 */
	public static String relativeTo(final URI base, final URI uri) {
		// URI.relativize returns uri unchanged when base is not a prefix of it.
		return base.relativize(uri).toString();
	}

	/**
	 * The path of {@code uri} relative to {@code base}, both given as text.
	 */
	public static String relativeTo(final String base, final String uri) {
		return relativeTo(create(base), create(uri));
	}

	public static URI resolve(final URI base, final String path) {
		// URI.create throws IllegalArgumentException, not IllegalURIException, on bad text.
		return resolve(base, URI.create(path));
	}

	/**
	 * Resolves against the entry of a {@code jar:} URI as against a folder; other bases as
	 * {@link URI#resolve(URI)} does.
	 */
	public static URI resolve(final URI base, final URI uri) {
		final String text = base.toString();
		final int entry = text.indexOf("!/");
		// URI.resolve ignores an opaque base such as jar:file:/a.jar!/x/y.xml, so the part after !
		// is resolved on its own. Example: z.xml gives jar:file:/a.jar!/x/z.xml.
		if (base.isOpaque() && entry != -1 && !uri.isAbsolute()) {
			return URI.create(text.substring(0, entry + 1) + URI.create(text.substring(entry + 1)).resolve(uri).normalize());
		}
		return base.resolve(uri);
	}

	/**
	 * The URI the request was made to, query string included.
	 */
	public static URI uri(final HttpServletRequest request) {
		final StringBuffer b = request.getRequestURL();
		final String query = request.getQueryString();
		if (query != null) {
			b.append('?').append(query);
		}
		return create(b.toString());
	}

	/**
	 * True when {@code uri} is {@code base} or below it: same scheme, authority and a path that
	 * starts with the base path.
	 */
	public static boolean within(final URI base, final URI uri) {
		if (base == null || uri == null) {
			return false;
		}
		// Normalizing first makes /a/./b and /a/b compare alike.
		final URI b = base.normalize();
		final URI u = uri.normalize();
		if (!equalsIgnoreCase(b.getScheme(), u.getScheme()) || !equalsIgnoreCase(b.getAuthority(), u.getAuthority())) {
			return false;
		}
		final String basePath = b.getPath() == null ? "" : b.getPath();
		final String path = u.getPath() == null ? "" : u.getPath();
		// An empty base path covers every path with the same scheme and authority.
		if (basePath.isEmpty() || basePath.equals(path)) {
			return true;
		}
		// The trailing / keeps base /app from matching /application, while /app/x does match.
		final String prefix = basePath.endsWith("/") ? basePath : basePath + '/';
		return path.startsWith(prefix);
	}

	private static boolean equalsIgnoreCase(final String a, final String b) {
		// Null equals only null.
		return a == null ? b == null : a.equalsIgnoreCase(b);
	}
}
