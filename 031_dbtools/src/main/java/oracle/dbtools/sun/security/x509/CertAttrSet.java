/*
 * Declares a named set of certificate attributes. It is read, set and deleted by attribute name,
 * enumerated as elements of type T, and written out by encode.
 */
package oracle.dbtools.sun.security.x509;

import java.io.IOException;
import java.io.OutputStream;
import java.security.cert.CertificateException;
import java.util.Enumeration;

/**
 * Interface for a Certificate Attribute Set.
 */
public interface CertAttrSet<T> {
    public String toString();
    public void encode(OutputStream out)
        throws CertificateException, IOException;
    public void set(String name, Object obj)
        throws CertificateException, IOException;
    public Object get(String name)
        throws CertificateException, IOException;
    public void delete(String name)
        throws CertificateException, IOException;
    public Enumeration<T> getElements();
    public String getName();
}
