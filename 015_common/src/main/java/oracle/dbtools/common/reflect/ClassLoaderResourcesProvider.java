package oracle.dbtools.common.reflect;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

import oracle.dbtools.common.resources.Resource;
import oracle.dbtools.plugin.api.di.annotations.Provides;

/**
 * Finds resources with the thread's context class loader, or else the loader of this class.
 */
@Provides
public class ClassLoaderResourcesProvider implements ClassLoaderResources {

	public ClassLoaderResourcesProvider() {
	}

	/**
	 * The resource at the path (relative to the class path root), or {@code null} if there is
	 * none.
	 */
	@Override
	public Resource get(final String path) {
		// Class loader names have no leading slash; only one is removed, so "/a/b.txt" becomes
		// "a/b.txt". A null path throws NullPointerException.
		final String name = path.startsWith("/") ? path.substring(1) : path;
		final URL url = url(name);
		if (url == null) {
			return null;
		}
		// The URL is held, so each inputStream call opens a new stream, which the caller closes.
		return new Resource() {
			@Override
			public InputStream inputStream() throws IOException {
				final InputStream in = url.openStream();
				if (in == null) {
					throw new FileNotFoundException(name);
				}
				return in;
			}

			@Override
			public String path() {
				return name;
			}

			@Override
			public String toString() {
				return url.toString();
			}
		};
	}

	@Override
	public Resource get(final Object key) {
		// A null key throws NullPointerException.
		return get(key.toString());
	}

	private static URL url(final String name) {
		final ClassLoader context = Thread.currentThread().getContextClassLoader();
		// A thread may have no context loader, so null is allowed here.
		URL url = context == null ? null : context.getResource(name);
		if (url == null) {
			// Used both when there is no context loader and when that loader does not find the
			// name.
			url = ClassLoaderResourcesProvider.class.getClassLoader().getResource(name);
		}
		return url;
	}
}
