package oracle.dataingest.parser;

import java.util.ArrayList;
import java.util.List;

import oracle.dataingest.parser.model.InvalidTokenException;
import oracle.dataingest.parser.model.Token;

// This class parses a string into tokens
// This could be the WHERE clause specifier passed in by the user or a more complex SQL query

public class ValidationTokenParser {

   /**
    * Tracks round-parenthesis nesting as a plain counter; depth may go negative, which isValid
    * reports as an error.
    */
   public static class ParenthesisStack {
      protected int stackDepth = 0;

      //
      // getStackDepth ---
      //
      public int getStackDepth() {
         return this.stackDepth;
      }

      //
      // isValid ---
      //
      public boolean isValid(boolean isDone) {
         if (isDone) {
            return this.stackDepth == 0;
         }
         else {
            return this.stackDepth >= 0;
         }
      }

      public int pop() {
         this.stackDepth -= 1;
         return this.stackDepth;
      }

      public int push() {
         this.stackDepth += 1;
         return this.stackDepth;
      }
   }

   // This is the results structure to store the validation summary
   public static class ValidationResult {
      protected int result = NO_ISSUES;
      protected int tokenCount = 0;
      protected String injectionResultText;
      protected String validationResultText;
      protected Token invalidToken = new Token("");
      protected int policySelected = DEFAULT_POLICY;
      protected Boolean addInvalidTokenValueToClientMsg;

      // Default constructor --- creates a default validation result
      public ValidationResult() {
         // Default outcome is NO_ISSUES with an empty invalid token; validate only changes it when
         // tokenizing throws.
         this(NO_ISSUES, "No SQL Injection found", "", new Token(""), false);
      }

      // Alternate constructor
      public ValidationResult(int tResult, String injectionResultText, String validationResultText,
                              Token theInvalidToken, Boolean addInvalidTokenValueToClientMsg) {
         this(tResult, injectionResultText, validationResultText, theInvalidToken, DEFAULT_POLICY,
              addInvalidTokenValueToClientMsg);
      }

      // Alternate constructor 2
      public ValidationResult(int tResult, String injectionResultText, String validationResultText,
                              Token theInvalidToken, int thePolicySelected,
                              Boolean addInvalidTokenValueToClientMsg) {
         this.result = tResult;
         this.injectionResultText = injectionResultText;
         this.validationResultText = validationResultText;
         this.invalidToken = theInvalidToken;
         this.policySelected = thePolicySelected;
         this.addInvalidTokenValueToClientMsg = addInvalidTokenValueToClientMsg;
      }

      /* The following group of methods are the getters */

      // getAddInvalidTokenValueToClientMsg ---
      public Boolean getAddInvalidTokenValueToClientMsg() {
         return this.addInvalidTokenValueToClientMsg;
      }

      // getInjectionResultText ---
      public String getInjectionResultText() {
         return this.injectionResultText;
      }

      // getInvalidToken ---
      public Token getInvalidToken() {
         return this.invalidToken;
      }

      // getResult ---
      public int getResult() {
         return this.result;
      }

      // getTokenCount ---
      public int getTokenCount() {
         return this.tokenCount;
      }

      // getValidationResultText ---
      public String getValidationResultText() {
         return this.validationResultText;
      }

      /* The following group of methods are the setters */

      // setAddInvalidTokenValueToClientMsg ---
      public void setAddInvalidTokenValueToClientMsg(Boolean toSet) {
         this.addInvalidTokenValueToClientMsg = toSet;
      }

      // setInjectionResultText ---
      public void setInjectionResultText(String toSet) {
         this.injectionResultText = toSet;
      }

      // setInvalidToken ---
      public void setInvalidToken(Token toSet) {
         this.invalidToken = toSet;
      }

      // setResult ---
      public void setResult(int toSet) {
         this.result = toSet;
      }

      // setTokenCount ---
      public void setTokenCount(int toSet) {
         this.tokenCount = toSet;
      }

      // setValidationResultText ---
      public void setValidationResultText(String toSet) {
         this.validationResultText = toSet;
      }
   }

   // List of tokens representing the string
   private List<Token> tokens = new ArrayList<Token>();
   // List of columns the WHERE clause has
   private List<String> columns;

   // Token count for where clause
   private int tokenCount = 0;

   // Default security policy to be used for validating if an input where clause has issues
   private static final int DEFAULT_POLICY = 0;

