package oracle.dbtools.common.ucp;

import java.util.Objects;

import oracle.dbtools.common.wallet.ServiceCredentials;
import oracle.dbtools.common.wallet.Wallet;
import oracle.dbtools.plugin.api.conf.Configuration;

/**
 * Identifies a database by its connect string: a TNS alias, {@code host:port/service},
 * {@code host:port:sid} or a custom JDBC URL. Credentials for the database are kept in a wallet
 * under that connect string.
 */
public final class DatabaseSpecifier {

    private DatabaseSpecifier(final String connectString) {
        this.connectString = Objects.requireNonNull(connectString);
    }

    /**
     * The database named by the connection settings of a pool configuration ({@code db.connectionType},
     * {@code db.hostname}, {@code db.port}, {@code db.servicename}, {@code db.sid},
     * {@code db.tnsAliasName}, {@code db.customURL}).
     *
     * @return the specifier, or null when the configuration names no database
     */
    public static DatabaseSpecifier from(final Configuration conf) {
        if (conf == null) {
            return null;
        }
        // The type is case-insensitive and defaults to "basic". Any unrecognised type is read as
        // basic host settings.
        final String type = conf.get("db.connectionType", "basic").toLowerCase();
        switch (type) {
        case "tns":
            // The alias itself is the connect string; a missing or empty alias gives null.
            return from(conf.get("db.tnsAliasName"));
        case "customurl":
            return from(conf.get("db.customURL"));
        default:
            final String host = conf.get("db.hostname");
            if (host == null) {
                return null;
            }
            // The port defaults to 1521.
            final String port = conf.get("db.port", "1521");
            final String service = conf.get("db.servicename");
            final String sid = conf.get("db.sid");
            // A service name takes precedence over a SID. Host db1 with service orcl gives
            // "db1:1521/orcl"; with only a SID it gives "db1:1521:orcl".
            if (service != null) {
                return from(host + ':' + port + '/' + service);
            }
            return sid == null ? null : from(host + ':' + port + ':' + sid);
        }
    }

    /**
     * @return the specifier for the connect string, or null for null
     */
    public static DatabaseSpecifier from(final String connectString) {
        // An empty connect string also gives null, so every specifier holds non-empty text.
        return connectString == null || connectString.isEmpty() ? null : new DatabaseSpecifier(connectString);
    }

    public String connectString() {
        return connectString;
    }

    /**
     * @return the wallet's credentials for this database, or null
     */
    public ServiceCredentials getCredentials(final Wallet wallet) {
        // The wallet is searched under the exact connect string, so the same database written
        // another way is not found.
        return wallet == null ? null : wallet.getService(connectString);
    }

    @Override
    public boolean equals(final Object obj) {
        // Equality compares the text as written, with no normalising of case, spacing or port.
        return obj instanceof DatabaseSpecifier && connectString.equals(((DatabaseSpecifier) obj).connectString);
    }

    @Override
    public int hashCode() {
        return connectString.hashCode();
    }

    @Override
    public String toString() {
        return connectString;
    }

    private final String connectString;
}
