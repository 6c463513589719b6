/* Stand-in for the maker's XSLT processor SAXTransformerFactory: a small working replacement built on the JDK's JAXP. */
package oracle.xml.jaxp;

import javax.xml.transform.ErrorListener;
import javax.xml.transform.Source;
import javax.xml.transform.Templates;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.URIResolver;
import javax.xml.transform.sax.SAXTransformerFactory;
import javax.xml.transform.sax.TemplatesHandler;
import javax.xml.transform.sax.TransformerHandler;

import org.xml.sax.XMLFilter;

/**
 * Each call goes to the JDK's default transformer factory, so XSLT runs on the JDK's processor
 * rather than the vendor's. Only the newTransformer results are wrapped in JXTransformer.
 * Handlers, filters and templates are the JDK's own objects, so transformers made from them are
 * not JXTransformer instances.
 */
public class JXSAXTransformerFactory extends SAXTransformerFactory {

    @Override
    public TransformerHandler newTransformerHandler(Source src) throws TransformerConfigurationException {
        return jdk.newTransformerHandler(src);
    }

    @Override
    public TransformerHandler newTransformerHandler(Templates templates) throws TransformerConfigurationException {
        return jdk.newTransformerHandler(templates);
    }

    @Override
    public TransformerHandler newTransformerHandler() throws TransformerConfigurationException {
        return jdk.newTransformerHandler();
    }

    @Override
    public TemplatesHandler newTemplatesHandler() throws TransformerConfigurationException {
        return jdk.newTemplatesHandler();
    }

    @Override
    public XMLFilter newXMLFilter(Source src) throws TransformerConfigurationException {
        return jdk.newXMLFilter(src);
    }

    @Override
    public XMLFilter newXMLFilter(Templates templates) throws TransformerConfigurationException {
        return jdk.newXMLFilter(templates);
    }

    @Override
    public JXTransformer newTransformer(Source source) throws TransformerConfigurationException {
        return new JXTransformer(jdk.newTransformer(source));
    }

    @Override
    public JXTransformer newTransformer() throws TransformerConfigurationException {
        return new JXTransformer(jdk.newTransformer());
    }

    @Override
    public Templates newTemplates(Source source) throws TransformerConfigurationException {
        return jdk.newTemplates(source);
    }

    @Override
    public Source getAssociatedStylesheet(Source source, String media, String title, String charset)
            throws TransformerConfigurationException {
        return jdk.getAssociatedStylesheet(source, media, title, charset);
    }

    @Override
    public void setURIResolver(URIResolver resolver) {
        jdk.setURIResolver(resolver);
    }

    @Override
    public URIResolver getURIResolver() {
        return jdk.getURIResolver();
    }

    @Override
    public void setFeature(String name, boolean value) throws TransformerConfigurationException {
        jdk.setFeature(name, value);
    }

    @Override
    public boolean getFeature(String name) {
        return jdk.getFeature(name);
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
    public void setErrorListener(ErrorListener listener) {
        jdk.setErrorListener(listener);
    }

    @Override
    public ErrorListener getErrorListener() {
        return jdk.getErrorListener();
    }

    private final SAXTransformerFactory jdk = (SAXTransformerFactory) TransformerFactory.newDefaultInstance();
}
