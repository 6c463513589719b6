package oracle.dbtools.common.jdbc;

import oracle.dbtools.common.txn.Transaction;

/**
 * JDBC specific transaction.
 * 
 */
public interface JDBCTransaction extends Transaction {
}
