/* Stand-in for the maker's XML parser SAXParserFactory: a small working replacement built on the JDK's JAXP. */
package oracle.xml.jaxp;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.SAXException;
import org.xml.sax.SAXNotRecognizedException;
import org.xml.sax.SAXNotSupportedException;

/**
 * Builds parsers from the JDK's default factory, copying over only namespace awareness and
 * validation at each newSAXParser call.
 */
public class JXSAXParserFactory extends SAXParserFactory {

    @Override
    public JXSAXParser newSAXParser() throws ParserConfigurationException, SAXException {
        jdk.setNamespaceAware(isNamespaceAware());
        jdk.setValidating(isValidating());
        return new JXSAXParser(jdk.newSAXParser());
    }

    @Override
    public void setFeature(String name, boolean value)
            throws ParserConfigurationException, SAXNotRecognizedException, SAXNotSupportedException {
        jdk.setFeature(name, value);
    }

    @Override
    public boolean getFeature(String name)
            throws ParserConfigurationException, SAXNotRecognizedException, SAXNotSupportedException {
        return jdk.getFeature(name);
    }

    private final SAXParserFactory jdk = SAXParserFactory.newDefaultInstance();
}
