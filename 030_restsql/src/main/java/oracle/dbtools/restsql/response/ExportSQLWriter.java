/*
 * Exports each query result of a SQL script by handing its result set to a supplied formatter, and
 * ignores every other script event. endSQLCmd is the only hook that acts: it binds the result set,
 * row limit and script context to the shared formatter and calls print. A static initializer
 * installs an NLS supplier when the class is initialized. With that supplier, Oracle connections
 * report generic date and timestamp formats wherever preferred ones are requested.
 */
package oracle.dbtools.restsql.response;

import com.google.common.io.ByteStreams;

import java.io.IOException;
import java.io.OutputStream;
import java.sql.Connection;

import javax.servlet.http.HttpServletRequest;

import oracle.dbtools.raptor.format.IResultFormatter;
import oracle.dbtools.raptor.format.JSONFormatter;
import oracle.dbtools.raptor.format.ResultSetFormatterWrapper;
import oracle.dbtools.raptor.newscriptrunner.ScriptRunnerContext;
import oracle.dbtools.raptor.nls.DefaultNLSProvider;
import oracle.dbtools.raptor.nls.FormatType;
import oracle.dbtools.raptor.nls.INLSSupplier;
import oracle.dbtools.raptor.nls.NLSProvider;
import oracle.dbtools.raptor.nls.OracleNLSProvider;
import oracle.dbtools.rest.script.SQLDependencies;
import oracle.dbtools.rest.script.model.SQLCmd;
import oracle.dbtools.rest.script.model.SQLProcess;
import oracle.dbtools.rest.script.model.SQLRequest;
import oracle.dbtools.rest.script.model.SQLResult;
import oracle.dbtools.rest.script.model.Script;
import oracle.dbtools.restsql.runner.SQLExecutor;
import oracle.jdbc.OracleConnection;

public class ExportSQLWriter implements SQLResponseWriter {

	/**
	 * One formatter is reused for every command, and endSQLCmd replaces its data provider and
	 * context each time, so calls on one writer should not run in parallel.
	 */
	private final IResultFormatter formatter;
	private final SQLDependencies sqlDeps;
	
	public ExportSQLWriter(IResultFormatter formatter, SQLDependencies sqlDeps) {
		this.formatter = formatter;
		this.sqlDeps = sqlDeps;	
	}
	
	
	@Override
	public void endSQLCmd(SQLCmd sqlCmd, SQLResult result, SQLRequest sqlRequest, ScriptRunnerContext scriptContext,
			HttpServletRequest httpRequest, SQLExecutor.ExecutionType executionType) throws IOException {
		// A command whose result carries no result set is skipped and produces no output.
		// Otherwise NOLIMIT becomes 0, and any other limit, say 50, is passed to the wrapper as
		// 50.
		if (result.getResultSet() != null) {
			// a limit of 0 means all rows
			formatter.setDataProvider(new ResultSetFormatterWrapper(result.getResultSet(), sqlRequest.getLimit() == SQLRequest.NOLIMIT ? 0 : sqlRequest.getLimit().intValue()));
			formatter.setScriptContext(scriptContext);
            if (formatter instanceof JSONFormatter) {
                ((JSONFormatter) formatter).setTopLevel(false);
            }
			// print returns the number of rows written, which is used only for the finest-level
			// log message.
			int numRowsExported = formatter.print();
			sqlDeps.log.finest(numRowsExported + " rows exported");
		}
	}


	@Override
	public OutputStream getOut() throws IOException {
		// Anything written to the returned stream is discarded, so the only output this writer
		// produces is whatever formatter.print() emits in endSQLCmd.
		return ByteStreams.nullOutputStream();
	}

	/**
	 * This hook and the other script, process and command start and end hooks do nothing; only
	 * endSQLCmd produces export output.
	 */
	@Override
	public void startScript(Script script) throws IOException {
	}

	@Override
	public void endScript(Script script) throws IOException {

	}

	@Override
	public void startSQLProcess() throws IOException {
	}

	@Override
	public void endSQLProcess() throws IOException {
	}


	@Override
	public void startSQLCmd(SQLCmd sqlcmd, SQLRequest sqlRequest, SQLProcess sqlProcess, ScriptRunnerContext scriptContext, SQLExecutor.ExecutionType executionType)
			throws IOException {
		
	}

 
	
    private static final INLSSupplier DATE_GENERIC_NLS_SUPPLIER = new DateGenericNLSSupplier();

	static {
		// Runs once when the class is initialized, not per instance, so the supplier is in place
		// before any writer formats dates.
		NLSProvider.setNLSSupplier(DATE_GENERIC_NLS_SUPPLIER);
	}

	private static class DateGenericNLSSupplier implements INLSSupplier {

		/**
		 * An Oracle connection gets the provider that swaps preferred date formats for generic
		 * ones, and any other connection gets a plain DefaultNLSProvider.
		 */
		public DefaultNLSProvider getNLSProvider(Connection conn) {
			DefaultNLSProvider prov = null;
			Object o;
			if (conn instanceof OracleConnection) {
				o = new DateGenericOracleNLSProvider(conn);
			} else {
				o = new DefaultNLSProvider(conn);
			}
			return (DefaultNLSProvider) o;
		}

		/**
		 * A lookup by connection name yields null, so providers are created only through the
		 * Connection overload.
		 */
		public DefaultNLSProvider getNLSProvider(String connName) {
			DefaultNLSProvider prov = null;
			return prov;
		}
	}

	/** Answers the generic format wherever the preferred date and timestamp formats are asked for. */
	private static class DateGenericOracleNLSProvider extends OracleNLSProvider {

		public DateGenericOracleNLSProvider(Connection conn) {
			super(conn);
		}

		@Override
		public String getDateFormat(FormatType formatType) {
			// For example, getDateFormat(PREFERRED) returns what the parent gives for GENERIC,
			// while any other type passes through unchanged. The three timestamp methods below
			// follow the same mapping.
			if (formatType == FormatType.PREFERRED) {
				return super.getDateFormat(FormatType.GENERIC);
			} else {
				return super.getDateFormat(formatType);
			}
		}

		@Override
		public String getTimeStampFormat(FormatType formatType) {
			if (formatType == FormatType.PREFERRED) {
				return super.getTimeStampFormat(FormatType.GENERIC);
			} else {
				return super.getTimeStampFormat(formatType);
			}
		}

		@Override
		public String getTimeStampWithLocalTimeZoneFormat(FormatType formatType) {
			if (formatType == FormatType.PREFERRED) {
				return super.getTimeStampWithLocalTimeZoneFormat(FormatType.GENERIC);
			} else {
				return super.getTimeStampWithLocalTimeZoneFormat(formatType);
			}
		}

		@Override
		public String getTimeStampWithTimeZoneFormat(FormatType formatType) {
			if (formatType == FormatType.PREFERRED) {
				return super.getTimeStampWithTimeZoneFormat(FormatType.GENERIC);
			} else {
				return super.getTimeStampWithTimeZoneFormat(formatType);
			}
		}
		
	}

	
}
