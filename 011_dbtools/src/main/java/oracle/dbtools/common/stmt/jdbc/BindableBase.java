/*
 * Binds parameter values onto a JDBC PreparedStatement by one of two paths: direct JDBC setters
 * chosen from the value's Java type, or a DataType-supplied BindingStrategy driven through a
 * BindContext that is created lazily and then cached. Each bound value is recorded in boundValues
 * under its index, and that map is what the error logs print. String arrays go through a
 * JDBCArrays helper built when the object is constructed. close() releases the array helper, then
 * the bind context, then the statement. sqlType maps Java classes to JDBC type codes for null
 * binds and for out-parameter registration.
 */
package oracle.dbtools.common.stmt.jdbc;

import java.io.InputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.RowId;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.LinkedHashMap;
import java.util.Map;

import oracle.dbtools.common.jdbc.JDBCArrays;
import oracle.dbtools.common.jdbc.JDBCDataTypeFactory;
import oracle.dbtools.common.stmt.Statement;
import oracle.dbtools.common.stmt.StatementBinder;
import oracle.dbtools.common.stmt.UnknownParameterType;
import oracle.dbtools.common.util.Log;
import oracle.dbtools.common.util.PrimitiveTypes;
import oracle.dbtools.raptor.datatypes.BindContext;
import oracle.dbtools.raptor.datatypes.BindingMode;
import oracle.dbtools.raptor.datatypes.BindingStrategy;
import oracle.dbtools.raptor.datatypes.DataBinding;
import oracle.dbtools.raptor.datatypes.DataType;
import oracle.dbtools.raptor.datatypes.DataValue;
import oracle.dbtools.raptor.datatypes.ValueType;
import oracle.jdbc.OracleBfile;
import oracle.jdbc.OracleTypes;

public abstract class BindableBase extends StatementBinder {

    public BindableBase(final PreparedStatement preparedStatement, final Statement stmt) {

        super(stmt);

        // Helper is null when the statement is null; a SQLException while creating it is rethrown
        // as IllegalStateException, so the constructor itself never throws SQLException.
        this.arrays = arrays(preparedStatement);
        this.preparedStatement = preparedStatement;
    }

    public void close() throws SQLException {

        if (null != arrays) {

            arrays.close();
        }

        // bindContext() creates a context if none exists yet, so this check only skips closing
        // when the factory gives back null.
        if (null != bindContext()) {
            
        	bindContext().close();
        }

        preparedStatement().close();
    }

    protected void bind(final int index, final Statement.Parameter param, final Object value) throws SQLException {
    	
    	// Kept in a separate variable so the catch block logs the converted value rather than the
    	// caller's original.
    	Object bindValue = value;
    	try {
	        // Parameters that are not inbound bind nothing here; subclasses deal with the outbound
	        // side.
	        if (param.inbound()) {
	
	            // The cast is skipped only for enum-typed parameters whose value is a String or
	            // null. Every other combination goes through param.cast.
	            if (!Enum.class.isAssignableFrom(param.type()) || !(bindValue instanceof String) && (null != bindValue)) {
	
	                bindValue = param.cast(bindValue);
	            }
	
	            // JDBC setObject is given BigDecimal instead of BigInteger, so 12345 as a
	            // BigInteger is bound as BigDecimal 12345.
	            if ((BigInteger.class == param.type()) && (null != bindValue)) {
	
	                bindValue = new BigDecimal((BigInteger) bindValue);
	            }
	
	            // Null is checked first because the later instanceof tests and getClass() need a
	            // value; streams and readers come before the array check and the generic setObject
	            // fallback.
	            if (null == bindValue) {
	                setNull(index, param);
	            } else if (bindValue instanceof InputStream) {
	                setStream(index, (InputStream) bindValue);
	            } else if (bindValue instanceof Reader) {
	                setReader(index, (Reader) bindValue);
	            } else if (bindValue.getClass().isArray()) {
	                setArray(index, bindValue);
	            } else {
	                preparedStatement().setObject(index, bindValue);
	            }
	            // Duplicate indexes overwrite the earlier entry; LinkedHashMap keeps first-bind
	            // order for the logs.
	            boundValues.put(index, bindValue);
	        }
    	} catch (SQLException e) {
			LOG.info("Error occurred while binding parameter at index: " + index
					+ " for statment: " + stmt + "with value: "
					+ bindValue);
			LOG.info(e);
			throw e;
    	}
    }

