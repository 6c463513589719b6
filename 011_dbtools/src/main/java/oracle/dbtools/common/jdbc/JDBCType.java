package oracle.dbtools.common.jdbc;

import java.io.InputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.sql.ResultSet;
import java.sql.RowId;
import java.sql.Timestamp;
import java.util.Map;

import oracle.dbtools.common.immutables.ImmutableMap;
import oracle.dbtools.common.immutables.Immutables;
import oracle.sql.INTERVALDS;
import oracle.sql.INTERVALYM;

/**
 * JDBC type mappings
 * 
 */
public enum JDBCType {
	
	BINARY_DOUBLE("BINARY_DOUBLE", BigDecimal.class),
	
	BINARY_FLOAT("BINARY_FLOAT", BigDecimal.class),
	
	BLOB("BLOB", InputStream.class),
	
	BOOLEAN("BOOLEAN", Boolean.class),
	
	CHAR("CHAR", String.class),
	
	CLOB("CLOB", Reader.class),
	
	DATE("DATE", Timestamp.class),
	
	DECIMAL("DECIMAL", BigDecimal.class),
	
	DOUBLE("DOUBLE", BigDecimal.class),
	
	FLOAT("FLOAT", BigDecimal.class),
	
	INTEGER("INTEGER", BigInteger.class),
	
	LONGNVARCHAR("LONG NVARCHAR", String.class),
	
	LONGVARCHAR("LONG VARCHAR", String.class),
	
	NCHAR("NCHAR", String.class),
	
	NCLOB("NCLOB", Reader.class),
	
	NUMBER("NUMBER", BigDecimal.class),
	
	NUMERIC("NUMERIC", BigDecimal.class),
	
	NVARCHAR("NVARCHAR", String.class),
	
	NVARCHAR2("NVARCHAR2", String.class),
	
	/**
	 * Handle this as a result set (i.e., a nested cursor) NOT as a reference.
	 */
	REF("REF CURSOR", ResultSet.class),
	
	ROWID("ROWID", RowId.class),
	
	TIME("TIME", Timestamp.class),
	
	TIMESTAMP("TIMESTAMP", Timestamp.class),
	
	TIMESTAMPLTZ("TIMESTAMP WITH LOCAL TIME ZONE", Timestamp.class),
	
	TIMESTAMPTZ("TIMESTAMP WITH TIME ZONE", Timestamp.class),
	
	VARCHAR("VARCHAR", String.class),
	
	VARCHAR2("VARCHAR2", String.class),
	
	INTERVALDS("INTERVAL DAY TO SECOND", INTERVALDS.class),
	
	INTERVALYM("INTERVAL YEAR TO MONTH", INTERVALYM.class);
	
	/**
	 * Name of the SQL/JDBC type.
	 */
	private final String databaseType;
	
	/**
	 * The corresponding Java type.
	 */
	private final Class<?> javaType;
	
	static {
		final ImmutableMap.Builder<String, Class<?>> typeMappings = Immutables.maps().builder();
		// Keys are the database type names, so two constants sharing a name would collide in the
		// builder.
		for (final JDBCType type : values()) {
			typeMappings.add(type.databaseType, type.javaType);
		}
		ZZ_TYPE_MAPPINGS = typeMappings.build();
	}
	
	/**
	 * @param databaseType
	 *            name of the SQL/JDBC type
	 * @param javaType
	 *            the corresponding Java type
	 */
	private JDBCType(final String databaseType, final Class<?> javaType) {
		this.databaseType = databaseType;
		this.javaType = javaType;
	}
	
	/**
	 * @param databaseType
	 *            Type name from JDBC/SQL; parenthesized parts are removed and whitespace is normalized before lookup.
	 * 
	 * @return corresponding java user-mapped type for the expected result column, or {@code}null{@code} if there is none.
	 * 
	 */
	public static Class<?> javaType(String databaseType) {
		// Parenthesised parts become spaces and runs of whitespace collapse, so "timestamp(6) with
		// time zone" becomes "TIMESTAMP WITH TIME ZONE" after upper-casing. A null argument throws
		// NullPointerException.
		databaseType = databaseType.replaceAll("[(][^(]*[)]", " ").replaceAll("\\s+", " ").trim();
		return ZZ_TYPE_MAPPINGS.get(databaseType.toUpperCase());
	}
	
	/**
	 * Mapping from default SQL type name to corresponding Java user-mapped type.
	 */
	private static final Map<String, Class<?>> ZZ_TYPE_MAPPINGS;
}
