package oracle.dbtools.common.stmt;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import oracle.dbtools.common.immutables.ImmutableMap;
import oracle.dbtools.common.immutables.Immutables;
import oracle.dbtools.raptor.datatypes.BindContext;
import oracle.dbtools.raptor.datatypes.DataType;

/**
 * Binds named parameters by position. A parameter's index is its 1-based place in
 * template.parameters(), which is parsed from the statement text.
 */
public abstract class StatementBinder implements Bindable {
	protected StatementBinder(Statement stmt) {
		this.stmt = stmt;
		this.template = new NamedBinds(stmt.text());
	}

	@Override
	public Bindable bind(Map<String, ?> params)
			throws SQLException {
		// Grows by one token per parameter, so the context sees every token up to the current one.
		// For the third parameter it gets [":1", ":2", ":3"].
		List<String> bindTokens = new ArrayList<String>();
		int bindIndex = 1;
		for (String parameterName : template.parameters()) {
			Statement.Parameter p = stmt.parameter(parameterName);
			String bindToken = ":" + bindIndex;
			bindTokens.add(bindToken);
			// Outbound parameters are always bound, with null if absent from params. Inbound-only
			// ones are bound only when the key is present, even if its value is null. Absent ones
			// are left for beforeExecute.
			if (p.outbound() || (p.inbound() && params.containsKey(p.name()))) {
				Object value = params.get(p.name());
				DataType dt = p.datatype();
				if (dt == null) {
					bind(bindIndex, p, value);
				} else {
					bindContext().setBindTokens(bindTokens);
					bind(bindContext(), bindIndex, p, value);
				}
			}
			// Advances even for skipped parameters, so indexes stay aligned with positions in the
			// text.
			++bindIndex;
		}
		// Records every supplied key so that beforeExecute can tell which inbound parameters are
		// still unbound.
		bound.add(params);
		return this;
	}

	protected abstract BindContext bindContext();

	@Override
	public String toString() {
		return "[" + stmt.toString() + "," + bound + "]";
	}

	protected Object get(String parameterName) {
		return bound.get(parameterName);
	}

	/**
	 * Binds {@code value} to parameter {@code p} at position {@code index}.
	 * @param index of the parameter to bind
	 * @param p the parameter to bind
	 * @param value the parameter's value
	 * @throws SQLException
	 */
	protected abstract void bind(int index, Statement.Parameter p, Object value)
			throws SQLException;

	/**
	 * Binds {@code value} to parameter {@code p} at position {@code index}, using the given binding context.
	 * @param context the binding context.
	 * @param index of the parameter to bind
	 * @param p the parameter to bind
	 * @param value the parameter's value
	 * @throws SQLException
	 */
	protected abstract void bind(BindContext context, int index, Statement.Parameter p, Object value)
			throws SQLException;

	/**
	 * Called before statement's execution.  The default implementation binds null
	 * for any parameter that is {@link Statement.Parameter#inbound() inbound} but has not
	 * yet been bound.
	 */
	protected void beforeExecute()
			throws SQLException {
		List<String> bindTokens = new ArrayList<String>();
		// Snapshot of all maps passed to bind. A key counts as bound even when its value was null.
		Map<String, Object> bound = this.bound.build();
		int bindIndex = 1;
		for (String parameterName : template.parameters()) {
			Statement.Parameter p = stmt.parameter(parameterName);
			String bindToken = ":" + bindIndex;
			bindTokens.add(bindToken);
			// Outbound parameters were already bound in bind(), so only unsupplied inbound ones
			// get null here.
			if (p.inbound() && !bound.containsKey(p.name())) {
				DataType dt = p.datatype();
				if (dt == null) {
					bind(bindIndex, p, null);
				} else {
					// Token list is rebuilt the same way as in bind(), so the context sees the
					// same tokens for the same index.
					bindContext().setBindTokens(bindTokens);
					bind(bindContext(), bindIndex, p, null);
				}
			}
			++bindIndex;
		}
	}

	private final ImmutableMap.Builder<String, Object> bound = Immutables.maps().builder();
	protected final Statement stmt;
	protected final NamedBinds template;
}
