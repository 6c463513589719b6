package oracle.analysis.relational;

import oracle.analysis.jdbc.JDBCAnalyzer;

/**
 * Writes the analytic view model of an analysed star schema: the JSON of the schema model that the
 * analyzer built.
 */
public class OavCreator extends OavQueryJsonCreator {

	public OavCreator(JDBCAnalyzer jdbcAnalyzer) {
		super(jdbcAnalyzer.getSchema());
	}
}
