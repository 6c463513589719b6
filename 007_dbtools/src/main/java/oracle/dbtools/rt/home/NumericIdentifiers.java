/*
 * Normalises numeric identifiers to BigInteger, whether they come from a JDBC column, another
 * Number or text, by converting through PrimitiveTypes; string renders one as text and passes null
 * through.
 */
package oracle.dbtools.rt.home;

import java.math.BigInteger;
import java.sql.ResultSet;
import java.sql.SQLException;

import oracle.dbtools.common.util.PrimitiveTypes;

public abstract class NumericIdentifiers {

	public static final Class<BigInteger> NUMERIC_IDENTIFIER_TYPE = BigInteger.class;

	public static Number identifier(ResultSet rs, String columnName) throws SQLException {
		// Reads the column as BigDecimal before converting it to BigInteger.
		return identifier(rs.getBigDecimal(columnName));
	}
	
	public static Number identifier(Number value) {
		return (Number) PrimitiveTypes.valueOf(value, NUMERIC_IDENTIFIER_TYPE);
	}
	
	public static Number valueOf(String text) {
		return (Number) PrimitiveTypes.valueOf(text, NUMERIC_IDENTIFIER_TYPE);
	}
	
	public static String string(Number value) {
		if (value == null)
			return null;
		Number id = identifier(value);
		return id.toString();
	}
}
