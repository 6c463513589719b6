/*
 * A dynamic-proxy invocation handler that makes a Derby connection look like an Oracle connection.
 * invoke handles the Oracle proxy-session calls itself and rewrites the SQL given to prepareCall
 * and prepareStatement. A few session queries get canned answers, other SQL goes through regex
 * substitutions, and "alter session set container" produces a ContainerSwitchStatement. Every
 * other call is forwarded to the Derby connection held in the shared state reference. Methods
 * missing from that connection's class are ignored if they return void and rejected otherwise.
 */
package oracle.dbtools.common.jdbc.ora.emulator;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Function;

import oracle.dbtools.common.jdbc.ora.emulator.OracleEmulatorContainer.Kind;
import oracle.dbtools.common.regex.Substitution;
import oracle.dbtools.common.regex.Substitutions;
import oracle.dbtools.common.util.Reflections;
import oracle.jdbc.OracleConnection;

class OracleEmulatorConnection implements InvocationHandler {
    
    private OracleEmulatorConnection(final Function<String, Connection> connections,
            final String containerName,
            final Connection conn) {
        this.connections = connections;
        // Calls read the connection and container through this reference, and the same reference
        // is handed to ContainerSwitchStatement together with the container-opening function.
        this.state = new AtomicReference<>(new ConnectionState(containerName, conn));
    }
    
    @Override
    public Object invoke(Object proxy, Method method, Object[] args)
            throws Throwable {
        try {
        // These three Oracle-only methods are answered here because the Derby connection does not
        // implement them.
        if (OracleEmulatorConnection.OPEN_PROXY_SESSION.equals(method))
            return handleOpenProxySession(proxy, args);
        if (OracleEmulatorConnection.IS_PROXY_SESSION.equals(method))
            return handleIsProxySession(proxy, args);
        if (OracleEmulatorConnection.CLOSE.equals(method))
            return handleClose(proxy, args);
        
        String switchToContainer = null;
        if (OracleEmulatorConnection.PREPARE_CALL.equals(method) ||
            OracleEmulatorConnection.PREPARE_STATEMENT.equals(method)) {
            final String original = new String((String) args[0]);
            // The statement is never prepared on Derby; its container name is recorded, and a
            // ContainerSwitchStatement is returned further down.
            if (isAlterContainer(original)) {
                /* Only the container name is recorded here; the
                 * switch itself is left to ContainerSwitchStatement.
                 */
                switchToContainer = containerName(original);
            }
            else if (isQueryConName(original)) {
                // Answers the container query from local state. For container "PDB1" (kind PDB, id
                // 3), the SQL becomes "select '3', 'PDB1', CURRENT SCHEMA from dual", and
                // translation then replaces dual with sysibm.sysdummy1.
                final Kind containerKind = this.state.get().kind;
                if (Kind.NON_CONTAINER == containerKind)
                    throw OracleEmulatorException.invalidUserEnvParameter();
                final int containerId = containerKind.containerId();
                final String containerName = this.state.get().container;
                final String translated =
                    translate("select " +
                            quote(Integer.toString(containerId)) +
                            ", " +
                            quote(containerName) +
                            ", CURRENT SCHEMA from dual");
                args[0] = translated;
            }
            else if (isQuerySessionUser(original)) {
                // Derby's current schema stands in for the session user; openProxySession sets
                // that schema.
                args[0] = translate("select CURRENT SCHEMA from dual");
            }
            else if (isQueryPlsqlConfig(original)) {
                // The runtime_user filter is dropped, so every row of the config table is
                // returned.
                args[0] = translate("select plsql_gateway_user from ords_metadata.plsql_gateway_config");
            }
            else {
                /* Execute on the real Connection */
                final String translated = translate(original);
                args[0] = translated;
            }
        }
        
        // Checks by name and parameter types against the runtime class of the current connection,
        // which may change after a container switch.
        if (hasMethod(this.state.get().conn, method)) {
            if (switchToContainer == null) {
                final Object result = method.invoke(this.state.get().conn, args);
                return result;
            }
            else {
                return new ContainerSwitchStatement(switchToContainer, this.state, this.connections);
            }
        }
        else {
            if (void.class.equals(method.getReturnType()))
                return null;
            else
                throw new UnsupportedOperationException(method.toString());
        }
        }
        catch (final InvocationTargetException e) {
            // Unwraps the reflective wrapper so the caller sees Derby's SQLException directly; a
            // checked cause of any other type stays wrapped, and the proxy then rethrows it as
            // UndeclaredThrowableException.
            final Throwable cause = e.getCause();
            if (cause instanceof SQLException)
                throw cause;
            else
                throw e;
        }
        catch (final RuntimeException e) {
            throw e;
        }
    }
    
    /**
     * Takes the text after the last '=', trims it, uppercases it, and strips one leading and one
     * trailing double quote. For example, alter session set container = "pdb1" yields PDB1.
     */
    private String containerName(final String alterSessionStmt) {
        final int equals = alterSessionStmt.lastIndexOf('=');
        return alterSessionStmt.substring(equals + 1).trim().toUpperCase().replaceAll("^\"|\"$", "");
    }

