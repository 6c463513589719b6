/*
 * Reads and edits a servlet deployment descriptor supplied as an XML stream. Every lookup uses an
 * XPath expression bound to the Java EE namespace under prefix "j", so elements outside that
 * namespace are not matched. The getters return trimmed parameter text or null. The setters parse
 * the stream into a DOM, change it, and return a new in-memory stream produced by render. Each
 * method wraps every failure, including its own IllegalStateException, in an IOException.
 */
package oracle.dbtools.cmdline;

import static oracle.dbtools.common.util.NSContext.namespaceContext;
import static oracle.dbtools.common.util.NullOrEmpty.nullOrEmpty;
import static oracle.dbtools.common.util.XPaths.expression;
import static oracle.dbtools.common.util.XPaths.parse;
import static oracle.dbtools.common.util.XPaths.select;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.xml.namespace.NamespaceContext;

import oracle.dbtools.common.util.XPaths;

import org.w3c.dom.DOMConfiguration;
import org.w3c.dom.DOMImplementation;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.ls.DOMImplementationLS;
import org.w3c.dom.ls.LSOutput;
import org.w3c.dom.ls.LSSerializer;

abstract class WebXml {
    private static final String __NS = "http://xmlns.jcp.org/xml/ns/javaee";
    private static final String __NS_PREFIX = "j";

    /**
     * Returns the trimmed text of the config.dir param-value, or null when that parameter or its
     * text is missing or empty.
     */
    static String getConfigDir(InputStream content) throws IOException {
        try {
            Node paramValue = (Node)select(content, CONFIG_DIR_TEXT, Node.class);
            if (paramValue == null) {
                return null;
            } else {
                final String text = paramValue.getNodeValue();
                if (nullOrEmpty(text)) {
                    return null;
                } else {
                    return text.trim();
                }
            }
        } catch (Exception e) {
            throw new IOException(e);
        }
    }
    
    /**
     * Unlike getConfigDir, a version text node that is present but empty is an error: it raises
     * IllegalStateException, which the catch below turns into IOException. Only a missing text
     * node returns null.
     */
    static String getVersion(InputStream content) throws IOException {
        try {
            Node paramValue = (Node)select(content, VERSION_TEXT, Node.class);
            if (paramValue == null) { // version tag not found, return null.
                return null;
            } else {
                final String text = paramValue.getNodeValue();
                if (nullOrEmpty(text)) {
                    throw new IllegalStateException(CommandMessages.getString("VERSIONNUM_ERROR"));
                } else {
                    return text.trim();
                }
            }
        } catch (Exception e) {
            throw new IOException(e);
        }
    }

