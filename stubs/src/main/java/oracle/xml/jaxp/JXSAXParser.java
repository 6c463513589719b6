/* Stand-in for the maker's XML parser SAXParser: a small working replacement built on the JDK's JAXP. */
package oracle.xml.jaxp;

import javax.xml.parsers.SAXParser;

import org.xml.sax.SAXException;
import org.xml.sax.SAXNotRecognizedException;
import org.xml.sax.SAXNotSupportedException;
import org.xml.sax.XMLReader;

/**
 * Each call goes to a JDK SAXParser, so parsing follows the JDK's default parser rather than the
 * vendor's own.
 */
public class JXSAXParser extends SAXParser {

    JXSAXParser(SAXParser jdk) {
        this.jdk = jdk;
    }

    @SuppressWarnings("deprecation")
    @Override
    public org.xml.sax.Parser getParser() throws SAXException {
        return jdk.getParser();
    }

    @Override
    public XMLReader getXMLReader() throws SAXException {
        return jdk.getXMLReader();
    }

    @Override
    public boolean isNamespaceAware() {
        return jdk.isNamespaceAware();
    }

    @Override
    public boolean isValidating() {
        return jdk.isValidating();
    }

    @Override
    public void setProperty(String name, Object value) throws SAXNotRecognizedException, SAXNotSupportedException {
        jdk.setProperty(name, value);
    }

    @Override
    public Object getProperty(String name) throws SAXNotRecognizedException, SAXNotSupportedException {
        return jdk.getProperty(name);
    }

    private final SAXParser jdk;
}
