/* Stand-in for the maker's database dictionary: the SYS views and the SYS_CONTEXT function that the program's plain SQL reads, and the user and session statements it sends, answered from the stand-in database's (H2's) own catalog and session; it also makes the host program's REST tables (ApexRestTables). */
package oracle.jdbc;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The dictionary lives in the schema SYS, made by the first administrator session that finds it
 * missing or older than this build's, and is on every session's schema search path, so its names
 * resolve unqualified as the maker's public synonyms do. Views that any user reads in the maker's
 * database ({@code ALL_*}, {@code V$VERSION}, {@code PRODUCT_COMPONENT_VERSION}) are granted to PUBLIC;
 * the other {@code V$*} and {@code DBA_*} views are left to administrators.
 */
public final class Dictionary {

    private Dictionary() {
    }

    /**
     * Makes the dictionary where it is missing (an administrator session only), puts it on the
     * session's search path, and records the host and service names the session connected with.
     */
    static void prepare(final Connection conn, final Map<String, String> connectedWith) throws SQLException {
        try (Statement stmt = conn.createStatement()) {
            if (!MARKER.equals(marker(stmt))) {
                for (final String ddl : ApexRestTables.ddl()) {
                    stmt.execute(ddl);
                }
                for (final String ddl : DDL) {
                    stmt.execute(ddl);
                }
            }
        } catch (final SQLException e) {
            // not an administrator: the dictionary is taken as the database has it
        }
        try (PreparedStatement stmt = conn.prepareStatement(
                "SELECT SET(@SERVER_HOST, CAST(? AS VARCHAR)), SET(@SERVICE_NAME, CAST(? AS VARCHAR)) FROM DUAL")) {
            stmt.setString(1, connectedWith.get("SERVER_HOST"));
            stmt.setString(2, connectedWith.get("SERVICE_NAME"));
            stmt.execute();
        }
        try (Statement stmt = conn.createStatement()) {
            stmt.execute("SET SCHEMA_SEARCH_PATH \"SYS\"");
        } catch (final SQLException e) {
            // no dictionary in this database
        }
    }

    private static String marker(final Statement stmt) throws SQLException {
        try (ResultSet rs = stmt
                .executeQuery("SELECT REMARKS FROM INFORMATION_SCHEMA.SCHEMATA WHERE SCHEMA_NAME = 'SYS'")) {
            return rs.next() ? rs.getString(1) : null;
        }
    }

    /**
     * {@code SYS_CONTEXT(namespace, parameter)}: the parameters of {@code USERENV} from the session;
     * an unknown one fails as in the maker's database, any other namespace holds nothing.
     */
    public static String sysContext(final Connection conn, final String namespace, final String parameter)
            throws SQLException {
        if (!"USERENV".equalsIgnoreCase(namespace)) {
            return null;
        }
        final String expression;
        switch (parameter == null ? "" : parameter.toUpperCase(Locale.ROOT)) {
        case "SESSION_USER":
            expression = "SESSION_USER";
            break;
        case "CURRENT_USER":
            expression = "CURRENT_USER";
            break;
        case "CURRENT_SCHEMA":
            expression = "CURRENT_SCHEMA";
            break;
        case "CON_NAME":
        case "DB_NAME":
        case "INSTANCE_NAME":
            expression = "DATABASE()";
            break;
        case "CON_ID":
            // not a container database
            expression = "'0'";
            break;
        case "CDB_NAME":
        case "DB_DOMAIN":
        case "CLOUD_SERVICE":
            expression = "CAST(NULL AS VARCHAR)";
            break;
        case "SERVER_HOST":
            expression = "@SERVER_HOST";
            break;
        case "SERVICE_NAME":
            expression = "@SERVICE_NAME";
            break;
        case "SID":
            expression = "SESSION_ID()";
            break;
        // TRUE for any H2 administrator login, whereas the maker's database answers TRUE only for
        // a session connected AS SYSDBA.
        case "ISDBA":
            expression = "(SELECT CASE WHEN IS_ADMIN THEN 'TRUE' ELSE 'FALSE' END FROM INFORMATION_SCHEMA.USERS"
                    + " WHERE USER_NAME = SESSION_USER)";
            break;
        default:
            throw OracleDriver.error(2003, "invalid USERENV parameter");
        }
        try (Statement stmt = conn.createStatement();
                ResultSet rs = stmt.executeQuery("SELECT CAST(" + expression + " AS VARCHAR) FROM DUAL")) {
            return rs.next() ? rs.getString(1) : null;
        }
    }