   /**
    * Issue codes are distinct bits so they can be combined into one mask; NO_ISSUES is zero.
    */
   public static final int NO_ISSUES = 0;
   public static final int SQL_INJECTION_ISSUE = 1;
   public static final int SYNTAX_VALIDATION_ISSUE = 1 << 1;
   public static final int SQL_QUERY_VALIDATION_ISSUE = 1 << 2;

   /* The following are constants used by the ValidationTokenParser. This includes a number of
      SQL Injection issues and items used in SQL queries */

   private static final String ALL_BASIC_OPERATORS = "+-*/()[]<>!^=";
   private static final String CONCAT_OPERATOR = "||";

   // resource keys of the error messages
   private static final String SEMICOLONS_NOT_PERMITTED =
      "adpdcu.ADPDCU_WT_ERROR_SEMICOLON_WHERECLAUSE_VALIDATION_ERROR_MSG";
   private static final String NO_SINGLE_QUOTE_TERMINATOR_FOUND =
      "adpdcu.ADPDCU_WT_ERROR_NO_ENDING_SINGLE_QUOTE_WHERECLAUSE_ERROR_MSG";
   private static final String NO_DOUBLE_QUOTE_TERMINATOR_FOUND =
      "adpdcu.ADPDCU_WT_ERROR_NO_ENDING_DOUBLE_QUOTE_WHERECLAUSE_ERROR_MSG";
   private static final String EXTRA_CLOSING_PARENTHESES_FOUND =
      "adpdcu.ADPDCU_WT_ERROR_EXTRA_CLOSING_PAREN_WHERECLAUSE_ERROR_MSG";
   private static final String MISSING_CLOSING_PARENTHESES =
      "adpdcu.ADPDCU_WT_ERROR_MISSING_CLOSING_PAREN_WHERECLAUSE_ERROR_MSG";

   /* The following are a series of constructors */

   // Constructor --- Defaults to DEFAULT_POLICY
   public ValidationTokenParser(String whereClause, List<String> columns) {
      this(whereClause, columns, DEFAULT_POLICY);
   }

   // Constructor --- the policy argument is currently not used
   public ValidationTokenParser(String whereClause, List<String> columns, int policySelected) {

      this.sqlString = whereClause;
      this.columns = columns;
   }

   /* The following is the getter method */

   // getTokens ---
   public List<Token> getTokens() {
      return this.tokens;
   }

   /* The following get to the heart of the matter --- processing input to tokens */

