/* Stand-in for the maker's XML parser DocumentBuilderFactory: a small working replacement built on the JDK's JAXP. */
package oracle.xml.jaxp;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

public class JXDocumentBuilderFactory extends DocumentBuilderFactory {

    @Override
    public JXDocumentBuilder newDocumentBuilder() throws ParserConfigurationException {
        // Coalescing, comment, whitespace and schema settings are not copied, so they take no
        // effect here, unlike with a standard factory.
        jdk.setNamespaceAware(isNamespaceAware());
        jdk.setValidating(isValidating());
        jdk.setExpandEntityReferences(isExpandEntityReferences());
        jdk.setXIncludeAware(isXIncludeAware());
        return new JXDocumentBuilder(jdk.newDocumentBuilder());
    }

    @Override
    public void setAttribute(String name, Object value) {
        jdk.setAttribute(name, value);
    }

    @Override
    public Object getAttribute(String name) {
        return jdk.getAttribute(name);
    }

    @Override
    public void setFeature(String name, boolean value) throws ParserConfigurationException {
        jdk.setFeature(name, value);
    }

    @Override
    public boolean getFeature(String name) throws ParserConfigurationException {
        return jdk.getFeature(name);
    }

    private final DocumentBuilderFactory jdk = DocumentBuilderFactory.newDefaultInstance();
}
