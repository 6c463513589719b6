/*
 * Provides quote-aware scanning of SQL text: finding a substring outside quotes, walking left or
 * right from a position to the nearest delimiter, matching parentheses, and splitting dotted
 * schema.table.column names. Every scanner tracks single- and double-quote state, so delimiters
 * inside literals or quoted identifiers are ignored. Name parts are uppercased unless they contain
 * a double quote, and oracleEqual compares names under the same quoted or unquoted rule.
 */
package oracle.schema.analysis.queryanalysis;

public class MiscUtil {

	/**
	 * These are the operand boundaries for traverseL and traverseR; tokenDelimiter adds operators
	 * and the comma for traverseTokenR.
	 */
	private static final String delimiter =    " ();";
	public static final String tokenDelimiter =" ();=+-/*><|,";
	
	/**
	 * A field with no dot is returned unchanged. One dot is read as table.column and two dots as
	 * schema.table.column. The column part is returned only when the prefixes match, otherwise
	 * null; for example, emp.id with table EMP gives ID.
	 */
	public static String getColumnIfMatchedSchemaAndTable(String field, String schema, String table) {
		StringBuilder sb = new StringBuilder(field);
		
		String cf=null;
		
		int dot1=indexOf(0,sb, ".");
		if (dot1 <0)
			return field;
		int dot2=indexOf(dot1+1,sb, ".");
		
		if (dot2<0){
			String tf = getFirstNameFromField(field);
			
			if (oracleEqual(table,tf))
				cf=getSecondNameFromField(field);
		}else{
			String sf = getFirstNameFromField(field);
			String tf = getSecondNameFromField(field);
			
			if (oracleEqual(table, tf) && oracleEqual(schema, sf))
				cf=getThirdNameFromField(field);
		}
		return cf;
	}
	
	/**
	 * Two quoted names must match exactly. When only one is quoted, its inner text is compared
	 * ignoring case, and two unquoted names are also compared ignoring case; for example, "Emp" in
	 * quotes equals EMP.
	 */
	public static boolean oracleEqual(String name1, String name2) {
		boolean quoted1 = name1.startsWith("\"") && name1.endsWith("\"");
		boolean quoted2 = name2.startsWith("\"") && name2.endsWith("\"");
		if (quoted1 && quoted2)
			return name1.equals(name2);
		if (quoted1 && !quoted2)
			return name1.substring(1, name1.length()-1).equalsIgnoreCase(name2);
		if (!quoted1 && quoted2)
			return name2.substring(1, name2.length()-1).equalsIgnoreCase(name1);

		return name1.equalsIgnoreCase(name2);
	}

	public static String getFirstNameFromField(String f) {
		int end = indexOf(0, f, ".");
		if(end == -1)
			end = f.length();
		String s= f.substring(0, end).toString().trim();
		if (!s.contains("\""))
			s = s.toUpperCase();
		return s;
	}

	/**
	 * When there is no dot, both searches fail and the whole field is returned.
	 */
	public static String getSecondNameFromField(String f) {
		int start = indexOf(0, f, ".");
		int end   = indexOf(start+1, f, ".");
		if(end == -1)
			end = f.length();
		String s = f.substring(start+1, end).toString().trim();
		if (!s.contains("\""))
			s = s.toUpperCase();
		return s;
	}

	/**
	 * Returns an empty string unless there are two dots outside quotes.
	 */
	public static String getThirdNameFromField(String f) {
		int start = indexOf(0, f, ".");
		int end   = indexOf(start+1, f, ".");
		if(end == -1)
			return "";
		
		String s = f.substring(end+1, f.length()).toString().trim();
		if (!s.contains("\""))
			s = s.toUpperCase();
		return s;
	}

	/**
	 * Tests only the first character of sub outside quotes and then confirms the full substring at
	 * that spot. The quote state is updated after the test. For example, in "a.b".c the dot inside
	 * the quotes is skipped and 5 is returned.
	 */
	public static int indexOf(int start,String q, String sub) {
		boolean inDoubleQuote = false;
		boolean inSingleQuote = false;
		
		char s = sub.charAt(0);
		
		for (int i = start; i < q.length(); i++) {
			char c= q.charAt(i);
			
			if (!inDoubleQuote && !inSingleQuote && c== s){
				// if we found a substring
				if (q.indexOf(sub, i) ==i){
					return i;
				}
			}
			if (c=='\"' && !inSingleQuote) inDoubleQuote = !inDoubleQuote;
			if (c=='\'' && !inDoubleQuote) inSingleQuote = !inSingleQuote;
		}
		return -1;
	}

	public static int indexOf(int start,StringBuilder q, String sub) {
		boolean inDoubleQuote = false;
		boolean inSingleQuote = false;
		
		char s = sub.charAt(0);
		
		for (int i = start; i < q.length(); i++) {
			char c= q.charAt(i);
			
			if (!inDoubleQuote && !inSingleQuote && c== s){
				// if we found a substring
				if (q.indexOf(sub, i) ==i){
					return i;
				}
			}
			if (c=='\"' && !inSingleQuote) inDoubleQuote = !inDoubleQuote;
			if (c=='\'' && !inDoubleQuote) inSingleQuote = !inSingleQuote;
		}
		return -1;
	}