   //
   // tokenizeSQLString ---
   //
   public List<Token> tokenizeSQLString() throws InvalidTokenException {
      boolean isDoubleQuoteContext = false;
      boolean isSingleQuoteContext = false;

      StringBuilder currentTokenBuilder = new StringBuilder();
      boolean isDone = false;

      // set up a series of character pieces that represent the token parts
      // this allows for quick determination of many cases
      char currentChar = 0;
      char nextChar = 0;
      char lastChar = 0;
      char lastNonWhitespaceChar = 0;
      char nextNonWhitespaceChar = 0;
      int parsePos = 0;
      int nextNonWhitespaceCharPos = 0;

      // allows for quick determination of parenthesis matching
      ParenthesisStack parenStack = new ParenthesisStack();

      // A null whereClause fails here with NullPointerException; an empty string yields no tokens
      // and passes all checks.
      int sqlStringLen = this.sqlString.length();

      while (!isDone) {
         // check parens stack on each run through
         if (!parenStack.isValid(false)) {
            // extra closing parenthesis in syntax
            throw new InvalidTokenException(SYNTAX_VALIDATION_ISSUE, EXTRA_CLOSING_PARENTHESES_FOUND,
                                            this.tokens.get(this.tokenCount - 1), parsePos + 1);
         }

         // update last non whitespace character
         if (lastChar != 0 && !isWhitespace(lastChar)) {
            lastNonWhitespaceChar = lastChar;
         }

         // if we are close to the end of the string with room for the next char
         if (parsePos < (sqlStringLen - 1)) {
            currentChar = sqlString.charAt(parsePos);
            nextChar = sqlString.charAt(parsePos + 1);
         }
         // the current char is the last character
         else if (parsePos == sqlStringLen - 1) {
            currentChar = sqlString.charAt(sqlStringLen - 1);
            nextChar = 0;
         }
         // we are past the end of the string
         else {
            // set boolean to exit processing
            isDone = true;
            nextChar = 0;

            // before finishing need to add the last token (if any) to the token list
            if (currentTokenBuilder.length() > 0) {
               createNewToken(currentTokenBuilder.toString());
            }

            // verify that our quotes are not incorrect
            if (isSingleQuoteContext) {
               throw new InvalidTokenException(SYNTAX_VALIDATION_ISSUE, NO_SINGLE_QUOTE_TERMINATOR_FOUND,
                                               this.tokens.get(this.tokenCount - 1), parsePos + 1);
            }
            if (isDoubleQuoteContext) {
               throw new InvalidTokenException(SYNTAX_VALIDATION_ISSUE, NO_DOUBLE_QUOTE_TERMINATOR_FOUND,
                                               this.tokens.get(this.tokenCount - 1), parsePos + 1);
            }

            // must validate paren stack at end
            if (!parenStack.isValid(true)) {
               // check if not zero: 0 indicates another error check
               if (parenStack.getStackDepth() > 0) {
                  throw new InvalidTokenException(SYNTAX_VALIDATION_ISSUE, MISSING_CLOSING_PARENTHESES,
                                                  this.tokens.get(this.tokenCount - 1), parsePos + 1);
               }
               else {
                  throw new InvalidTokenException(SYNTAX_VALIDATION_ISSUE, EXTRA_CLOSING_PARENTHESES_FOUND,
                                                  this.tokens.get(this.tokenCount - 1), parsePos + 1);
               }
            }

            // we are at the end of the string
            continue;
         }

         // if we have a next character
         if (nextChar != 0) {
            nextNonWhitespaceChar = 0;
            nextNonWhitespaceCharPos = -1;

            // look for the next non whitespace character
            // loop through the remaining characters
            for (int findPos = parsePos + 1; findPos < sqlStringLen; findPos++) {
               if (!isWhitespace(sqlString.charAt(findPos))) {
                  nextNonWhitespaceChar = sqlString.charAt(findPos);
                  nextNonWhitespaceCharPos = findPos;
                  break;
               }
            }
         }
         // there is no next character
         else {
            nextNonWhitespaceChar = 0;
         }

         // Snapshot taken before this character is handled, so branches below can tell whether a
         // pending token must be flushed before a quote opens a new one.
         boolean isNewToken = (currentTokenBuilder.length() == 0);

         // follow this path for anything but the contents of a string
         if (!isSingleQuoteContext && !isDoubleQuoteContext) {
            // semicolons are not allowed
            if (currentChar == ';') {
               Token invalidToken = new Token(";");
               throw new InvalidTokenException(SQL_INJECTION_ISSUE, SEMICOLONS_NOT_PERMITTED, invalidToken,
                                               (parsePos + 1));
            }

            // check for NCHAR string
            if (isWhitespace(lastChar) && (currentChar == 'N') && (nextChar == '\'')) {
               currentTokenBuilder.append('N');
               createNewTokenWithType(currentTokenBuilder.toString(), 524288);
               currentTokenBuilder = new StringBuilder();
               lastChar = currentChar;
               parsePos += 1;
            }
            // check for double quoted table.column
            else if (lastNonWhitespaceChar == '"' && currentChar == '.' && nextNonWhitespaceChar == '"') {
               currentTokenBuilder.append('.');
               createNewTokenWithType(currentTokenBuilder.toString(), 1048576);
               currentTokenBuilder = new StringBuilder();
               lastChar = currentChar;
               parsePos += 1;
            }
            // handle single and double quoted strings depending on current quote state
            else if (currentChar == '\'') {
               // if we have something in our last token and have entered into a string we
               //    put that last token on the list
               if (!isNewToken) {
                  createNewToken(currentTokenBuilder.toString());
                  currentTokenBuilder = new StringBuilder();
               }

               // put the current character on the new token under construction
               currentTokenBuilder.append('\'');
               // change the quote state to indicate we are in a single quote string
               isSingleQuoteContext = true;
               lastChar = currentChar;
               parsePos += 1;
            }
            // if we've changed the state to double quote string collection
            else if (currentChar == '"') {
               // if we have something in our last token and have entered into a string we
               //    put that last token on the list
               if (!isNewToken) {
                  createNewToken(currentTokenBuilder.toString());
                  currentTokenBuilder = new StringBuilder();
               }

               // put the current character on the new token under construction
               currentTokenBuilder.append('"');
               // turn the double quote string mode on
               isDoubleQuoteContext = true;
               lastChar = currentChar;
               parsePos += 1;
            }
            // commas are tokens of their own
            else if (currentChar == ',') {
               // in this case we save the previous token if it is constructed
               if (currentTokenBuilder.length() > 0) {
                  createNewToken(currentTokenBuilder.toString());
               }

               // put the comma on the list
               createNewToken(",");
               currentTokenBuilder = new StringBuilder();
               lastChar = currentChar;
               parsePos += 1;
            }
            // handle the concatenation operator outside of strings
            else if (currentChar == '|' && nextNonWhitespaceChar == '|') {
               // in this case we save the previous token if it is constructed
               if (currentTokenBuilder.length() > 0) {
                  createNewToken(currentTokenBuilder.toString());
               }

               // put the concat in as it's own token (don't forget that it is TWO characters)
               createNewToken("||");
               currentTokenBuilder = new StringBuilder();
               lastChar = nextNonWhitespaceChar;
               // Skips any whitespace between the two bars, so "a | | b" yields one "||" token and
               // resumes after the second bar; lastChar becomes that bar.
               parsePos = nextNonWhitespaceCharPos + 1;
            }
            else if (lastNonWhitespaceChar == '|' && currentChar == '|' && nextNonWhitespaceChar != '|') {
               lastChar = currentChar;
               parsePos += 1;
            }
            // character is a digit or appropriate character to create
            //   a number token to be formed with Oracle SQL style number
            //   syntax queries, e.g., +13E-5F
            else if (this.isCurrentCharNumeric(isNewToken, lastChar, currentChar, nextChar)) {
               // use the builder to put together a number string (usually a single character)
               currentTokenBuilder.append(currentChar);
               lastChar = currentChar;
               parsePos += 1;
            }
            // white space at this point is always a separator
            else if (isWhitespace(currentChar)) {
               // After an operator such as "<" or "=" the builder is usually already empty, so
               // whitespace there emits nothing; text left in the builder from '!' or '^' is kept
               // and joins the next word.
               if (isBasicOperator(lastNonWhitespaceChar)) {
                  // pass this white space along
               }
               // there is something in the tokenBuilder so put it on the list
               else if (currentTokenBuilder.length() > 0) {
                  createNewToken(currentTokenBuilder.toString());
                  currentTokenBuilder = new StringBuilder();
               }

               lastChar = currentChar;
               parsePos += 1;
            }
            // operators
            else if (isBasicOperator(currentChar)) {
               switch (currentChar) {
               case '!':
               case '^':
                  // check for not equal style operators
                  if (nextNonWhitespaceChar == '=') {
                     if (currentTokenBuilder.length() > 0) {
                        createNewToken(currentTokenBuilder.toString());
                     }

                     // put the symbol on its own
                     String notEqualsToken = currentChar + "=";
                     createNewToken(notEqualsToken);
                     currentTokenBuilder = new StringBuilder();
                     // jump past the '='
                     parsePos = nextNonWhitespaceCharPos + 1;
                  }
                  else {
                     // A '!' or '^' not followed by '=' is not emitted on its own; it stays in the
                     // builder and becomes part of whatever token follows.
                     currentTokenBuilder.append(currentChar);
                     parsePos += 1;
                  }
                  break;
               // check for <=, <>, or <
               case '<':
                  if (nextNonWhitespaceChar == '=') {
                     if (currentTokenBuilder.length() > 0) {
                        createNewToken(currentTokenBuilder.toString());
                     }

                     createNewToken("<=");
                     currentTokenBuilder = new StringBuilder();

                     // jump past
                     parsePos = nextNonWhitespaceCharPos + 1;
                  }
                  else if (nextNonWhitespaceChar == '>') {
                     if (currentTokenBuilder.length() > 0) {
                        createNewToken(currentTokenBuilder.toString());
                     }

                     createNewToken("<>");
                     currentTokenBuilder = new StringBuilder();

                     // jump past
                     parsePos = nextNonWhitespaceCharPos + 1;
                  }
                  else {
                     if (currentTokenBuilder.length() > 0) {
                        createNewToken(currentTokenBuilder.toString());
                     }

                     createNewToken("<");
                     currentTokenBuilder = new StringBuilder();

                     // this and the next char will be handled separately
                     parsePos += 1;
                  }
                  break;
               case '=':
                  // An '=' whose previous non-whitespace char is '!', '^', '<' or '>' is skipped
                  // because the two-char operator was already emitted; this also drops the '=' in
                  // "> =" only when the '>' branch consumed it, otherwise for "!a=" nothing
                  // depends on it.
                  if (lastNonWhitespaceChar == '!' || lastNonWhitespaceChar == '^' || lastNonWhitespaceChar == '<' ||
                      lastNonWhitespaceChar == '>') {
                     parsePos += 1;
                  }
                  else {
                     if (currentTokenBuilder.length() > 0) {
                        createNewToken(currentTokenBuilder.toString());
                     }

                     createNewToken("=");
                     currentTokenBuilder = new StringBuilder();

                     parsePos += 1;
                  }
                  break;
               // check for >= or >
               case '>':
                  if (nextNonWhitespaceChar == '=') {
                     if (currentTokenBuilder.length() > 0) {
                        createNewToken(currentTokenBuilder.toString());
                     }

                     createNewToken(">=");
                     currentTokenBuilder = new StringBuilder();

                     // jump past
                     parsePos = nextNonWhitespaceCharPos + 1;
                  }
                  else {
                     if (currentTokenBuilder.length() > 0) {
                        createNewToken(currentTokenBuilder.toString());
                     }

                     createNewToken(">");
                     currentTokenBuilder = new StringBuilder();

                     // this and the next char will be handled separately
                     parsePos += 1;
                  }
                  break;
               // put the token in it's own group (and check paren stack)
               default:
                  if (currentTokenBuilder.length() > 0) {
                     createNewToken(currentTokenBuilder.toString());
                  }

                  createNewToken("" + currentChar);
                  currentTokenBuilder = new StringBuilder();
                  parsePos += 1;

                  // Only round parentheses change the depth; '[' and ']' are emitted as plain
                  // operator tokens without balance checks.
                  if (isOpenParenthesis(currentChar)) {
                     parenStack.push();
                  }
                  else if (isCloseParenthesis(currentChar)) {
                     parenStack.pop();
                  }
               }

               lastChar = currentChar;
            }
            // this is the last resort where we just add to the existing token
            else {
               // add the current character to the token
               currentTokenBuilder.append(currentChar);
               lastChar = currentChar;
               parsePos += 1;
            }
         }
         // this path handles the strings (both types)
         else if (isSingleQuoteContext || isDoubleQuoteContext) {
            switch (currentChar) {
            // check for the user ending the string. Double single-quotes (i.e., '') are the
            //   embedded single-quote seen in all sorts of media
            case '\'':
               // Inside a single-quoted string, a quote followed by another quote is an escaped
               // quote: both are appended and one extra position is skipped, so 'it''s' is one
               // token of type 512.
               if (!isDoubleQuoteContext && isSingleQuoteContext) {
                  // add the current character to the token
                  currentTokenBuilder.append(currentChar);

                  if (nextChar != '\'') {
                     createNewTokenWithType(currentTokenBuilder.toString(), 512);
                     currentTokenBuilder = new StringBuilder();
                     isSingleQuoteContext = false;
                  }
                  // deal with the case of two single quotes `''` in the string
                  else {
                     currentTokenBuilder.append(nextChar);
                     parsePos += 1;
                  }
               }
               else if (isDoubleQuoteContext) {
                  currentTokenBuilder.append(currentChar);
               }
               lastChar = currentChar;
               break;
            // check for the user ending the double quoted string
            case '"':
               if (!isSingleQuoteContext && isDoubleQuoteContext) {
                  // add the current character to the token
                  currentTokenBuilder.append(currentChar);

                  // A double-quoted identifier ends at the first '"'; there is no doubled-quote
                  // escape here, so "a""b" gives two tokens.
                  createNewTokenWithType(currentTokenBuilder.toString(), 1024);
                  currentTokenBuilder = new StringBuilder();
                  isDoubleQuoteContext = false;
               }
               else if (isSingleQuoteContext) {
                  currentTokenBuilder.append(currentChar);
               }
               lastChar = currentChar;
               break;
            default:
               // just add to the quote using the tokenBuilder and don't even
               //   check anything else
               currentTokenBuilder.append(currentChar);
               lastChar = currentChar;
            }
            // Shared advance for every string-context branch; the escaped-quote case adds its
            // extra step above.
            parsePos += 1;
         }
      } // while for list of characters

      return this.tokens;
   }

