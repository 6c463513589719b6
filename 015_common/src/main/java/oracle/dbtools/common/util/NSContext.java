package oracle.dbtools.common.util;

import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.xml.XMLConstants;
import javax.xml.namespace.NamespaceContext;

/**
 * A fixed {@link NamespaceContext}.
 */
public final class NSContext implements NamespaceContext {

	private NSContext(final Map<String, String> namespaces) {
		this.namespaces = namespaces;
	}

	/**
	 * A context from alternating prefixes and namespace URIs.
	 */
	public static NamespaceContext namespaceContext(final String... prefixesAndUris) {
		final Map<String, String> namespaces = new HashMap<String, String>();
		for (int i = 0; i + 1 < prefixesAndUris.length; i += 2) {
			namespaces.put(prefixesAndUris[i], prefixesAndUris[i + 1]);
		}
		return new NSContext(namespaces);
	}

	@Override
	public String getNamespaceURI(final String prefix) {
		final String uri = namespaces.get(prefix);
		return uri == null ? XMLConstants.NULL_NS_URI : uri;
	}

	@Override
	public String getPrefix(final String namespaceURI) {
		for (final Map.Entry<String, String> e : namespaces.entrySet()) {
			if (e.getValue().equals(namespaceURI)) {
				return e.getKey();
			}
		}
		return null;
	}

	@Override
	public Iterator<String> getPrefixes(final String namespaceURI) {
		final String prefix = getPrefix(namespaceURI);
		return prefix == null ? Collections.<String> emptyIterator() : Collections.singleton(prefix).iterator();
	}

	private final Map<String, String> namespaces;
}