    /**
     * Runs a user, public synonym or session statement of the maker's database in the stand-in's
     * terms: a user owns the schema of its name, a password is taken as written, a public synonym
     * is a synonym in SYS, the current schema is set on the session. Returns false for any other
     * statement, which goes to the database as sent.
     */
    static boolean answer(final Connection conn, final String sql) throws SQLException {
        Matcher m = CURRENT_SCHEMA.matcher(sql);
        if (m.matches()) {
            conn.setSchema(name(m.group(1)));
            return true;
        }
        m = CREATE_USER.matcher(sql);
        if (m.matches()) {
            final String user = quoted(name(m.group(1)));
            update(conn, "CREATE USER " + user + " PASSWORD ?", password(m.group(2)));
            update(conn, "CREATE SCHEMA IF NOT EXISTS " + user + " AUTHORIZATION " + user);
            return true;
        }
        m = ALTER_USER.matcher(sql);
        if (m.matches()) {
            update(conn, "ALTER USER " + quoted(name(m.group(1))) + " SET PASSWORD ?", password(m.group(2)));
            return true;
        }
        m = PUBLIC_SYNONYM.matcher(sql);
        // The synonym is always created with OR REPLACE, so an existing one is replaced even when
        // the statement lacks OR REPLACE; the maker's database fails in that case.
        if (m.matches()) {
            // SYS is on every session's search path
            update(conn, "CREATE OR REPLACE SYNONYM SYS." + quoted(name(m.group(1))) + " FOR "
                    + (m.group(2) == null ? "" : quoted(name(m.group(2))) + '.') + quoted(name(m.group(3))));
            return true;
        }
        m = DROP_PUBLIC_SYNONYM.matcher(sql);
        if (m.matches()) {
            update(conn, "DROP SYNONYM SYS." + quoted(name(m.group(1))));
            return true;
        }
        m = DROP_USER.matcher(sql);
        if (m.matches()) {
            final String user = quoted(name(m.group(1)));
            // without CASCADE a schema that still holds objects stays, and so does its user
            update(conn, "DROP SCHEMA IF EXISTS " + user + (m.group(2) == null ? " RESTRICT" : " CASCADE"));
            update(conn, "DROP USER " + user);
            return true;
        }
        return false;
    }

    private static void update(final Connection conn, final String sql, final String... values)
            throws SQLException {
        try (PreparedStatement stmt = conn.prepareStatement(sql)) {
            for (int i = 0; i < values.length; ++i) {
                stmt.setString(i + 1, values[i]);
            }
            stmt.executeUpdate();
        }
    }

    /** A name as the maker's database takes it: upper case unless quoted. */
    private static String name(final String name) {
        return name.startsWith("\"") ? name.substring(1, name.length() - 1) : name.toUpperCase(Locale.ROOT);
    }

    private static String quoted(final String name) {
        return '"' + name.replace("\"", "\"\"") + '"';
    }

    /** A password as written: the maker's database keeps its case, quoted or not. */
    private static String password(final String password) {
        return password.startsWith("\"") ? password.substring(1, password.length() - 1) : password;
    }

    /** Changes whenever the dictionary below changes, so databases made before take the new one. */
    private static final String MARKER = "stand-in dictionary 5";

    private static final String RELEASE = "19.0.0.0.0";

    private static final String NAME = "(\"[^\"]+\"|[A-Za-z][\\w$#]*)";

    private static final Pattern CURRENT_SCHEMA = Pattern
            .compile("(?is)\\s*ALTER\\s+SESSION\\s+SET\\s+CURRENT_SCHEMA\\s*=\\s*" + NAME + "\\s*;?\\s*");

    private static final Pattern CREATE_USER = Pattern
            .compile("(?is)\\s*CREATE\\s+USER\\s+" + NAME + "\\s+IDENTIFIED\\s+BY\\s+(\"[^\"]*\"|[^\\s\";]+)\\s*;?\\s*");

    private static final Pattern ALTER_USER = Pattern
            .compile("(?is)\\s*ALTER\\s+USER\\s+" + NAME + "\\s+IDENTIFIED\\s+BY\\s+(\"[^\"]*\"|[^\\s\";]+)\\s*;?\\s*");

    private static final Pattern PUBLIC_SYNONYM = Pattern.compile("(?is)\\s*CREATE\\s+(?:OR\\s+REPLACE\\s+)?PUBLIC\\s+SYNONYM\\s+"
            + NAME + "\\s+FOR\\s+(?:" + NAME + "\\s*\\.\\s*)?" + NAME + "\\s*;?\\s*");