    /**
     * Flag 1 ends only the proxy session by clearing the recorded user; the schema set on opening
     * stays in effect, and the Derby connection stays open. Other flags do nothing.
     */
    private Object handleClose(final Object proxy, final Object[] args) {
        final int flag = (Integer) args[0];
        if (1 == flag)
            /* PROXYSESSION */
            this.proxyUser = null;
        return null;
    }

    private Object handleIsProxySession(final Object proxy,
            final Object[] args) {
        return this.proxyUser != null;
    }

    /**
     * Sets the Derby current schema to the uppercased PROXY_USER_NAME and records it; without that
     * property nothing changes, and isProxySession stays false.
     */
    private Object handleOpenProxySession(final Object proxy,
            final Object[] args)
    throws SQLException {
        final Properties props = (Properties) args[1];
        final String user = props.getProperty("PROXY_USER_NAME");
        if (user != null) {
            try (final PreparedStatement ps = this.state.get().conn.prepareCall("set schema ?")) {
                ps.setString(1, user.toUpperCase());
                ps.executeUpdate();
            }
            this.proxyUser = user.toUpperCase();
        }
        return null;
    }
    
    private boolean hasMethod(final java.sql.Connection conn,
            final Method method) {
        final Class<?> type = conn.getClass();
        try {
            type.getMethod(method.getName(), method.getParameterTypes());
            return true;
        } catch (final NoSuchMethodException e) {
            return false;
        }
    }
    
    private boolean isAlterContainer(final String original) {
        // Case-insensitive prefix match that needs a space before '='; for example, "alter session
        // set container=PDB1" does not match and is translated like ordinary SQL.
        return original.toLowerCase().startsWith("alter session set container =");
    }
    
    /**
     * Whole-text, case-insensitive match, so the spacing must be identical for the canned answer
     * to apply.
     */
    private boolean isQueryConName(final String text) {
        return "select sys_context('userenv', 'con_id') con_id ,sys_context('userenv', 'con_name') con_name, sys_context('userenv', 'session_user') user_name from dual"
            .equalsIgnoreCase(text);
    }
    
    private boolean isQueryPlsqlConfig(final String original) {
        return "select plsql_gateway_user from ords_metadata.plsql_gateway_config where runtime_user = sys_context('userenv', 'session_user')"
                .equalsIgnoreCase(original);
    }
    
    private boolean isQuerySessionUser(final String original) {
        return "select sys_context('userenv', 'session_user') user_name from dual"
            .equalsIgnoreCase(original);
    }

    private String translate(final String sql) {
        return SUBSTITUTIONS.apply(sql);
    }

    static OracleConnection connection(final Function<String, Connection> connections,
            final String containerName,
            final Connection conn) {
        // The proxy class is defined in the calling thread's context class loader, which must see
        // both interfaces.
        final java.lang.ClassLoader loader =
            Thread.currentThread().getContextClassLoader();
        final Object proxy =
            Proxy.newProxyInstance(
                loader,
                new java.lang.Class<?>[] { Connection.class, OracleConnection.class },
                new OracleEmulatorConnection(connections, containerName, conn));
        return (OracleConnection) proxy;
    }
    
    /**
     * A null value becomes a typed null so Derby can infer the column type; any other value is
     * wrapped in single quotes as given.
     */
    private static final String quote(final String value) {
        return value == null
            ? "cast(null as VARCHAR(255))"
            : "'" + value + '\'';
    }

    /**
     * Non-null exactly while a proxy session is open.
     */
    private String proxyUser = null;
    
    private final AtomicReference<ConnectionState> state;
    private final Function<String, Connection> connections;
    private static final Method CLOSE =
        Reflections.method(OracleConnection.class, "close", java.lang.Integer.TYPE);
    private static final Method IS_PROXY_SESSION =
        Reflections.method(OracleConnection.class, "isProxySession");
    private static final Method OPEN_PROXY_SESSION =
        Reflections.method(
            OracleConnection.class,
            "openProxySession",
            java.lang.Integer.TYPE, 
            Properties.class);
    private static final Method PREPARE_CALL =
        Reflections.method(Connection.class, "prepareCall", String.class);
    private static final Method PREPARE_STATEMENT =
        Reflections.method(Connection.class, "prepareStatement", String.class);
    /**
     * Regular-expression rewrites from Oracle forms to Derby ones: sys_context calls become
     * special registers, varchar2 becomes varchar, and dual becomes Derby's one-row dummy table.
     */
    private static final Substitutions SUBSTITUTIONS =
        new Substitutions(new Substitution[] {
                new Substitution("sys_context\\('USERENV','CURRENT_USER'\\)", "CURRENT SCHEMA"),
                new Substitution("sys_context\\('userenv', 'session_user'\\)", "USER"),
                new Substitution("select \\* from dual","select 'X' \"DUMMY\" from dual"),
                new Substitution("varchar2","varchar"),
                new Substitution("dual","sysibm.sysdummy1")
            });
    
    /**
     * Holds a connection, its container name and the kind derived from that name; the fields are
     * final, so any change replaces the whole object and the three stay consistent.
     */
    static final class ConnectionState {
        
        ConnectionState(final String container,
                final Connection conn) {
            this.kind = Kind.kind(container);
            this.container = container;
            this.conn = conn;
        }
        
        final Connection conn;
        final String container;
        transient final Kind kind;
    }
}
