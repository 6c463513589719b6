/*
 * Wraps one piece of where-clause filter text and classifies it, recording the result as a bit set
 * of TokenType flags in tokenType. classifyToken is the entry point: it keeps any token that
 * already carries a MASK_VALID_TOKEN flag and rejects blacklisted words. Otherwise it tries the
 * numeric, concatenation, operator, logical, column-name and whitelist checks in turn, stopping at
 * the first match. Each check ORs its own flags into tokenType as a side effect, so flags add up
 * rather than replace each other.
 */
package oracle.dataingest.parser.model;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class Token {


	 
	
	public Token () {
	  this("");
	}
	
	/**
	 * GENERIC_TOKEN is outside MASK_VALID_TOKEN, so a token built this way goes through every
	 * check in classifyToken.
	 */
	public Token (String initialValue) {
		this(initialValue,TokenType.GENERIC_TOKEN);		
	}
	
	/**
	 * tokenLen is taken from the value here, and the operator and numeric checks read it. setValue
	 * does not refresh it, so a caller that replaces the value must also call setTokenLen. A null
	 * value fails at length().
	 */
	public Token (String initialValue, int initialTokenType) {
		value = initialValue;
		tokenLen = value.length();
		tokenType = initialTokenType;
		this.valid = true;
	}
	
	
	
	public int classifyToken (List<String>  doubleQuotedColumnNames) throws InvalidTokenException {
		// Is the token already classified.  If so, it is preserved.
		
		if ((tokenType & TokenType.MASK_VALID_TOKEN) > 0) {
			// This is a pass-through: a type preset by the caller, such as SINGLE_QUOTED_TOKEN,
			// skips even the blacklist check. MASK_VALID_TOKEN is a long, so the AND is done in
			// long arithmetic.
			return tokenType;
		}
		else if (isOnBlackList()) {
			throw new InvalidTokenException(1,
			String.format(invalidTokenErrorMessage, this.value), 
			this);		
		} 
		else if (!isNumeric() && ! isConcatenationOperator() &&
				 !isBasicOperatorOrComma() && ! isLogicalOperator() &&
				 !isColumnName(doubleQuotedColumnNames) && !isOnWhiteList() && 
				 ((tokenType & TokenType.MASK_VALID_TOKEN) == 0)) {
			// The negated checks short-circuit, so only the first matching check adds its flags,
			// and their order decides the classification. For example, "-" fails isNumeric and is
			// then caught as an operator. The final mask test keeps a token whose checks set a
			// valid flag without returning true.
			throw new InvalidTokenException(2,
			String.format(invalidTokenErrorMessage, this.value), 
			this);			
		}
	
		return tokenType;
	}
	
	public int getNumberOfWhiteListCompares() {
		return numberOfWhiteListCompares;
	}
	
	public int getTokenLen () {
		return tokenLen;
	}
	
	public int getTokenType () {
		return tokenType;
	}
	
	public String getValue () {
		return value;
	}

	public boolean isOnWhiteList () {
		String tokenStr = this.value.toUpperCase();
		
		// Arrays.asList is a view over SQLKeyword.SQL_KEYWORDS, so this sort reorders that shared
		// array in place before the copy is taken, and it runs again on every call.
		List<String> sortedSQLKeywordList = Arrays.asList(SQLKeyword.SQL_KEYWORDS);
		Collections.sort(sortedSQLKeywordList);
		
		String sqlWhiteListKeywords[] = sortedSQLKeywordList.stream().toArray(String[]::new);
		
		// Perform binary search over the sorted keywords
		double currentIndex = Math.floor((sqlWhiteListKeywords.length)/2);
		double firstIndex = 0;
		double lastIndex = sqlWhiteListKeywords.length - 1;
		int compareResult = 0;
		int compareCount = 0;
		
		compareCount++;
		// The first probe is the middle entry, so an empty keyword array would index out of range
		// here. The token is upper-cased, so only entries with no lowercase letters can match.
		compareResult = tokenStr.compareTo(sqlWhiteListKeywords[(int)currentIndex]);
		// Halves [firstIndex, lastIndex] until the two ends are adjacent. With 10 keywords and a
		// token sorting between entries 4 and 5, it probes 5 (less, so last=5), then 2, 3 and 4
		// (each greater, so first=4). The range is then 1 wide and the loop exits without another
		// probe.
		do {
			if (compareResult == 0) {
				tokenType |= TokenType.WHITELIST_TOKEN;
				numberOfWhiteListCompares = compareCount;
				return true;
			}
			else if (compareResult < 0) {
				lastIndex = currentIndex;
			    currentIndex = Math.floor((currentIndex+firstIndex)/2);
			}
			else {
				firstIndex = currentIndex;
				currentIndex = Math.floor((lastIndex+currentIndex)/2);
			}
			if ((lastIndex - firstIndex) > 1.01) {
				compareResult = tokenStr.compareTo(sqlWhiteListKeywords[(int)currentIndex]);
    			compareCount++;				
			}
		} while ((lastIndex - firstIndex) > 1.01);
		
		// Check the remaining words at either end of the range.
		int compareResultFirst = tokenStr.compareTo(sqlWhiteListKeywords[(int)firstIndex]);
		// The two remaining ends are tested here, which are entries 4 and 5 in the example above.
		// compareCount gains one on a match at either end and nothing on a miss.
		if (compareResultFirst == 0) {
			tokenType |= TokenType.WHITELIST_TOKEN;
			compareCount++;
			numberOfWhiteListCompares = compareCount;

			return true;
		} else {
			int compareResultLast = tokenStr.compareTo(sqlWhiteListKeywords[(int)lastIndex]);
			if (compareResultLast == 0) {
				tokenType |= TokenType.WHITELIST_TOKEN;
				compareCount++;
				numberOfWhiteListCompares = compareCount;
				return true;
			}
		}
		numberOfWhiteListCompares = compareCount;
		return false;

	}
	
	public boolean isValidState () {
		return valid;
	}
	
	public void setNumberOfWhiteListCompares(int numberOfWhiteListCompares) {   
		this.numberOfWhiteListCompares = numberOfWhiteListCompares;
	}
	
	public void setTokenLen (int size) {
		tokenLen = size;
	}
	
	public void setTokenType (int type) {
		tokenType = type;
	}

	public void setValidState(boolean valid) {
		this.valid = valid;
	}
	
	public void setValue (String newValue) {
		value = newValue;
	}

	// Operators are those identified in the COMPARISON, OPERATOR and NUMERIC_OPERATOR token types.
	private boolean isBasicOperatorOrComma () {
		// A single character found in ALL_BASIC_OPERATORS always gets OPERATOR_TOKEN, plus a
		// subtype flag where the switch names one. A lone '!' or '^' gets only OPERATOR_TOKEN. A
		// comma is not in that string, so it is tested separately.
		if (tokenLen == 1) {
			char singleCharacterToken = (char)value.charAt(0);
			if (ALL_BASIC_OPERATORS.indexOf(singleCharacterToken)>=0) {
				tokenType |= TokenType.OPERATOR_TOKEN;
				
				switch (singleCharacterToken) {
				case '+':
				case '-':
					tokenType |= TokenType.NUMERIC_OPERATOR_TOKEN;
					break;
				case '*':
				case '/':
					tokenType |= TokenType.NUMERIC_OPERATOR_TOKEN;
					break;
				case '=':
				case '<':
				case '>':
					tokenType |= TokenType.COMPARISON_TOKEN;
					break;
				case '(':
					tokenType |= TokenType.OPEN_PAREN_TOKEN;
					break;
				case ')':
					tokenType |= TokenType.CLOSE_PAREN_TOKEN;
					break;
				case '[':
					tokenType |= TokenType.OPEN_BRACKET_TOKEN;
					break;
				case ']':
					tokenType |= TokenType.CLOSE_BRACKET_TOKEN;
					break;					
				default:
					break;
				
				}
				return true;
			}
			else if (value.equals(COMMA)) {
				tokenType |= TokenType.COMMA_TOKEN;
				return true;
			}
		} else if (value.equals(CONCAT_OPERATOR)) {			
				tokenType |= TokenType.CONCATENATION_TOKEN | TokenType.OPERATOR_TOKEN;
		} else if (tokenLen == 2) {
			switch (value) {
			case "<=":
			case ">=":
			case "!=":
			case "<>":
			case "^=":
				tokenType |= TokenType.COMPARISON_TOKEN | TokenType.OPERATOR_TOKEN;
				return true;
			}	
		}
		return false;
	}
	
	/**
	 * An unquoted value is upper-cased and compared with each entry minus its first and last
	 * characters; a quoted value is compared with the whole entry, case-sensitively. The entry
	 * "EMP_ID" in quotes thus matches emp_id and quoted "EMP_ID", but not quoted "emp_id". An
	 * entry shorter than two characters makes substring throw.
	 */
	private boolean isColumnName (List<String> columns) {
		boolean isValueDoubleQuoted = false;
		
		if (value.startsWith("\"") && value.endsWith("\"")) {
			isValueDoubleQuoted = true;
		}
		String compareValue = value;
		if (!isValueDoubleQuoted) {
			compareValue = value.toUpperCase();
		}
		
		for (int i = 0; i < columns.size(); i++) {
			String nextColumnName = columns.get(i);
			int len = nextColumnName.length();
			if (!isValueDoubleQuoted)  {	
			   if (compareValue.equals(columns.get(i).substring(1, len-1))) {
				   tokenType |= TokenType.COLUMN_TOKEN;
				   return true;
			   }
			} else {
				if (compareValue.equals(columns.get(i).substring(0,len))) {
					   tokenType |= TokenType.COLUMN_TOKEN;
    				   return true;
 				}
			}
		}
		return false;
	}
	
	private boolean isConcatenationOperator () {
		if (value.equals(CONCAT_OPERATOR)) {
			tokenType |= TokenType.CONCATENATION_TOKEN;
			return true;
		}
		return false;
	}

	/**
	 * Judges one character by its neighbours, with '\0' meaning that no neighbour exists. A sign
	 * needs a digit or period after it. A period needs a digit, a sign or the start before it, and
	 * a digit or the end after it. E needs a digit before it and a sign after it, and F must
	 * follow a digit at the very end. So 1.5e-3, -.5 and 2f pass, but 1e5 fails at e.
	 */
	private boolean isCurrentCharNumeric(char lastChar, char currentChar, char nextChar) {
		boolean result = false;
		if (isDigit (currentChar)) {
			result = true;
		} else if (((currentChar == '-') || (currentChar == '+')) && ((isDigit (nextChar)) || (nextChar == '.'))){  
			// + or - followed by a digit or period
			result = true;	
		} else if (((currentChar == '-') || (currentChar == '+')) && (isDigit(nextChar)) && ((lastChar == 'E') || (lastChar == 'e'))){  
			// + or - has to be in first position after E
			result = true;				
		} else if (((lastChar == '\0') || (isDigit(lastChar)) ||(lastChar == '-') ||(lastChar == '+')) && (currentChar == '.')&& ((isDigit(nextChar)) || (nextChar == '\0') )) {
			// Period can't follow E
			result = true;
		} else if (isDigit(lastChar) && ((nextChar == '+') || (nextChar == '-')) && ((currentChar =='E') || (currentChar == 'e'))) {
			result = true;	
		} else if (isDigit(lastChar) && (nextChar == '\0') && ((currentChar =='F') || (currentChar == 'f'))) {
			result = true;	
		}
		return result;
	}

	private boolean isDigit(char checkChar) {
		boolean result = false;
		if (checkChar >= '0' && checkChar <= '9') {
			result = true;
		} 
		
		return result;
	}
	
	private boolean isLogicalOperator () {
		String upperValue = value.toUpperCase();
		for (int i = 0; i < LOGICAL_OPERATORS.length; i++) {
		  if (upperValue.equals(LOGICAL_OPERATORS[i])) {
			tokenType |= TokenType.LOGICAL_TOKEN;
			return true;
		  }
		}
		return false;
	}
	
	/**
	 * Each character must be in NUMERIC_CHARACTERS and also pass isCurrentCharNumeric. With
	 * tokenLen 0 the loop does not run and the token is flagged numeric.
	 */
	private boolean isNumeric () {
		char lastChar = 0;
		char currentChar = 0;
		char nextChar = 0;
		
		for (int i = 0; i < tokenLen; i++) {
			if (NUMERIC_CHARACTERS.indexOf(value.charAt(i)) == -1) {
				return false;
			} else {
				currentChar = value.charAt(i);
				if (i < tokenLen-1) {
					nextChar = value.charAt(i+1);
				} else {
					nextChar = 0;
				}
				if (!isCurrentCharNumeric(lastChar,currentChar,nextChar)){
					return false;
				}
				lastChar = currentChar;
			}
		}
		tokenType |= TokenType.NUMERIC_TOKEN;
		return true;
	}


	/**
	 * The match is exact but case-insensitive, so drop is caught while DROPPED is not. Besides
	 * returning true, it marks the token invalid.
	 */
	private boolean isOnBlackList () {
		String tokenStr = this.value.toUpperCase();
		
		for (int i = 0; i < (blacklist.length); i++){
			if (tokenStr.equals(blacklist[i])){
				tokenType |= TokenType.BLACKLIST_TOKEN;
				valid = false;
				return true;
			}
		}


		return false;

	}


	private static final String[] LOGICAL_OPERATORS = {"AND", "OR", "NOT"};
	private static final String ALL_BASIC_OPERATORS = "+-*/()[]<>!^=";
    private static final String NUMERIC_CHARACTERS = "-+.0123456789eEfF";
    private static final String CONCAT_OPERATOR = "||";
    private static final String COMMA = ",";
    private static final String blacklist[] = {"ALTER", "INSERT", "UPDATE", "UPSERT", "MERGE", "DELETE", "TRUNCATE", "CREATE", "DROP", "GRANT", "REVOKE", "DECLARE", "BEGIN"};
    private static final String invalidTokenErrorMessage = "The where clause filter contains the SQL text value of '%s' which is not permitted.";
	
	private String value;
	private int tokenType;
	private int tokenLen;
	private boolean valid;
	private int numberOfWhiteListCompares;

	 
}
