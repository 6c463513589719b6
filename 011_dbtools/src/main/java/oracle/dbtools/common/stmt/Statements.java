package oracle.dbtools.common.stmt;

/** Statement utilities. */
public interface Statements {


	Statement.Builder call();

	Statement.Builder query();

	Statement.Builder jdbc();

	/** Provides an editable builder for {@code existing} */
	public Statement.Builder builder(Statement existing);

	/**
	 * Shared default instance from StatementsProvider.
	 */
	static Statements getInstance() {
		return StatementsProvider.getInstance();
	}
}
