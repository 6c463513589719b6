package oracle.dbtools.common.uri;

import java.net.URI;

import oracle.dbtools.common.util.URIs;

/**
 * Resolves paths against a root URI, refusing any that would lead outside the root.
 */
public final class URISandbox {

	private URISandbox(final URI root) {
		final String path = root.getPath();
		// Without a trailing slash, resolving "c" against "/a/b" would give "/a/c", outside the
		// root. The prefix check below would also accept "/a/bc".
		this.root = path != null && !path.isEmpty() && !path.endsWith("/") ? URI.create(root + "/") : root;
	}

	public static URISandbox sandbox(final URI root) {
		return new URISandbox(root.normalize());
	}

	/**
	 * The URI of the path below the root (a leading slash counts from the root), or {@code null}
	 * if the path is not valid or leads outside the root.
	 */
	public URI uri(final String path) {
		if (path == null) {
			return null;
		}
		String relative = path;
		// Leading slashes are removed, so "/x" resolves below the root and not from the server's
		// top level.
		while (relative.startsWith("/")) {
			relative = relative.substring(1);
		}
		final URI resolved;
		try {
			final URI rel = new URI(null, null, relative, null);
			// A reference carrying its own scheme or authority is rejected.
			if (rel.isAbsolute() || rel.getRawAuthority() != null) {
				return null;
			}
			resolved = URIs.resolve(root, rel).normalize();
		} catch (final java.net.URISyntaxException | IllegalArgumentException e) {
			return null;
		}
		final String rootText = root.toString();
		// After ".." segments are normalised away, anything not starting with the root text lies
		// outside it; "../x" gives null.
		return resolved.toString().startsWith(rootText) ? resolved : null;
	}

	@Override
	public String toString() {
		return root.toString();
	}

	private final URI root;
}