	/**
	 * Walks left from the operator at eq to the start of its left operand. It returns the nearest
	 * delimiter outside quotes that is not right next to eq, or 0 when it reaches the start. It
	 * returns -1 when eq follows <, > or !, since then eq is part of a two-character operator. For
	 * example, in "where a=1" with eq 7 it returns 5.
	 */
	public static int traverseL(int eq,StringBuilder q ) {
		int loc = eq;
		
		boolean inDoubleQuote = false;
		boolean inSingleQuote = false;
		
		// The loop stops before index 0, so a delimiter at the very start is never examined.
		while (--loc>0) {			
			char c=q.charAt(loc);			
			switch (c) {
			case '\"':
				if (!inSingleQuote)
					inDoubleQuote = !inDoubleQuote;
				break;
			case '\'':
				if (!inDoubleQuote)
					inSingleQuote = !inSingleQuote;
				break;
			case '<':
			case '>':
			case '!':
				if (loc+1 == eq) return -1; // part of >=, <=, <>, !=
				break;
			default:
				break;
			}
			if (!inDoubleQuote && !inSingleQuote) {
				String s=""+c;
				if (delimiter.contains(s)) {
					if (loc < eq -1)
						return loc;
				}	
			}
			
		}
		return loc;
	}

	/**
	 * Expects start at or before the opening parenthesis; parentheses inside quotes are skipped,
	 * and -1 means no closing match was found.
	 */
	public static int getMatchingPrentesis(int start, StringBuilder q) {
		boolean inDoubleQuote = false;
		boolean inSingleQuote = false;
		
		int nest=0;
		int end=-1;
		
		// Returns the first ')' that brings nesting back to zero, so in "(a)(b)"
		// with start 0 this gives 2.
		for (int i = start; i < q.length(); i++) {
			char c=q.charAt(i);
			
			switch (c) {
			case '\"':
				if (!inSingleQuote)
					inDoubleQuote = !inDoubleQuote;
				break;
			case '\'':
				if (!inDoubleQuote)
					inSingleQuote = !inSingleQuote;
				break;
			case '(':
				if (!inDoubleQuote && !inSingleQuote) nest++;
				break;
			case ')':
				if (!inDoubleQuote && !inSingleQuote) {
					--nest;
					if(nest==0) {
						return i;
					}
				}	
				break;
			default:
				break;
			}
		}
		return end;
	}

	/**
	 * Mirrors traverseL to the right. It returns the first delimiter outside quotes beyond eq+1,
	 * or q.length() when there is none. It returns -1 on a single quote outside double quotes, or
	 * when the character after eq is <, > or !.
	 */
	public static int traverseR(int eq,StringBuilder q ) {
		int loc = eq;
		boolean inDoubleQuote = false;
		boolean inSingleQuote = false;
		
		while (++loc<q.length()) {
			char c=q.charAt(loc);			
			switch (c) {
			
			case '\"':
				if (!inSingleQuote)
					inDoubleQuote = !inDoubleQuote;
				break;
				
			case '\'':
				if (!inDoubleQuote) {
					inSingleQuote = !inSingleQuote; // normally, this is not possible
					return -1;                     // as single quote should be matched within
				}	
				break;
			case '<':
			case '>':
			case '!':
				if (loc-1 == eq) return -1; // part of >=, <=, <>, !=
				break;
			}
			
			if (!inDoubleQuote && !inSingleQuote) {
				String s=""+c;
				if (delimiter.contains(s)) {
					if (loc > eq +1)
						return loc;
				}	
			}
		}
		return loc;
	}
	
	/**
	 * Returns the first tokenDelimiter character outside quotes after eq, or q.length() when there
	 * is none. Unlike traverseR, a delimiter directly after eq counts.
	 */
	public static int traverseTokenR(int eq,StringBuilder q ) {
		int loc = eq;
		boolean inDoubleQuote = false;
		boolean inSingleQuote = false;
		
		while (++loc<q.length()) {
			char c=q.charAt(loc);			
			switch (c) {
			
			case '\"':
				if (!inSingleQuote)
					inDoubleQuote = !inDoubleQuote;
				break;
				
			case '\'':
				if (!inDoubleQuote) {
					inSingleQuote = !inSingleQuote;
				}	
				break;	
			default:			
				if (!inDoubleQuote && !inSingleQuote) {
					String s=""+c;
					if (tokenDelimiter.contains(s)) {
						return loc;
					}	
				}
			}
		}
		return loc;
	}
	
	/**
	 * Keeps the text before the first delimiter, which drops a trailing alias; for example, "emp
	 * e" gives "emp". When traverseR returns -1, the whole trimmed name is kept.
	 */
	public static String removeAliasFromName(String name) {
		StringBuilder n = new StringBuilder(name.trim());
		int end = traverseR(-1,n);
		if (end == -1) end = n.length(); 
		return n.substring(0, end).trim();
	}
	
	/**
	 * Prints the parts of a quoted two-part name; the third part is empty because there is only
	 * one dot.
	 */
	public static void main(String...args) {
		String s1="schema.table.column";
		String s2="\"schema\".\"table\".\"column\"";
		String s3="schema.table";
		String s4="\"schema\".\"table\"";
		
		System.out.println("first ="+getFirstNameFromField(s4));
		System.out.println("second="+getSecondNameFromField(s4));
		System.out.println("third ="+getThirdNameFromField(s4));
	}

}
