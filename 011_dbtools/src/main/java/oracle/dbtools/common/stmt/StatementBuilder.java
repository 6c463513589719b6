/*
 * Wraps a Statement.Builder obtained from a shared StatementsProvider and forwards each building
 * call to it, mostly returning itself so chains stay on the wrapper. The static factories choose
 * the statement type, call or query, and query(text, params) builds a finished statement in one
 * step, declaring each listed name as a String input parameter.
 */
package oracle.dbtools.common.stmt;

import oracle.dbtools.common.logging.LegacyLoggingAdaptor;
import oracle.dbtools.common.util.Log;
import oracle.dbtools.raptor.datatypes.DataType;

@Deprecated
public class StatementBuilder
		implements Statement.Builder {

	@Override
	public Statement.Builder append(char c) {
		delegate.append(c);
		return this;
	}

	@Override
	public StatementBuilder append(CharSequence text) {
		delegate.append(text);
		return this;
	}

	@Override
	public Statement.Builder append(CharSequence csq, int start, int end) {
		delegate.append(csq, start, end);
		return this;
	}

	@Override
	public Statement build() {
		return delegate.build();
	}

	@Override
	public Statement.Builder content(CharSequence text) {
		delegate.content(text);
		return this;
	}

	/**
	 * Returns the delegate rather than this wrapper, so any further chained calls go straight to
	 * the delegate.
	 */
	@Override
	public Statement.Builder generatedColumns(Iterable<String> columns) {
		return delegate.generatedColumns(columns);
	}

	@Override
	public StatementBuilder generatedColumns(String... columns) {
		delegate.generatedColumns(columns);
		return this;
	}

	@Override
	public StatementBuilder parameter(String name) {
		// A bare name becomes a String parameter with IN access, by way of the overloads below.
		return parameter(name, String.class);
	}

	@Override
	public StatementBuilder parameter(String name, Class<?> type) {
		return parameter(name, type, ParameterAccess.IN);
	}

	@Override
	public StatementBuilder parameter(String name, Class<?> logicaltype, Class<?> physicaltype) {
		return parameter(name, logicaltype, physicaltype, ParameterAccess.IN);
	}

	@Override
	public StatementBuilder parameter(String name, DataType datatype) {
		return parameter(name, datatype, ParameterAccess.IN);
	}

	@Override
	public StatementBuilder parameter(String name, Class<?> type, ParameterAccess access) {
		delegate.parameter(name, type, access);
		return this;
	}

	@Override
	public StatementBuilder parameter(String name, Class<?> logicaltype, Class<?> physicaltype,
			ParameterAccess access) {
		delegate.parameter(name, logicaltype, physicaltype, access);
		return this;
	}

	@Override
	public StatementBuilder parameter(String name, DataType datatype, ParameterAccess access) {
		delegate.parameter(name, datatype, access);
		return this;
	}

	@Override
	public StatementBuilder parameter(String name, Statement.Parameter parameter) {
		delegate.parameter(name, parameter);
		return this;
	}

	@Override
	public Statement.Builder parameters(Iterable<? extends Statement.Parameter> parameters) {
		// Like generatedColumns(Iterable), this hands back the delegate itself, not the wrapper.
		return delegate.parameters(parameters);
	}

	@Override
	public Statement.Builder prepend(CharSequence text) {
		delegate.prepend(text);
		return this;
	}

	@Override
	public String toString() {
		return delegate.toString();
	}

	@Override
	public Statement.Type type() {
		return delegate.type();
	}

	private StatementBuilder(Statement.Builder delegate) {
		// Rejects a null delegate up front, since every method dereferences it.
		if (delegate == null) {
			throw new NullPointerException();
		}
		this.delegate = delegate;
	}

	public static StatementBuilder call() {
		return new StatementBuilder(PROVIDER.call());
	}

	public static StatementBuilder query() {
		return new StatementBuilder(PROVIDER.query());
	}

	/**
	 * For example query("select * from t where id = :id", "id") appends the text and declares id
	 * as an IN String parameter before building.
	 */
	public static Statement query(String text, String... params) {
		StatementBuilder b = query().append(text);
		for (String param : params) {
			b.parameter(param);
		}
		return b.build();
	}

	private final Statement.Builder delegate;

	/**
	 * One provider, logging through an adaptor over this class's legacy logger, serves all
	 * instances.
	 */
	private static final Statements PROVIDER = new StatementsProvider(new LegacyLoggingAdaptor(Log.get(StatementBuilder.class)));
}