   //
   // validate ---
   //
   public ValidationResult validate() {
      ValidationResult validationResult = new ValidationResult();

      try {
         this.tokens = this.tokenizeSQLString();

         for (Token token : this.tokens) {
            token.classifyToken(this.columns);
         }

         // Token count is recorded on both paths, so a failed run reports how many tokens were
         // built before the error.
         validationResult.setTokenCount(this.tokenCount);
      }
      // if we get an exception, get the token it references and send
      //   the validation result
      catch (InvalidTokenException ite) {
         validationResult.setResult(ite.getErrorType());
         validationResult.setInjectionResultText(ite.getMessage());
         validationResult.setInvalidToken(ite.getInvalidToken());
         validationResult.setTokenCount(this.tokenCount);
      }

      return (validationResult);
   }

   /* The following group of primitive methods create tokens */

   // create a token from the input string
   private int createNewToken(String tokenStr) {
      // 65536 is the token type used for all plain tokens; quoted strings, identifiers and the
      // special cases pass their own type.
      return createNewTokenWithType(tokenStr, 65536);
   }

   // As certain tokens come in, a specific kind of token can be created
   private int createNewTokenWithType(String tokenStr, int tokenType) {
      // Counter and list are updated together, so tokenCount always equals tokens.size() while
      // tokenizing.
      tokenCount += 1;
      this.tokens.add(new Token(tokenStr, tokenType));
      return this.tokenCount;
   }

