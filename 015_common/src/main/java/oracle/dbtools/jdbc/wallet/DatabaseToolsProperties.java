/*
 * Wraps a Properties object that is read from, or written out as, a properties file, with typed
 * access to its serviceAlias entry. An instance is not changed once made. The constructor and the
 * Builder each copy the properties they are given. modify() hands a Builder its own copy, so edits
 * end up in the new object that build() returns.
 */
package oracle.dbtools.jdbc.wallet;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * The {@code dbtools.properties} entry of a cloud wallet archive: settings the database tools
 * keep beside the wallet, such as the service alias to connect with.
 */
public final class DatabaseToolsProperties {

    public static final class Builder {

        private Builder(final Properties props) {
            this.props = new Properties();
            this.props.putAll(props);
        }

        public Builder serviceAlias(final String serviceAlias) {
            // A null alias removes the entry; Properties is a Hashtable and cannot hold null
            // values.
            if (serviceAlias == null) {
                props.remove(SERVICE_ALIAS);
            } else {
                props.setProperty(SERVICE_ALIAS, serviceAlias);
            }
            return this;
        }

        public DatabaseToolsProperties build() {
            return new DatabaseToolsProperties(props);
        }

        private final Properties props;
    }

    private DatabaseToolsProperties(final Properties props) {
        // Copied so a builder used again after build cannot change this instance.
        this.props = new Properties();
        this.props.putAll(props);
    }

    public static Builder builder() {
        return new Builder(new Properties());
    }

    public static DatabaseToolsProperties read(final InputStream in) throws IOException {
        final Properties props = new Properties();
        // Reads the stream in the Properties ISO 8859-1 format and leaves the stream open.
        props.load(in);
        return new DatabaseToolsProperties(props);
    }

    public Builder modify() {
        return new Builder(props);
    }

    /**
     * @return the alias (in {@code tnsnames.ora}) of the service to connect to, or null
     */
    public String serviceAlias() {
        return props.getProperty(SERVICE_ALIAS);
    }

    public InputStream asInputStream() throws IOException {
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The null argument drops only the caller's comment line; store still writes a timestamp
        // comment first.
        props.store(out, null);
        return new ByteArrayInputStream(out.toByteArray());
    }

    @Override
    public String toString() {
        return props.toString();
    }

    private static final String SERVICE_ALIAS = "serviceAlias";

    private final Properties props;
}