    /**
     * Makes sure login-config/auth-method names CLIENT-CERT and creates any missing element under
     * web-app; filePath is used only in the error message.
     */
    static InputStream setClientCertLogin(String filePath, InputStream content)
            throws IOException {
        try {
            Document doc = parse(content);
            Node authMethod = (Node)select(doc, AUTH_METHOD_TEXT, Node.class);
            // No auth-method text was found, so the missing elements are built starting from the
            // lowest level that exists.
            if (authMethod == null) {
                Node loginConfig = (Node)select(doc, LOGIN_CONFIG_NODE, Node.class);
                if (loginConfig == null) {
                    Node webApp = (Node)select(doc, WEBAPP_NODE, Node.class);
                    if (webApp == null) {
                        throw new IllegalStateException(CommandMessages.format("CONFIGDIRNOTFOUND", "<web-app></web-app>", filePath));
                    } else {
                        authMethod = doc.createElement("auth-method");
                        authMethod.appendChild(doc.createTextNode("CLIENT-CERT"));
                        loginConfig = doc.createElement("login-config");
                        loginConfig.appendChild(authMethod);
                        webApp.appendChild(loginConfig);
                    }
                } else{
                    authMethod = doc.createElement("auth-method");
                    authMethod.appendChild(doc.createTextNode("CLIENT-CERT"));
                    loginConfig.appendChild(authMethod);
                } 
            } else {
                String text = authMethod.getNodeValue();
                if (text == null) {
                    text = "";
                } else {
                    text = text.trim();
                }
                
                // The check ignores case. "BASIC" becomes "BASIC, CLIENT-CERT", and "client-cert"
                // is kept apart from trimming.
                if (text.toUpperCase().indexOf("CLIENT-CERT") == -1) {
                    if (text.isEmpty()) {
                        text = "CLIENT-CERT";
                    } else {
                        text = text + ", CLIENT-CERT";
                    }
                }
                
                // The value is written back even when CLIENT-CERT was already there, so
                // surrounding whitespace is dropped either way.
                authMethod.setNodeValue(text);
            }
            return render(doc);
        } catch (Exception e) {
            throw new IOException(e);
        }

    }
    static InputStream setConfigDir(String filePath, InputStream content, String configDir)
        throws IOException {
        try {
            Document doc = parse(content);
            // This selects the param-value element itself rather than its text, so a value can be
            // set even when the element is empty.
            Node paramValue = (Node)select(doc, CONFIG_DIR_NODE, Node.class);
            if (paramValue == null) {
                throw new IllegalStateException(CommandMessages.format("CONFIGDIRNOTFOUND", "<param-name>config.dir</param-name>", filePath));
            }
            // The next sibling is saved before each removal, because a removed node no longer
            // links to its siblings; every child, not only text, is cleared.
            for (Node child = paramValue.getFirstChild(); child != null; ) {
                Node sibling = child.getNextSibling();
                paramValue.removeChild(child);
                child = sibling;
            }
            paramValue.appendChild(doc.createTextNode(configDir));
            return render(doc);
        } catch (Exception e) {
            throw new IOException(e);
        }
    }
    
    /**
     * Serializes through DOM Level 3 Load and Save as UTF-8, with pretty printing only where the
     * serializer supports it. The whole document is buffered in memory before it is returned.
     */
    private static InputStream render(Document doc) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DOMImplementation domImplementation = doc.getImplementation();
        DOMImplementationLS domImplementationLS =
            (DOMImplementationLS)domImplementation.getFeature("LS", "3.0");
        LSSerializer lsSerializer = domImplementationLS.createLSSerializer();
        DOMConfiguration domConfig = lsSerializer.getDomConfig();
        if (domConfig.canSetParameter("format-pretty-print", Boolean.TRUE)) {
            domConfig.setParameter("format-pretty-print", Boolean.TRUE);
        }
        LSOutput lsOutput = domImplementationLS.createLSOutput();
        lsOutput.setEncoding("UTF-8");
        lsOutput.setByteStream(bytes);
        lsSerializer.write(doc, lsOutput);
        return new ByteArrayInputStream(bytes.toByteArray());
    }


    /**
     * This must stay above the expressions, because static fields are initialised in textual order
     * and each expression is built with this context.
     */
    private static final NamespaceContext _NS_CONTEXT = 
                namespaceContext(__NS_PREFIX, __NS);

    /**
     * text() selects the text node, so getNodeValue and setNodeValue work on the element's
     * content.
     */
    private static final XPaths.Expression 
                AUTH_METHOD_TEXT = expression("/j:web-app/j:login-config/j:auth-method/text()", 
                                      _NS_CONTEXT);

    private static final XPaths.Expression 
                CONFIG_DIR_NODE = expression("/j:web-app/j:context-param[j:param-name=\"config.dir\"]/j:param-value", 
                                      _NS_CONTEXT);

    private static final XPaths.Expression
                CONFIG_DIR_TEXT = expression("/j:web-app/j:context-param[j:param-name=\"config.dir\"]/j:param-value/text()", 
                                      _NS_CONTEXT);

    private static final XPaths.Expression 
                LOGIN_CONFIG_NODE = expression("/j:web-app/j:login-config", _NS_CONTEXT);

    private static final XPaths.Expression
                VERSION_TEXT = expression("/j:web-app/j:context-param[j:param-name=\"version\"]/j:param-value/text()", 
                                      _NS_CONTEXT);

    private static final XPaths.Expression
                WEBAPP_NODE = expression("/j:web-app", _NS_CONTEXT);

}
