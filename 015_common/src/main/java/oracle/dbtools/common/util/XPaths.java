/*
 * Parses XML into namespace aware DOM documents and evaluates XPath expressions on them. An
 * Expression pairs the expression text with the NamespaceContext its prefixes resolve in. select
 * maps the wanted Java type to an XPath result kind, evaluates, and casts the result. Parser and
 * XPath failures are rethrown as IOException, so callers handle one exception type.
 */
package oracle.dbtools.common.util;

import java.io.IOException;
import java.io.InputStream;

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
 * Parses XML documents and evaluates XPath expressions on them.
 */
public abstract class XPaths {

    /** An XPath expression with the namespace context its prefixes are read in. */
    public static class Expression {

        private final String text;

        private final NamespaceContext context;

        private Expression(String text, NamespaceContext context) {
            this.text = text;
            this.context = context;
        }

        private Object evaluate(Node node, QName kind) throws XPathExpressionException {
            // A fresh XPath is made for each evaluation, so separate calls on one Expression share
            // no evaluator state.
            XPath xpath = XPathFactory.newInstance().newXPath();
            xpath.setNamespaceContext(context);
            return xpath.evaluate(text, node, kind);
        }

        @Override
        public String toString() {
            return text;
        }
    }

    private XPaths() {
    }

    public static Expression expression(String text, NamespaceContext context) {
        return new Expression(text, context);
    }

    /**
     * Parses a namespace aware document.
     */
    public static Document parse(InputStream content) throws IOException {
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            // Without namespace awareness, prefixed names in an expression would not match
            // elements that declare namespaces.
            factory.setNamespaceAware(true);
            return factory.newDocumentBuilder().parse(content);
        } catch (ParserConfigurationException | SAXException e) {
            throw new IOException(e);
        }
    }

    public static <T> T select(InputStream content, Expression expression, Class<T> type) throws IOException {
        return select(parse(content), expression, type);
    }

    /**
     * The result of the expression as the type: a Node (the first selected, or null), a NodeList,
     * a String, a Boolean or a Double.
     */
    public static <T> T select(Node node, Expression expression, Class<T> type) throws IOException {
        // Types are tested in order: any Node subtype asks for NODE, NodeList for NODESET, Boolean
        // and Double by exact class; any other type, such as String, falls to STRING.
        QName kind = Node.class.isAssignableFrom(type) ? XPathConstants.NODE
                : NodeList.class.isAssignableFrom(type) ? XPathConstants.NODESET
                : Boolean.class == type ? XPathConstants.BOOLEAN
                : Double.class == type ? XPathConstants.NUMBER : XPathConstants.STRING;
        try {
            // A type that the result kind does not produce, such as Integer, which gets a String,
            // makes the cast throw ClassCastException.
            return type.cast(expression.evaluate(node, kind));
        } catch (XPathExpressionException e) {
            throw new IOException(e);
        }
    }
}
