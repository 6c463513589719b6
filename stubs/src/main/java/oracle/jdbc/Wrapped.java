/* Stand-in support for the maker's JDBC driver: gives the stand-in database's connections, statements and result sets the driver's own interfaces. */
package oracle.jdbc;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.math.BigDecimal;
import java.sql.Blob;
import java.sql.CallableStatement;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.time.OffsetDateTime;
import java.util.Map;
import java.util.Properties;

import org.h2.api.ErrorCode;

import oracle.sql.BLOB;
import oracle.sql.CHAR;
import oracle.sql.CLOB;
import oracle.sql.Datum;
import oracle.sql.NUMBER;
import oracle.sql.RAW;
import oracle.sql.ROWID;
import oracle.sql.TIMESTAMP;
import oracle.sql.TIMESTAMPTZ;

/**
 * Calls of the JDBC interfaces go to the wrapped object; values of the driver's own types are
 * bound as their JDBC values; the driver's own members are answered here.
 */
final class Wrapped implements InvocationHandler {

    private Wrapped(final Object target, final Object parent) {
        this.target = target;
        this.parent = parent;
    }

    static OracleConnection connection(final Connection conn) {
        return (OracleConnection) wrap(conn, null);
    }

    private static Object wrap(final Object target, final Object parent) {
        final Class<?> type = target instanceof CallableStatement ? OracleCallableStatement.class
                : target instanceof PreparedStatement ? OraclePreparedStatement.class
                : target instanceof Statement ? OracleStatement.class
                : target instanceof ResultSet ? OracleResultSet.class
                : target instanceof DatabaseMetaData ? DatabaseMetaData.class
                : target instanceof Connection ? OracleConnection.class : null;
        if (type == null || Proxy.isProxyClass(target.getClass())) {
            return target;
        }
        return Proxy.newProxyInstance(Wrapped.class.getClassLoader(), new Class<?>[] { type },
                new Wrapped(target, parent));
    }

    @Override
    public Object invoke(final Object proxy, final Method method, final Object[] args) throws Throwable {
        try {
            return call(proxy, method, args);
        } catch (final InvocationTargetException e) {
            throw oracleError(e.getCause());
        } catch (final SQLException e) {
            throw oracleError(e);
        }
    }

    /**
     * The stand-in database's error as the maker's database reports it, where the program tells
     * errors apart by their code.
     */
    private static Throwable oracleError(final Throwable e) {
        if (e instanceof SQLException) {
            final Integer code = CODES.get(((SQLException) e).getErrorCode());
            if (code != null) {
                final SQLException oracle = OracleDriver.error(code, TEXTS.get(code) + '\n' + e.getMessage());
                oracle.initCause(e);
                return oracle;
            }
        }
        return e;
    }

    private Object call(final Object proxy, final Method method, final Object[] args) throws Exception {
        final String name = method.getName();
        final int count = args == null ? 0 : args.length;
        switch (name) {
        case "equals":
            return proxy == args[0];
        case "hashCode":
            return System.identityHashCode(proxy);
        case "unwrap":
            return ((Class<?>) args[0]).isInstance(proxy) ? proxy : method.invoke(target, args);
        case "isWrapperFor":
            return ((Class<?>) args[0]).isInstance(proxy) || (Boolean) method.invoke(target, args);
        case "getConnection":
        case "getStatement":
            if (count == 0 && method.getReturnType().isInstance(parent)) {
                return parent;
            }
            break;
        default:
        }
        if (!method.getDeclaringClass().isInstance(target)) {
            return driverMember(name, args);
        }
        if (target instanceof Statement && !(target instanceof PreparedStatement) && name.startsWith("execute")
                && !"executeQuery".equals(name) && count > 0 && args[0] instanceof String
                && Dictionary.answer(((Statement) target).getConnection(), (String) args[0])) {
            // a user or session statement of the maker's database, run in the stand-in's terms
            return method.getReturnType() == boolean.class ? Boolean.FALSE
                    : method.getReturnType() == long.class ? (Object) 0L : (Object) 0;
        }
        for (int i = 0; i < count; ++i) {
            if (args[i] instanceof Datum) {
                args[i] = ((Datum) args[i]).toJdbc();
            }
        }
        final Cursors query = target instanceof Connection && ("prepareStatement".equals(name) || "prepareCall".equals(name)) && count > 0
                && args[0] instanceof String ? Cursors.of((String) args[0]) : cursors;
        if (query != cursors) {
            args[0] = query.sql;
        }
        final Object result = plain(method.invoke(target, args));
        if (result instanceof OffsetDateTime && "getObject".equals(name) && count == 1) {
            return new TIMESTAMPTZ((OffsetDateTime) result);
        }
        if (cursors != null && target instanceof ResultSet && "getObject".equals(name) && count == 1) {
            return cursors.value((ResultSet) target, args[0], result);
        }
        final Object wrapped = result == null ? null : wrap(result, proxy);
        if (query != null && wrapped != result && (result instanceof Statement || result instanceof ResultSet)) {
            ((Wrapped) Proxy.getInvocationHandler(wrapped)).cursors = query;
        }
        return wrapped;
    }

