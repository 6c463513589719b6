/*
 * Creates statement builders of type CALL, QUERY or JDBC, each sharing the provider's log, and
 * reopens existing statements through their own modify(). One shared instance logs through
 * GlobalLog, while the injectable constructor lets a container supply another log.
 */
package oracle.dbtools.common.stmt;

import javax.inject.Inject;

import oracle.dbtools.common.logging.GlobalLog;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.logging.Log;

/** Default {@link Statements} implementation. */
@Provides
public class StatementsProvider
		implements Statements {

	@Override
	public Statement.Builder builder(Statement existing) {
		return existing.modify();
	}

	@Override
	public Statement.Builder call() {
		return StatementImpl.builder(log, Statement.Type.CALL);
	}

	@Override
	public Statement.Builder jdbc() {
		return StatementImpl.builder(log, Statement.Type.JDBC);
	}

	@Override
	public Statement.Builder query() {
		return StatementImpl.builder(log, Statement.Type.QUERY);
	}

	public static Statements getInstance() {
		return INSTANCE;
	}
	
	@Inject
	public StatementsProvider(Log log) {
		this.log = log;
	}
	
	private final Log log;

	/**
	 * Returned by getInstance, which Statements.getInstance calls.
	 */
	private static final Statements INSTANCE = new StatementsProvider(GlobalLog.getInstance());
}
