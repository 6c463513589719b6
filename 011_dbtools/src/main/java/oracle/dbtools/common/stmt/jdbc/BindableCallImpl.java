/*
 * Executes an update or call and gathers its outputs into a BindableCallResults. Binding registers
 * out parameters in OutboundParameters, which maps each name to its indexes and each index to its
 * DataType and BindingStrategy. execute() runs either executeUpdate or executeBatch, then reads
 * every outbound parameter and every generated key into an immutable map. Out values pass through
 * the massageValues chain, which turns LOBs, BFILEs and Oracle timestamps into Java streams,
 * readers or Timestamps. The expected order is bind, optionally batch(), then execute().
 */
package oracle.dbtools.common.stmt.jdbc;

import java.sql.Blob;
import java.sql.CallableStatement;
import java.sql.Clob;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import oracle.dbtools.common.immutables.ImmutableMap;
import oracle.dbtools.common.immutables.Maps;
import oracle.dbtools.common.jdbc.BlobInputStream;
import oracle.dbtools.common.jdbc.ClobReader;
import oracle.dbtools.common.jdbc.JDBCDataTypeFactory;
import oracle.dbtools.common.jdbc.OracleBfileInputStream;
import oracle.dbtools.common.stmt.Statement;
import oracle.dbtools.common.util.Iterables;
import oracle.dbtools.common.util.NullOrEmpty;
import oracle.dbtools.plugin.api.logging.Log;
import oracle.dbtools.raptor.datatypes.BindContext;
import oracle.dbtools.raptor.datatypes.BindingMode;
import oracle.dbtools.raptor.datatypes.BindingStrategy;
import oracle.dbtools.raptor.datatypes.DataBinding;
import oracle.dbtools.raptor.datatypes.DataType;
import oracle.dbtools.raptor.datatypes.DataValue;
import oracle.jdbc.OracleBfile;
import oracle.jdbc.OracleCallableStatement;
import oracle.sql.TIMESTAMP;
import oracle.sql.TIMESTAMPLTZ;
import oracle.sql.TIMESTAMPTZ;

public class BindableCallImpl extends BindableBase implements BindableCall {
	
	/**
	 * Prefers the strategy's output and otherwise reads the raw Oracle object. Any exception,
	 * including a ClassCastException when the statement is not an OracleCallableStatement, falls
	 * back to a plain getObject read.
	 */
	private static Object massageValues(BindingStrategy callBinding, CallableStatement stmt, int index, DataType datatype) throws SQLException {

		Object value;
		try {
            value = (null != callBinding) ? callBinding.getOutput() : ((OracleCallableStatement) stmt).getOracleObject(index);
            return massageValues(stmt, index, datatype, value);
       } catch (Exception e) {
           // if exception value retrieved via stmt.getObject(index);
            return massageValues(stmt, index);
       }
	}
	
	private static Object massageValues(final CallableStatement stmt, int index) throws SQLException {
		Object value = stmt.getObject(index);
		return massageValues(stmt, index, value);
	}

	/**
	 * Wraps the value in the DataType's DataValue when possible. A failure there is swallowed and
	 * the raw value goes on to the LOB and timestamp conversion instead.
	 */
	private static Object massageValues(final CallableStatement stmt, int column, DataType datatype, Object value) throws SQLException {
		try {
            if (datatype != null) {
                return datatype.getDataValue(value);
            }
        } catch (Exception e) {}

		return massageValues(stmt, column, value);
	}
	
