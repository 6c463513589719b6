/* Stand-in for the maker's XML parser DocumentBuilder: a small working replacement built on the JDK's JAXP. */
package oracle.xml.jaxp;

import java.io.IOException;

import javax.xml.parsers.DocumentBuilder;

import org.w3c.dom.DOMImplementation;
import org.w3c.dom.Document;
import org.xml.sax.EntityResolver;
import org.xml.sax.ErrorHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class JXDocumentBuilder extends DocumentBuilder {

    JXDocumentBuilder(DocumentBuilder jdk) {
        this.jdk = jdk;
    }

    @Override
    public Document parse(InputSource is) throws SAXException, IOException {
        return jdk.parse(is);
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
    public void setEntityResolver(EntityResolver er) {
        jdk.setEntityResolver(er);
    }

    @Override
    public void setErrorHandler(ErrorHandler eh) {
        jdk.setErrorHandler(eh);
    }

    @Override
    public Document newDocument() {
        return jdk.newDocument();
    }

    @Override
    public DOMImplementation getDOMImplementation() {
        return jdk.getDOMImplementation();
    }

    private final DocumentBuilder jdk;
}
