/* Stand-in for the maker's JDBC driver: opens the stand-in database (H2 in Oracle mode) that the connect settings name. */
package oracle.jdbc;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Takes the URL forms {@code jdbc:oracle:thin:[user/password]@//host[:port]/service},
 * {@code @host:port:sid}, {@code @host:port/service}, a {@code (DESCRIPTION=...)} connect descriptor,
 * or a net service name looked up in {@code tnsnames.ora}. Each host, port and service
 * has its own H2 file database under the folder named by the {@value #FOLDER} system property
 * (default {@code ~/.h2-standin}), so the same settings reach the same data from one run to the
 * next. The first login of an administrator ({@code SYS} or {@code SYSTEM}) creates the database and
 * makes that user its administrator with the password given; every other login is checked against the
 * users the database knows.
 */
public class OracleDriver implements Driver {

    static {
        try {
            DriverManager.registerDriver(new OracleDriver());
        } catch (final SQLException e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    @Override
    public Connection connect(final String url, final Properties info) throws SQLException {
        final Matcher m = URL.matcher(url == null ? "" : url);
        if (!m.matches()) {
            return null;
        }
        final Map<String, String> connectedWith = new HashMap<>();
        final String h2Url = h2Url(m.group(3), info, connectedWith);
        String user = info.getProperty("user", m.group(1));
        final String password = info.getProperty("password", m.group(2));
        if (user == null || user.isEmpty()) {
            throw error(1017, "invalid username/password; logon denied");
        }
        // "SYS AS SYSDBA": the stand-in database has no administrative privilege levels
        user = user.replaceFirst("(?i)\\s+as\\s+\\w+$", "").trim().toUpperCase(Locale.ROOT);
        final Properties h2 = new Properties();
        h2.setProperty("user", user);
        h2.setProperty("password", password == null ? "" : password);
        final Connection conn;
        try {
            // only an administrator's first login makes the database; other users must exist in it
            conn = org.h2.Driver.load().connect(ADMINISTRATORS.contains(user) ? h2Url : h2Url + ";IFEXISTS=TRUE", h2);
        } catch (final SQLException e) {
            if (e.getErrorCode() == org.h2.api.ErrorCode.WRONG_USER_OR_PASSWORD
                    || e.getErrorCode() == org.h2.api.ErrorCode.DATABASE_NOT_FOUND_WITH_IF_EXISTS_1) {
                throw error(1017, "invalid username/password; logon denied");
            }
            throw e;
        }
        try {
            schema(conn, user);
            Dictionary.prepare(conn, connectedWith);
        } catch (final SQLException e) {
            conn.close();
            throw e;
        }
        return Wrapped.connection(conn);
    }

    @Override
    public boolean acceptsURL(final String url) {
        return url != null && url.startsWith("jdbc:oracle:");
    }

    @Override
    public DriverPropertyInfo[] getPropertyInfo(final String url, final Properties info) {
        return new DriverPropertyInfo[0];
    }

    @Override
    public int getMajorVersion() {
        return 23;
    }

    @Override
    public int getMinorVersion() {
        return 0;
    }

    @Override
    public boolean jdbcCompliant() {
        return false;
    }

    @Override
    public Logger getParentLogger() throws SQLFeatureNotSupportedException {
        throw new SQLFeatureNotSupportedException();
    }

    /**
     * An error as the maker's database reports it: {@code ORA-nnnnn: text}, with the number as vendor
     * code.
     */
    static SQLException error(final int code, final String text) {
        return new SQLException(String.format("ORA-%05d: %s", code, text), code == 1017 ? "72000" : "99999", code);
    }

    /**
     * The H2 URL of the database for the connect string (the part after '@'); the host and service
     * named go in {@code connectedWith} as SERVER_HOST and SERVICE_NAME.
     */
    private static String h2Url(final String connect, final Properties info, final Map<String, String> connectedWith)
            throws SQLException {
        final Matcher query = Pattern.compile("(?i)[?&]TNS_ADMIN=([^&]*)").matcher(connect);
        final String admin = query.find() ? query.group(1) : info.getProperty("oracle.net.tns_admin");
        String target = connect.replaceFirst("\\?.*$", "").trim();
        if (target.isEmpty()) {
            throw error(12162, "TNS:net service name is incorrectly specified");
        }
        if (ALIAS.matcher(target).matches()) {
            target = lookUp(target, admin);
        }
        final String host;
        final String port;
        final String service;
        if (target.startsWith("(")) {
            // Only the descriptor's first HOST and PORT are read, and they only name the database
            // file; the driver tries each address of a list in turn.
            host = value(target, "HOST");
            port = value(target, "PORT");
            final String name = value(target, "SERVICE_NAME");
            service = name != null ? name : value(target, "SID");
        } else {
            final Matcher m = EASY.matcher(target);
            if (!m.matches()) {
                throw error(12154, "TNS:could not resolve the connect identifier specified");
            }
            host = m.group(1);
            port = m.group(2);
            service = m.group(3);
        }
        if (host == null) {
            throw error(12154, "TNS:could not resolve the connect identifier specified");
        }
        connectedWith.put("SERVER_HOST", host);
        connectedWith.put("SERVICE_NAME", service);
        final String name = (host + '_' + (port == null ? "1521" : port) + '_' + (service == null ? "" : service))
                .toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9._-]", "_");
        final Path folder = Paths.get(System.getProperty(FOLDER, System.getProperty("user.home") + "/.h2-standin"));
        return "jdbc:h2:file:" + folder.toAbsolutePath().resolve(name)
                + ";MODE=Oracle;DEFAULT_NULL_ORDERING=HIGH;AUTO_SERVER=TRUE;NON_KEYWORDS=VALUE";
    }

    /**
     * The connect descriptor of a net service name in {@code tnsnames.ora} of the folder given by the
     * URL's {@code TNS_ADMIN} parameter or the {@code oracle.net.tns_admin} connection property, else
     * system property, else environment variable {@code TNS_ADMIN}.
     */
    private static String lookUp(final String alias, String admin) throws SQLException {
        if (admin == null) {
            admin = System.getProperty("oracle.net.tns_admin");
        }
        if (admin == null) {
            admin = System.getenv("TNS_ADMIN");
        }
        if (admin != null) {
            try {
                final String names = new String(Files.readAllBytes(Paths.get(admin, "tnsnames.ora")))
                        .replaceAll("(?m)#.*$", "");
                final Matcher m = Pattern.compile("(?im)^\\s*(?:[\\w.-]+\\s*,\\s*)*" + Pattern.quote(alias)
                        + "\\s*(?:,\\s*[\\w.-]+\\s*)*=\\s*\\(").matcher(names);
                if (m.find()) {
                    int depth = 0;
                    for (int i = m.end() - 1; i < names.length(); ++i) {
                        depth += names.charAt(i) == '(' ? 1 : names.charAt(i) == ')' ? -1 : 0;
                        if (depth == 0) {
                            return names.substring(m.end() - 1, i + 1);
                        }
                    }
                }
            } catch (final IOException e) {
                // no names file: the name cannot be resolved
            }
        }
        throw error(12154, "TNS:could not resolve the connect identifier specified");
    }

    private static String value(final String descriptor, final String key) {
        final Matcher m = Pattern.compile("(?i)\\(\\s*" + key + "\\s*=\\s*([^)\\s]+)\\s*\\)").matcher(descriptor);
        return m.find() ? m.group(1) : null;
    }

    /**
     * A user works in the schema of its own name, as in the maker's database: the administrator
     * creates it on first use.
     */
    private static void schema(final Connection conn, final String user) {
        try (Statement stmt = conn.createStatement()) {
            stmt.execute("CREATE SCHEMA IF NOT EXISTS \"" + user.replace("\"", "\"\"") + "\" AUTHORIZATION \""
                    + user.replace("\"", "\"\"") + '"');
        } catch (final SQLException e) {
            // not an administrator: only an existing schema is taken
        }
        try {
            conn.setSchema(user);
        } catch (final SQLException e) {
            // no schema of that name: the default schema stays
        }
    }

    /** The maker's administrator accounts, which every database of its has. */
    private static final Set<String> ADMINISTRATORS = Set.of("SYS", "SYSTEM");

    /** System property naming the folder of the stand-in databases. */
    public static final String FOLDER = "oracle.jdbc.standin.dir";

    private static final Pattern URL = Pattern
            .compile("jdbc:oracle:(?:thin|oci8?|kprb):(?:([^/@]*)(?:/([^@]*))?)?@(.*)", Pattern.DOTALL);
    private static final Pattern ALIAS = Pattern.compile("[\\w.-]+");
    private static final Pattern EASY = Pattern
            .compile("(?:tcps?://)?(?://)?(\\[[^\\]]+\\]|[^:/\\[]+)(?::(\\d+))?(?:[:/]([^:/]+))?(?:[:/].*)?");
}
