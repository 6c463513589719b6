/*
 * Holds a shared fine-level timing point labelled for database object metadata.
 */
package oracle.dbtools.rest.resource.jdbc;

import oracle.dbtools.common.timing.TimingPoint;

/**
 * JDBC-based timing points.
 */
public interface JDBCTimingPoints {
	TimingPoint OBJECT_METADATA = new TimingPoint(TimingPoint.FINE_TIMING, "Database Object Metadata");
}
