package oracle.dbtools.rt.jdbc;

import java.math.BigDecimal;

import oracle.dbtools.common.stmt.PhysicalType;

/**
 * The type of the row version column and parameter of the stored entities (the number that each
 * update of a row changes): numbers, bound as {@link BigDecimal}.
 */
@PhysicalType(BigDecimal.class)
public final class JDBCVersionNumber {

	private JDBCVersionNumber() {
	}
}