    private static final Pattern DROP_PUBLIC_SYNONYM = Pattern
            .compile("(?is)\\s*DROP\\s+PUBLIC\\s+SYNONYM\\s+" + NAME + "\\s*;?\\s*");

    private static final Pattern DROP_USER = Pattern
            .compile("(?is)\\s*DROP\\s+USER\\s+" + NAME + "(\\s+CASCADE)?\\s*;?\\s*");

    /** The dictionary: idempotent statements, run in order by an administrator session. */
    private static final String[] DDL = {
            "CREATE SCHEMA IF NOT EXISTS SYS",
            "CREATE ALIAS IF NOT EXISTS SYS.SYS_CONTEXT FOR 'oracle.jdbc.Dictionary.sysContext'",
            // a user owns the schema of its name: users, and the schemas of users this session
            // may not list
            "CREATE OR REPLACE VIEW SYS.ALL_USERS AS SELECT CAST(USER_NAME AS VARCHAR2(128)) USERNAME"
                    + " FROM INFORMATION_SCHEMA.USERS UNION SELECT SCHEMA_NAME FROM INFORMATION_SCHEMA.SCHEMATA"
                    + " WHERE SCHEMA_NAME NOT IN ('INFORMATION_SCHEMA', 'PUBLIC')",
            "GRANT SELECT ON SYS.ALL_USERS TO PUBLIC",
            "CREATE OR REPLACE VIEW SYS.V$PARAMETER AS SELECT CAST(LOWER(SETTING_NAME) AS VARCHAR2(80)) NAME,"
                    + " CAST(SETTING_VALUE AS VARCHAR2(4000)) \"VALUE\" FROM INFORMATION_SCHEMA.SETTINGS",
            "CREATE OR REPLACE VIEW SYS.DATABASE_PROPERTIES AS SELECT CAST(SETTING_NAME AS VARCHAR2(128))"
                    + " PROPERTY_NAME, CAST(SETTING_VALUE AS VARCHAR2(4000)) PROPERTY_VALUE FROM INFORMATION_SCHEMA.SETTINGS",
            // one database, not a container database
            "CREATE OR REPLACE VIEW SYS.V$DATABASE AS SELECT CAST(DATABASE() AS VARCHAR2(128)) NAME,"
                    + " CAST('NO' AS VARCHAR2(3)) CDB FROM DUAL",
            // the release of the maker's database whose SQL the stand-in answers (H2's Oracle mode);
            // V$VERSION names H2 and its own version
            "CREATE OR REPLACE VIEW SYS.V$INSTANCE AS SELECT CAST(DATABASE() AS VARCHAR2(128)) INSTANCE_NAME,"
                    + " CAST('" + RELEASE + "' AS VARCHAR2(17)) VERSION, CAST('" + RELEASE + "' AS VARCHAR2(17)) VERSION_FULL FROM DUAL",
            "CREATE OR REPLACE VIEW SYS.V$VERSION AS SELECT CAST('H2 ' || H2VERSION() AS VARCHAR2(80)) BANNER,"
                    + " CAST('H2 ' || H2VERSION() AS VARCHAR2(160)) BANNER_FULL FROM DUAL",
            "GRANT SELECT ON SYS.V$VERSION TO PUBLIC",
            "CREATE OR REPLACE VIEW SYS.PRODUCT_COMPONENT_VERSION AS SELECT CAST('H2 ' || H2VERSION() AS VARCHAR2(80))"
                    + " PRODUCT, CAST('" + RELEASE + "' AS VARCHAR2(80)) VERSION, CAST('Stand-in' AS VARCHAR2(80)) STATUS FROM DUAL",
            "GRANT SELECT ON SYS.PRODUCT_COMPONENT_VERSION TO PUBLIC",
            // the stand-in database keeps all its data in one file: it has no tablespaces
            "CREATE OR REPLACE VIEW SYS.DBA_TABLESPACES AS SELECT CAST(NULL AS VARCHAR2(30)) TABLESPACE_NAME"
                    + " FROM DUAL WHERE FALSE",
            "CREATE OR REPLACE VIEW SYS.DBA_TEMP_FILES AS SELECT CAST(NULL AS VARCHAR2(30)) TABLESPACE_NAME"
                    + " FROM DUAL WHERE FALSE",
            "COMMENT ON SCHEMA SYS IS '" + MARKER + "'" };
}