   /* The following group of methods are utility methods and method predicates */

   // determine if the character is a basic operator
   private boolean isBasicOperator(char checkChar) {
      boolean result = false;
      if (ALL_BASIC_OPERATORS.indexOf(checkChar) >= 0) {
         result = true;
      }
      return result;
   }

   // determine if the character is a close parenthesis
   private boolean isCloseParenthesis(char checkChar) {
      return checkChar == ')';
   }

   // determine if the character is an numeric piece
   private boolean isCurrentCharNumeric(boolean isNewToken, char lastChar, char currentChar, char nextChar) {
      // if the current character may be part of a number
      boolean result = false;
      // handle digit for sure
      if (isDigit(currentChar)) {
         result = true;

      }
      // leading sign of a number
      else if (isNewToken && (currentChar == '-' || currentChar == '+') && (isDigit(nextChar) || (nextChar == '.'))) {
         result = true;

      }
      // 8.00E-15 would have a minus here or...
      else if ((currentChar == '-' || currentChar == '+') && isDigit(nextChar) &&
               (lastChar == 'E' || lastChar == 'e')) {
         result = true;

      }
      // if it is a new token or there is a number and the current character is
      //   a decimal point and the next is a digit or whitespace, this is a number
      else if ((isNewToken || isDigit(lastChar) || lastChar == '-' || lastChar == '+') && (currentChar == '.') &&
               (isDigit(nextChar) || isWhitespace(nextChar))) {
         result = true;
      }
      // exponent marker after a digit and before a sign
      else if (isDigit(lastChar) && (nextChar == '+' || nextChar == '-') && (currentChar == 'E' || currentChar == 'e')) {
         result = true;
      }
      // an F after a digit and before a space or the end of input marks the number as a float
      else if (isDigit(lastChar) && (isWhitespace(nextChar) || (nextChar == 0)) &&
               (currentChar == 'F' || currentChar == 'f')) {
         result = true;
      }

      return result;
   }

   // determine if the character is a numeric character
   private boolean isDigit(char checkChar) {
      boolean result = false;
      if ((checkChar >= '0') && (checkChar <= '9')) {
         result = true;
      }
      return result;
   }

   // determine if the character is an open parenthesis
   private boolean isOpenParenthesis(char checkChar) {
      return checkChar == '(';
   }

   // determine if the character is a '\n', '\t', '\r', or a space
   private boolean isWhitespace(char checkChar) {
      boolean result = false;
      if ((checkChar == ' ') || (checkChar == '\t') || (checkChar == '\n') || (checkChar == '\r')) {
         result = true;
      }
      return result;
   }

   /* The following are the class properties universal to the parser */

   // value of statement input String
   private String sqlString;

}