	private static Object massageValues(final CallableStatement stmt, int column, Object value) throws SQLException {
		// convert LOB, timestamp and BFILE values into readable Java values
		if (Blob.class.isInstance(value)) {
			value = new BlobInputStream((Blob) value);
		} else if (Clob.class.isInstance(value)) {
			value = new ClobReader((Clob) value);
		} else if (TIMESTAMP.class.isInstance(value)) {
            // Oracle timestamp objects are read again from the statement as java.sql.Timestamp, so
            // the converted value comes from the column, not from the object.
            value = stmt.getTimestamp(column);
        } else if (TIMESTAMPTZ.class.isInstance(value)) {
            value = stmt.getTimestamp(column);
        } else if (TIMESTAMPLTZ.class.isInstance(value)) {
            value = stmt.getTimestamp(column);
        } else if (OracleBfile.class.isInstance(value)) {
        	value = new OracleBfileInputStream((OracleBfile) value);
        }
		return value;
	}
	
	

	public BindableCallImpl(final Log log, final PreparedStatement preparedStatement, final Statement stmt, final Maps maps) {

        super(preparedStatement, stmt);

        this.log = log;
        this.maps = maps;
    }

    /**
     * Adds the current set of binds as one batch entry and switches execute() to executeBatch. If
     * generated columns are declared it throws instead, and the batch flag stays unchanged.
     */
    public BindableCall batch() throws SQLException {

        if (NullOrEmpty.nullOrEmpty(stmt.generatedColumns())) {

            preparedStatement().addBatch();

            batch = true;

        } else {

            throw new SQLException("not permitted with auto generated columns");
        }

        return this;
    }

    public BindableCallResults execute() throws SQLException {
    	super.beforeExecute();

        // A single-slot array, so a non-batch update of 3 rows reports [3], the same shape that
        // executeBatch returns.
        int[] rowsAffectedCount = new int[] {0};
        ImmutableMap.Builder<String, Object> params = maps.builder();
        try {
            if (batch) {

                rowsAffectedCount = preparedStatement().executeBatch();

            } else {

                rowsAffectedCount[0] = preparedStatement().executeUpdate();
            }

            // Out parameters are read only after execution has completed, and generated keys are
            // added after them.
            bindOutboundParameters(params);

            bindGeneratedColumns(params);
        } catch (SQLException e) {
			log.fine("Error occurred during execution of: " + stmt
					+ "with values: " + boundValues);
			log.fine(e);
			throw e;
		}

        ImmutableMap<String, Object> results = params.build();
        return new BindableCallResultsImpl(this, rowsAffectedCount, results);
    }

    public Statement statement() {

        return stmt;
    }

	/**
	 * Non-IN modes record the name-to-index mapping, the DataType and the strategy before binding,
	 * so OutboundParameters can read the result later through callBinding.getOutput(). The
	 * statement must be a CallableStatement here.
	 */
	@Override
    protected void bind(BindContext bindContext, int index, Statement.Parameter param, Object value) throws SQLException {
		BindingMode bindMode = param.access().asBindingMode();
		Object inputValue = value;
		if (bindMode.getEffectiveMode() == BindingMode.IN) {
			super.bind(bindContext, index, param, value);
		} else {
			try {
				outbounds.add(param.name(), index);
				final DataType datatype = param.datatype();
				if (inputValue == null && datatype != null) {
					// set a bind value object
					inputValue = datatype.getDataValue(null);
				}
				final String bindToken = ":" + index;
				final DataBinding dataBinding = JDBCDataTypeFactory.getInstance().getDataParameter(bindToken, datatype,	bindMode);
				bindContext.setStatement(preparedStatement());
				BindingStrategy callBinding = datatype.getBind(bindContext, dataBinding);
				callBinding.setByPositionBindToken(bindToken);
				boundValues.put(index, inputValue);
				outbounds.add(index, datatype);
				outbounds.add(index, callBinding);
				callBinding.bind(call(), (oracle.dbtools.raptor.datatypes.DataValue) inputValue);
			} catch (SQLException e) {
				log.info("Error occurred while binding parameter at index: "
						+ index + " for statment: " + stmt + "with value: "
						+ inputValue);
				log.info(e);
				throw e;
			}
		}
    }

