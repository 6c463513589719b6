package oracle.dbtools.rt.jdbc;

import java.math.BigDecimal;

import oracle.dbtools.common.stmt.PhysicalType;

/**
 * The type of the key columns and parameters of the stored entities (their ids and their
 * tenant's id): numbers, bound as {@link BigDecimal}.
 */
@PhysicalType(BigDecimal.class)
public final class JDBCKey {

	/**
	 * No instances are made. The class is only a type marker whose annotation names the Java type
	 * to bind.
	 */
	private JDBCKey() {
	}
}
