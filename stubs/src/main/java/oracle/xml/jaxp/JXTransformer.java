/* Stand-in for the maker's XSLT processor Transformer: a small working replacement built on the JDK's JAXP. */
package oracle.xml.jaxp;

import java.util.Properties;

import javax.xml.transform.ErrorListener;
import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.URIResolver;

/**
 * Wraps a JDK Transformer and passes each overridden method to it, so transforms, parameters and
 * output properties behave as the JDK's XSLT processor handles them.
 */
public class JXTransformer extends Transformer {

    JXTransformer(Transformer jdk) {
        this.jdk = jdk;
    }

    @Override
    public void transform(Source xmlSource, Result outputTarget) throws TransformerException {
        jdk.transform(xmlSource, outputTarget);
    }

    @Override
    public void setParameter(String name, Object value) {
        jdk.setParameter(name, value);
    }

    @Override
    public Object getParameter(String name) {
        return jdk.getParameter(name);
    }

    @Override
    public void clearParameters() {
        jdk.clearParameters();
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
    public void setOutputProperties(Properties oformat) {
        jdk.setOutputProperties(oformat);
    }

    @Override
    public Properties getOutputProperties() {
        return jdk.getOutputProperties();
    }

    @Override
    public void setOutputProperty(String name, String value) {
        jdk.setOutputProperty(name, value);
    }

    @Override
    public String getOutputProperty(String name) {
        return jdk.getOutputProperty(name);
    }

    @Override
    public void setErrorListener(ErrorListener listener) {
        jdk.setErrorListener(listener);
    }

    @Override
    public ErrorListener getErrorListener() {
        return jdk.getErrorListener();
    }

    private final Transformer jdk;
}
