/*
 * Wraps IOException and SQLException in an unchecked, translatable exception tagged with a Kind,
 * so callers can branch on a category rather than on database error codes. wrap(SQLException) maps
 * a few known codes to NO_DATA, UNAVAILABLE or LIMIT_EXCEEDED and defaults to SQL.
 * checkForDbLimitExceeded uses the same mapping to rethrow only limit errors and otherwise returns
 * normally.
 */
package oracle.dbtools.common.jdbc;

import java.io.IOException;
import java.sql.SQLException;

import oracle.dbtools.common.DbCommonMessages;
import oracle.dbtools.common.TranslatableExceptionBase;
import oracle.dbtools.common.TranslatableMessage;
import oracle.dbtools.common.errors.SQLExceptions;

public class JDBCException extends TranslatableExceptionBase {
	
	/**
	 * Exception kind.
	 */
	public enum Kind {IO, LIMIT_EXCEEDED, NO_DATA, SQL, UNAVAILABLE};

	private final Kind kind;
	
	private static final long serialVersionUID = 6570972521543273760L;
	
	private JDBCException(Kind kind, Throwable cause) {
		// The kind is the message argument, so the translated text names the category, as toString
		// does.
		super(new TranslatableMessage(DbCommonMessages.class,"JDBCException.0","JDBCException [kind={0}]",kind), cause);
		this.kind = kind;
	}
	
	/**
	 * Get the kind of JDBCException.
	 * @return Exception kind.
	 */
	public Kind kind() {
		return kind;
	}
	
	/*
	 * String representation.
	 */
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("JDBCException [kind=");
		builder.append(kind);
		builder.append("]");
		return builder.toString();
	}
	
	/**
	 * Check if limit was exceeded, else continue.
	 * @param e A database exception.
	 */
	public static void checkForDbLimitExceeded(SQLException e) {
		JDBCException wrapped = wrap(e);
		// Any other kind is discarded and control returns, leaving the caller to keep handling the
		// original SQLException.
		if (Kind.LIMIT_EXCEEDED == wrapped.kind()) {
			throw wrapped;
		}
	}
	
	/*
	 * Wrap IOException.
	 */
    public static JDBCException wrap(IOException e) {
    	return new JDBCException(Kind.IO, e);
    }
	
	/*
	 * Wrap SQLException.
	 */
    public static JDBCException wrap(SQLException e) {
    	// Codes are compared as plain integers; for example, 2395 falls in the inclusive range and
    	// becomes LIMIT_EXCEEDED, while any unlisted code stays SQL.
    	int errorCode = SQLExceptions.getErrorCode(e);
    	Kind kind = Kind.SQL;
    	if (errorCode == NO_DATA_FOUND) {
    		kind = Kind.NO_DATA;
    	} else if (errorCode == TABLE_OR_VIEW_DOES_NOT_EXIST) {
    		// A missing table or view is reported the same way as no rows found.
    		kind = Kind.NO_DATA;
    	} else if (errorCode == SESSION_IS_NOT_A_USER_SESSION) {
    		kind = Kind.UNAVAILABLE;
    	} else if (errorCode >= COMPOSITE_LIMIT_EXCEEDED && errorCode <= MAXIMUM_CONNECT_TIME_EXCEEDED) {
    		kind = Kind.LIMIT_EXCEEDED;  		
    	} 
    	return new JDBCException(kind, e);
    }
    private static final int COMPOSITE_LIMIT_EXCEEDED    = 2390;
    private static final int MAXIMUM_CONNECT_TIME_EXCEEDED = 2399;
    private static final int SESSION_IS_NOT_A_USER_SESSION = 29;
    private static final int NO_DATA_FOUND 				= 1403;
    private static final int TABLE_OR_VIEW_DOES_NOT_EXIST  = 942;

}
