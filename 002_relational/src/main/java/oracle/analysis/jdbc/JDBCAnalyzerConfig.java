package oracle.analysis.jdbc;

/**
 * Settings of a schema analysis.
 */
public class JDBCAnalyzerConfig {
	/**
	 * The share (0 to 1) of a column's values that must agree with a rule for it to hold: the
	 * distinct values of a key, the fact values found among a dimension's keys.
	 */
	private float accuracy = 1.0f;

	public float getAccuracy() {
		return accuracy;
	}

	public void setAccuracy(float accuracy) {
		this.accuracy = accuracy;
	}
}