	/**
	 * DataType-driven binding. Only parameters whose effective binding mode is IN are bound here,
	 * and any other mode returns without binding.
	 */
	protected void bind(BindContext bindContext, int index, Statement.Parameter param, Object value) throws SQLException {
		BindingMode bindMode = param.access().asBindingMode();
		if (bindMode.getEffectiveMode() == BindingMode.IN) {
			try {
				final DataType datatype = param.datatype();
	            if (value == null && datatype != null) {
	                // set a bind value object
	                value = datatype.getDataValue(null);
	            }
				// Positional token built from the index, so index 3 becomes ":3"; the strategy
				// binds by this position.
				final String bindToken = ":" + index;
				final DataBinding dataBinding = JDBCDataTypeFactory.getInstance().getDataParameter(bindToken, datatype,	bindMode);
				// The context must point at this statement before the DataType builds its strategy
				// from it.
				bindContext.setStatement(preparedStatement());
				BindingStrategy callBinding = datatype.getBind(bindContext, dataBinding);
				callBinding.setByPositionBindToken(bindToken);
				// The value must be a DataValue or null at this point, otherwise the cast throws
				// ClassCastException.
				callBinding.bind(preparedStatement(), (oracle.dbtools.raptor.datatypes.DataValue) value);
				boundValues.put(index, value);
			} catch (SQLException e) {
				LOG.info("Error occurred while binding parameter at index: "
						+ index + " for statment: " + stmt + "with value: "
						+ value);
				LOG.info(e);
				throw e;
			}
		}
	}

	/**
	 * Created on first use and cached in the field, so repeated binds share one context.
	 */
	protected BindContext<? extends PreparedStatement> bindContext() {
		if (bindContext == null) {
			bindContext = JDBCDataTypeFactory.getInstance().getBindContext(PreparedStatement.class, preparedStatement);
		}
		return bindContext;
	}

    protected PreparedStatement preparedStatement() {

        return preparedStatement;
    }

    /**
     * UnknownParameterType is resolved from the runtime class of the value, and a null value
     * counts as String, which gives VARCHAR.
     */
    protected int sqlType(Class<?> type, Object value) {

        if (type == UnknownParameterType.class) {

            if (null == value) {

                type = String.class;

            } else {

                type = value.getClass();
            }
        }

        return sqlType(type);
    }
    
    protected int sqlType(DataType datatype) {
    	return datatype.getSqlDataType(ValueType.DATUM);
    }

    /**
     * Order matters. String and numeric checks come first. InputStream, Reader and OracleBfile
     * match by identity, so their subclasses skip those branches, while Timestamp, RowId and
     * ResultSet also accept subtypes. Any class not matched throws IllegalArgumentException.
     */
    public static int sqlType(Class<?> type) throws IllegalArgumentException {

        if (type == String.class) {

            return Types.VARCHAR;

        } else if (PrimitiveTypes.isNumeric(type)) {

            return Types.NUMERIC;

        } else if (type == InputStream.class) {

            return Types.BLOB;

        } else if (type == Reader.class) {

            return Types.CLOB;

        } else if (type == OracleBfile.class) {

            return OracleTypes.BFILE;

        } else if (Timestamp.class.isAssignableFrom(type)) {

            return Types.TIMESTAMP;

        } else if (RowId.class.isAssignableFrom(type)) {

            return Types.ROWID;

        } else if (ResultSet.class.isAssignableFrom(type)) {

            return OracleTypes.CURSOR;
        }

        throw new IllegalArgumentException(type.getName() + " is not supported");
    }
    
    
    /**
     * Index-to-value record of every bind, read by the error logging here and in subclasses.
     */
    protected final Map<Integer, Object> boundValues = new LinkedHashMap<Integer, Object>();
    private final PreparedStatement preparedStatement;

    /**
     * Only String[] is supported; any other component type throws IllegalArgumentException before
     * JDBCArrays is touched.
     */
    private void setArray(final int index, final Object value) throws SQLException {

        if (null != value) {

            final Class<?> type = value.getClass().getComponentType();

            if (type != String.class) {

                throw new IllegalArgumentException(type.getName() + "[] is not supported");
            }

            arrays.setStringArray(index, (String[]) (String[]) value);
        }
    }

    private void setNull(final int index, final Statement.Parameter param) throws SQLException {

        // The SQL type comes from the declared parameter type alone, because a null value gives no
        // runtime class.
        preparedStatement().setNull(index, sqlType(param.type(), null));
    }

    private void setReader(final int index, final Reader in) throws SQLException {

        preparedStatement().setCharacterStream(index, in);
    }

    private void setStream(final int index, final InputStream in) throws SQLException {

        // InputStream values are always bound as BLOBs and Reader values as character streams.
        preparedStatement().setBlob(index, in);
    }

    private static JDBCArrays arrays(final PreparedStatement stmt) {

        if (null == stmt) {

            return null;
        }

        try {

            return JDBCArrays.arrays(stmt);

        } catch (SQLException e) {

            throw new IllegalStateException(e);
        }
    }

    private final JDBCArrays arrays;
    private static final Log LOG = Log.get(BindableBase.class);

	private BindContext bindContext = null;

}
