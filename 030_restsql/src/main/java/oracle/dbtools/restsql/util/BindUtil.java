/*
 * Static helpers for binds: rewriting positional placeholders into named binds, and testing a
 * request for batch-mode binds.
 */
package oracle.dbtools.restsql.util;

import java.util.Iterator;

import oracle.dbtools.common.stmt.LiteralTextFilter;
import oracle.dbtools.rest.script.model.SQLRequest;
import oracle.dbtools.rest.script.model.bind.SQLBind;

public class BindUtil {
	
	// Replaces each positional '?' outside literals with a numbered named bind (:adhocbind1, :adhocbind2, ...)
	public static String changeBindByIndexToBindByName(String sql) {
		int index = 1;
    	Iterator<LiteralTextFilter.TextToken> filter = new LiteralTextFilter(sql, true);
        StringBuilder sb = new StringBuilder();
        while (filter.hasNext()) {
            LiteralTextFilter.TextToken token = filter.next();
            // Only TEXT tokens are rewritten; other tokens are copied untouched, so a '?' inside
            // them survives.
            if (((LiteralTextFilter.TextToken) (token)).type() == LiteralTextFilter.TokenType.TEXT) {
              String tokenText = ((LiteralTextFilter.TextToken) (token)).text().toString();
              // Each pass replaces the first '?', and the counter continues across tokens, so "a=?
              // and b='?' and c=?" becomes "a=:adhocbind1 and b='?' and c=:adhocbind2".
              while(tokenText.indexOf("?") != -1) {
            	  tokenText = tokenText.replaceFirst("\\?", ":adhocbind" + index);
            	  index++;
              }
              sb.append(tokenText);
            } else {
              sb.append(((LiteralTextFilter.TextToken) (token)).text());
            }
          }
        return sb.toString();
	}
	
	public static boolean hasBatchBinds(SQLRequest sqlRequest) {
		// A null request or a null bind list counts as no batch binds; otherwise the result is
		// true when at least one BATCH bind exists.
		if (sqlRequest == null || sqlRequest.getBinds() == null) {
			return false;
		} else {
	    	if (sqlRequest.getBinds(SQLBind.BindProcess.BATCH).isEmpty()) {
	    		return false;
	    	} else {
	    		return true;
	    	}
		}
	}
	
}
