/*
 * Defines the flags that Token ORs into tokenType. Each is a distinct power of two, so one int
 * holds several, as with OPERATOR_TOKEN plus COMPARISON_TOKEN for "<=". MASK_VALID_TOKEN contains
 * every flag except ALPHABETIC, DOUBLE_QUOTED, FUNCTION, GENERIC and BLACKLIST, and
 * Token.classifyToken returns any token holding one of its flags without checking it.
 */
package oracle.dataingest.parser.model;

public class TokenType {


	public static final int COLUMN_TOKEN = 1;
	public static final int ALPHABETIC_TOKEN = 2;
	public static final int NUMERIC_TOKEN = 4;
	public static final int OPERATOR_TOKEN = 8;
	public static final int NUMERIC_OPERATOR_TOKEN = 16;
	public static final int COMPARISON_TOKEN = 32;
	public static final int CONCATENATION_TOKEN = 64;
	public static final int LOGICAL_TOKEN = 128;
	public static final int COMMA_TOKEN = 256;
	public static final int SINGLE_QUOTED_TOKEN = 512;
	public static final int DOUBLE_QUOTED_TOKEN = 1024;
	public static final int FUNCTION_TOKEN = 2048;
	public static final int OPEN_PAREN_TOKEN = 4096;
	public static final int CLOSE_PAREN_TOKEN = 8192;
	public static final int OPEN_BRACKET_TOKEN = 16384;
	public static final int CLOSE_BRACKET_TOKEN = 32768;
	public static final int GENERIC_TOKEN = 65536;
	public static final int BLACKLIST_TOKEN = 131072;
	public static final int WHITELIST_TOKEN = 262144;
	public static final int NCHAR_LITERAL_PREFIX = 524288;
	public static final int DB_OBJECT_SEPARATOR = 1048576;
	
	// This constant is for activating token pass through after classification
	public static final long MASK_VALID_TOKEN = COLUMN_TOKEN | NUMERIC_TOKEN | OPERATOR_TOKEN | NUMERIC_OPERATOR_TOKEN | COMPARISON_TOKEN |
			 									CONCATENATION_TOKEN | LOGICAL_TOKEN | COMMA_TOKEN | SINGLE_QUOTED_TOKEN | WHITELIST_TOKEN | OPEN_PAREN_TOKEN | CLOSE_PAREN_TOKEN |
			 									OPEN_BRACKET_TOKEN | CLOSE_BRACKET_TOKEN | NCHAR_LITERAL_PREFIX | DB_OBJECT_SEPARATOR;
}
