/*
 * Converts between the URL mapping XML and PoolConfig lists with the JDK DOM parser and
 * transformer. Reading collects every pool element below the root and turns each into at most one
 * mapping; writing builds a new document and prints it indented. Parser and transformer failures
 * are rethrown as IOException, so callers catch one exception type.
 */
package oracle.dbtools.url.mapping.file;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.url.mapping.URLMappingType;
import oracle.dbtools.url.mapping.file.PoolConfigs.PoolConfig;

/**
 * Reads and writes the URL mapping file: a {@code pool-config} element holding one {@code pool}
 * element per mapping, with the attributes {@code name}, one of {@code base-path},
 * {@code base-url} or {@code uri-pattern}, and optionally {@code schema-name},
 * {@code workspace-id} and {@code service-name}.
 */
@Provides
public class PoolConfigsSerializer {

	@Inject
	PoolConfigsSerializer() {
	}

	public List<PoolConfig> read(final InputStream in) throws IOException {
		final Document doc;
		try {
			final DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			// Namespace awareness lets the wildcard lookup below match pool elements whether or
			// not they carry a namespace.
			factory.setNamespaceAware(true);
			doc = factory.newDocumentBuilder().parse(in);
		} catch (ParserConfigurationException | SAXException e) {
			throw new IOException(e.getMessage(), e);
		}
		final List<PoolConfig> pools = new ArrayList<>();
		final NodeList nodes = doc.getDocumentElement().getElementsByTagNameNS("*", POOL);
		for (int i = 0; i < nodes.getLength(); i++) {
			final Element pool = (Element) nodes.item(i);
			// Types are tried in enum order and the first attribute present wins, so a pool with
			// both base-path and base-url becomes one mapping of the earlier constant; a pool with
			// none is skipped.
			for (final URLMappingType type : URLMappingType.values()) {
				final String pattern = attribute(pool, type.attributeName());
				if (pattern != null) {
					// No attribute is required beyond the pattern, so a pool without a name gives
					// a null name.
					pools.add(new PoolConfig(attribute(pool, NAME), type, pattern, attribute(pool, SCHEMA_NAME),
							attribute(pool, WORKSPACE_ID), attribute(pool, SERVICE_NAME)));
					break;
				}
			}
		}
		return pools;
	}

	public void write(final Iterable<PoolConfig> pools, final OutputStream out) throws IOException {
		try {
			final Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
			doc.setXmlStandalone(true);
			final Element root = doc.createElement(POOL_CONFIG);
			doc.appendChild(root);
			for (final PoolConfig pool : pools) {
				final Element e = doc.createElement(POOL);
				e.setAttribute(NAME, pool.name());
				e.setAttribute(pool.type().attributeName(), pool.pattern());
				set(e, SCHEMA_NAME, pool.schema());
				set(e, WORKSPACE_ID, pool.workspace());
				set(e, SERVICE_NAME, pool.service());
				root.appendChild(e);
			}
			final Transformer t = TransformerFactory.newInstance().newTransformer();
			// Indentation only adds whitespace, which read() ignores since it looks only at
			// elements and attributes.
			t.setOutputProperty(OutputKeys.INDENT, "yes");
			t.transform(new DOMSource(doc), new StreamResult(out));
		} catch (ParserConfigurationException | TransformerException e) {
			throw new IOException(e.getMessage(), e);
		}
	}

	private static String attribute(final Element e, final String name) {
		final String value = e.getAttribute(name);
		// DOM gives an empty string for a missing attribute, so empty and absent both read as
		// null.
		return value.isEmpty() ? null : value;
	}

	private static void set(final Element e, final String name, final String value) {
		// Skipping nulls pairs with attribute(): an optional field read as null is written back
		// absent.
		if (value != null) {
			e.setAttribute(name, value);
		}
	}

	private static final String POOL_CONFIG = "pool-config";
	private static final String POOL = "pool";
	private static final String NAME = "name";
	private static final String SCHEMA_NAME = "schema-name";
	private static final String WORKSPACE_ID = "workspace-id";
	private static final String SERVICE_NAME = "service-name";

}
