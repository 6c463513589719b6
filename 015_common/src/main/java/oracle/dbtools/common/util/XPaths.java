package oracle.dbtools.common.util;

import java.io.IOException;
import java.io.InputStream;

import javax.xml.XMLConstants;
import javax.xml.namespace.NamespaceContext;
import javax.xml.namespace.QName;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Evaluates XPath expressions against namespace aware DOM documents.
 */
public final class XPaths {

	private XPaths() {
	}

	/**
	 * An XPath expression with the namespace prefixes it uses.
	 */
	public static final class Expression {
		private Expression(final String text, final NamespaceContext context) {
			this.text = text;
			this.context = context;
		}

		@Override
		public String toString() {
			return text;
		}

		private final String text;
		private final NamespaceContext context;
	}

	public static Expression expression(final String text, final NamespaceContext context) {
		return new Expression(text, context);
	}

	public static Document parse(final InputStream content) throws IOException, SAXException, ParserConfigurationException {
		final DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
		f.setNamespaceAware(true);
		f.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
		f.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		return f.newDocumentBuilder().parse(content);
	}

	/**
	 * Evaluates the expression against a document read from the stream.
	 */
	public static <T> T select(final InputStream content, final Expression expression, final Class<T> type)
			throws IOException, SAXException, ParserConfigurationException, XPathExpressionException {
		return select(parse(content), expression, type);
	}

	/**
	 * Evaluates the expression against a node; the type is one of {@link Node}, {@link NodeList},
	 * {@link String}, {@link Boolean} or {@link Number}.
	 */
	public static <T> T select(final Node node, final Expression expression, final Class<T> type)
			throws XPathExpressionException {
		final XPath xpath = XPathFactory.newInstance().newXPath();
		if (expression.context != null) {
			xpath.setNamespaceContext(expression.context);
		}
		final QName result;
		if (NodeList.class.isAssignableFrom(type)) {
			result = XPathConstants.NODESET;
		} else if (String.class == type) {
			result = XPathConstants.STRING;
		} else if (Boolean.class == type) {
			result = XPathConstants.BOOLEAN;
		} else if (Number.class.isAssignableFrom(type)) {
			result = XPathConstants.NUMBER;
		} else {
			result = XPathConstants.NODE;
		}
		return type.cast(xpath.evaluate(expression.text, node, result));
	}
}