    /**
     * The members the maker's driver adds to the JDBC interfaces.
     */
    private Object driverMember(final String name, final Object[] args) throws SQLException {
        switch (name) {
        case "openProxySession":
            // The type argument is ignored and only the user name is read; the maker's driver
            // picks the proxy kind by type and also takes other properties, such as a password or
            // roles.
            final String user = ((Properties) args[1]).getProperty(OracleConnection.PROXY_USER_NAME);
            final Connection conn = (Connection) target;
            final String schema = conn.getSchema();
            // the stand-in database has no proxy sessions: the session works in the user's schema
            conn.setSchema(user.toUpperCase(java.util.Locale.ROOT));
            if (proxyUser == null) {
                ownSchema = schema;
            }
            proxyUser = user;
            return null;
        case "isProxySession":
            return proxyUser != null;
        case "close":
            final int flags = (Integer) args[0];
            // The login user never changed, so closing the proxy session only puts back the schema
            // saved by the first openProxySession.
            if ((flags & OracleConnection.PROXY_SESSION) != 0 && proxyUser != null) {
                proxyUser = null;
                ((Connection) target).setSchema(ownSchema);
            }
            if ((flags & OracleConnection.INVALID_CONNECTION) != 0) {
                ((Connection) target).close();
            }
            return null;
        case "getOracleObject":
            return datum(((CallableStatement) target).getObject((Integer) args[0]));
        default:
        }
        final ResultSet rs = (ResultSet) target;
        final int column = (Integer) args[0];
        final Object value;
        switch (name) {
        case "getNUMBER":
            value = rs.getBigDecimal(column);
            break;
        case "getCHAR":
        case "getROWID":
            value = rs.getString(column);
            break;
        case "getTIMESTAMP":
            value = rs.getTimestamp(column);
            break;
        case "getTIMESTAMPTZ":
            value = rs.getObject(column, OffsetDateTime.class);
            break;
        case "getCLOB":
            value = rs.getClob(column);
            break;
        case "getBLOB":
            value = rs.getBlob(column);
            break;
        case "getRAW":
            value = rs.getBytes(column);
            break;
        default:
            // BFILE: the stand-in database has no such column type
            throw OracleDriver.error(17004, "Invalid column type: " + name);
        }
        return value == null ? null : "getROWID".equals(name) ? new ROWID((String) value) : datum(value);
    }

    /**
     * A number as the maker's driver reads a NUMBER: the stand-in's DECFLOAT keeps 100 as 1E+2,
     * whose text the program would write as it is.
     */
    private static Object plain(final Object value) {
        return value instanceof BigDecimal && ((BigDecimal) value).scale() < 0 ? ((BigDecimal) value).setScale(0) : value;
    }

    /**
     * The value as the driver's own type.
     */
    private static Datum datum(final Object value) throws SQLException {
        if (value == null) {
            return null;
        } else if (value instanceof Number) {
            return new NUMBER((Number) value);
        } else if (value instanceof String) {
            return new CHAR((String) value);
        } else if (value instanceof Timestamp) {
            return new TIMESTAMP((Timestamp) value);
        } else if (value instanceof OffsetDateTime) {
            return new TIMESTAMPTZ((OffsetDateTime) value);
        } else if (value instanceof Clob) {
            return new CLOB((Clob) value);
        } else if (value instanceof Blob) {
            return new BLOB((Blob) value);
        } else if (value instanceof byte[]) {
            return new RAW((byte[]) value);
        }
        // A value of any other Java type fails with 17004 here, where the maker's getOracleObject
        // gives one of its own types for each SQL type it supports.
        throw OracleDriver.error(17004, "Invalid column type: " + value.getClass().getName());
    }

    /** Error codes of the stand-in database and the maker's database's codes for them. */
    private static final Map<Integer, Integer> CODES = Map.ofEntries(
            Map.entry(ErrorCode.TABLE_OR_VIEW_NOT_FOUND_1, 942),
            Map.entry(ErrorCode.TABLE_OR_VIEW_NOT_FOUND_WITH_CANDIDATES_2, 942),
            Map.entry(ErrorCode.TABLE_OR_VIEW_NOT_FOUND_DATABASE_EMPTY_1, 942),
            Map.entry(ErrorCode.COLUMN_NOT_FOUND_1, 904),
            Map.entry(ErrorCode.FUNCTION_NOT_FOUND_1, 904),
            Map.entry(ErrorCode.SYNTAX_ERROR_1, 900),
            Map.entry(ErrorCode.SYNTAX_ERROR_2, 900),
            Map.entry(ErrorCode.DUPLICATE_KEY_1, 1),
            Map.entry(ErrorCode.NULL_NOT_ALLOWED, 1400),
            Map.entry(ErrorCode.TABLE_OR_VIEW_ALREADY_EXISTS_1, 955),
            Map.entry(ErrorCode.USER_ALREADY_EXISTS_1, 1920),
            Map.entry(ErrorCode.USER_NOT_FOUND_1, 1918),
            Map.entry(ErrorCode.SCHEMA_NOT_FOUND_1, 1435),
            Map.entry(ErrorCode.NOT_ENOUGH_RIGHTS_FOR_1, 1031));

    private static final Map<Integer, String> TEXTS = Map.of(942, "table or view does not exist", 904,
            "invalid identifier", 900, "invalid SQL statement", 1, "unique constraint violated", 1400,
            "cannot insert NULL", 955, "name is already used by an existing object", 1920,
            "user name conflicts with another user or role name", 1918, "user does not exist", 1435,
            "user does not exist", 1031, "insufficient privileges");

    private final Object parent;
    private final Object target;
    /** The cursor columns of the statement's query, which its result sets answer. */
    private Cursors cursors;
    private String ownSchema;
    private String proxyUser;
}