    /**
     * Direct binding path: inbound values are bound by the base class first. Outbound parameters
     * then store null type and strategy entries, so their values are later read with getObject,
     * and they are registered with a SQL type taken from the declared type or the input value.
     */
    protected void bind(final int index, final Statement.Parameter param, final Object value) throws SQLException {

    	super.bind(index, param, value);
    	
        if (param.outbound()) {
        	outbounds.add(param.name(), index);
        	// if direct bind old strategy
        	outbounds.add(index, (DataType) null);
        	outbounds.add(index, (BindingStrategy) null);
            call().registerOutParameter(index, sqlType(param.type(), value));
        }
    }

    /**
     * Reads only the first row of generated keys and pairs the i-th declared name with column i+1,
     * so the result set needs at least as many columns as there are names.
     */
    private void bindGeneratedColumns(final ImmutableMap.Builder<String, Object> params) throws SQLException {

        Iterable<String> generatedColumns = stmt.generatedColumns();
        int size = Iterables.size(generatedColumns);
        if (size > 0) {
            try (ResultSet rs = preparedStatement().getGeneratedKeys()) {
                Iterator<String> iter = generatedColumns.iterator();
                if (null != rs) {
                    if (rs.next()) {
                        for (int i = 0; i < size; i++) {
                            String key = iter.next();
                            Object value = rs.getObject(i + 1);
                            params.add(key, value);
                        }
                    }
                }
            }
        }
    }

    private void bindOutboundParameters(final ImmutableMap.Builder<String, Object> params) throws SQLException {

        // Each outbound parameter contributes one entry, which may be null when every one of its
        // indexes reads null.
        for (final Statement.Parameter p : stmt.outbound()) {
            final Object value = outbounds.value(call(), p.name());
            params.add(p.name(), value);
        }
    }

    private CallableStatement call() {

    	PreparedStatement stmt = preparedStatement();
    	return (CallableStatement)stmt;
    }

    private boolean batch = false;
    private final Log log;
    private final Maps maps;
    private final OutboundParameters outbounds = new OutboundParameters();

    /**
     * Per-execution bookkeeping for out parameters: three maps keyed by parameter name or bind
     * index, filled during binding and read after execution.
     */
    class OutboundParameters {
    	
        void add(final int index, BindingStrategy dataBinding) {
        	dataBindings.put(index, dataBinding);
        }

        void add(final int index, DataType dataTypes) {
            this.dataTypes.put(index, dataTypes);
        }
        
        /**
         * One name can appear at several indexes; indexes are appended in bind order.
         */
        void add(final String name, final int index) {

            List<Integer> indexes = this.indexes.get(name);

            if (null == indexes) {

                indexes = new ArrayList<Integer>();
            }

            indexes.add(Integer.valueOf(index));
            this.indexes.put(name, indexes);
        }
        
        /**
         * The last non-null candidate wins. For a name bound at indexes [2, 5], where 2 reads "A"
         * and 5 reads null, the result is "A"; if both are non-null, the value from index 5 is
         * returned. Unknown names give null.
         */
        Object value(final CallableStatement stmt, final String name) throws SQLException {

            Object value = null;

            List<Integer> indexes = this.indexes.get(name);

            if (null != indexes) {

                for (int index : indexes) {

                	DataType datatype = dataTypes.get(index);
                    // directly bound parameters have no datatype and are read via getObject(index)
                	Object candidate = (datatype != null)?massageValues(dataBindings.get(Integer.valueOf(index)) ,stmt, index, datatype):massageValues(stmt, index);

                    if (null != candidate) {

                        value = candidate;
                    }
                }
            }

            return value;
        }

        private final Map<Integer, BindingStrategy> dataBindings = new HashMap<Integer, BindingStrategy>();
        private final Map<Integer, DataType> dataTypes = new HashMap<Integer, DataType>();
        private final Map<String, List<Integer>> indexes = new HashMap<String, List<Integer>>();
    }
}
