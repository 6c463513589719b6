package oracle.dbtools.rt.jdbc;

import java.math.BigDecimal;

import oracle.dbtools.common.stmt.PhysicalType;

/**
 * The type of the row version number column of the stored entities: a number, bound as
 * {@link BigDecimal}.
 */
@PhysicalType(BigDecimal.class)
public final class JDBCVersionNumber {

	/**
	 * No instances are made. The class is only a type marker whose annotation names the Java type
	 * to bind.
	 */
	private JDBCVersionNumber() {
	}
}
