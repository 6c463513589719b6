package oracle.dbtools.common.uri;

import oracle.dbtools.common.util.URLEncoding;

/**
 * A character set mask and URI escaper.
 * @see WebURICharacterMasks
 */
final class WebURIEncoder {
  /**
   * Constructs a mask including a limited set of valid characters.
   * @param low The bitmask for characters 0-63.
   * @param high The bitmask for characters 64-127.
   * @param spaceEscape The substitution for the space character ASCII 32.
   */
  WebURIEncoder(long low, long high, String spaceEscape) {
    this.high = high;
    this.low = low;
    this.spaceEscape = spaceEscape;
  }

  /**
   * Create a new WebURIEncoder using a {@code WebURICharacterMask}'s 128-bit long integer definition and the percent escape
   * of "%20" for ASCII 32 character.
   * @param characterMask {@link WebURICharacterMasks} instance
   */
  WebURIEncoder(WebURICharacterMasks characterMask) {
    this(characterMask, "%20");
  }

  /**
   * Create a new WebURIEncoder from a {@code WebURICharacterMask}'s 128-bit long integer definition and a given percent escape
   * for the ASCII 32 character
   * @param characterMask {@link WebURICharacterMasks} instance
   * @param spaceEscape The substitution for the space character ASCII 32.
   */
  WebURIEncoder(WebURICharacterMasks characterMask, String spaceEscape) {
    this(characterMask.low, characterMask.high, spaceEscape);
  }

  /**
   * Principal encoder method responsible for escaping disallowed characters. The percent sign '%'
   * is only escaped when not followed by two hexadecimal digits. Spaces are replaced by the
   * configured space escape. Other disallowed ASCII characters are percent escaped directly;
   * characters beyond ASCII, including surrogate pairs, are percent escaped via
   * {@link URLEncoding}.
   *
   * @param original string to encode
   * @return encoded string
   */
  final String encode(String original) {
    // A string with nothing to escape is returned as the same instance, without copying it into a
    // builder.
    int length = original.length();
    int firstEscape = length;
    char cursor;

    // Search for the first character to escape.

    for (int i = 0; i < length; i++) {
      if (mustEncode(cursor = original.charAt(i))) {
        firstEscape = i;
        break;
      }
    }

    // There are no characters to escape: exit immediately.

    if (firstEscape >= length) {
      return original;
    }

    // There is in fact, a portion to escape.

    StringBuilder result = new StringBuilder(length * 2);

    result.append(original, 0, firstEscape);

    // The character at firstEscape is known to need escaping, so the loop resumes there instead of
    // at zero.
    for (int i = firstEscape; i < length; i++) {
      cursor = original.charAt(i);

      if (!mustEncode(cursor)) {
        result.append(cursor);
      } else {
        if (' ' == cursor) {

          // Replace spaces with the configured space escape.

          result.append(spaceEscape);
        } else if ('%' == cursor) {

          // URI Constraint: The character % must be followed by 2
          // hexadecimal digits.
          // This also means we don't just encode invalid characters, we also
          // have to escape any
          // % character we find followed by blank or other non-hex character.

          if (isPercentEncodedOctet(original, i)) {
            result.append(cursor);
          } else {
            percentEncode(result, cursor);
          }
        } else if (cursor <= 127) {

          // ASCII Table boundaries (ASCII requires 7 bits defines 128
          // characters)

          percentEncode(result, cursor);
        } else if ((cursor > 127) && (false == Character.isSurrogate(cursor)) &&
            Character.isDefined(cursor)) {
          int codePoint = cursor;
          String characterString = new String(Character.toChars(codePoint));
          String percentEncoded = URLEncoding.encode(characterString);

          result.append(percentEncoded);
        } else if (Character.isSurrogate(cursor)) {

          // Combine the surrogate pair into one code point before encoding.
          if (i + 1 >= length) {
            throw new IllegalArgumentException(
                "String ends early with missing surrogate char");
          }

          char highSurrogate = cursor;
          char lowSurrogate = original.charAt(++i);

          // The index was advanced over the low surrogate above, so the loop's i++ moves on to the
          // next character.
          int codePoint = (int) Character.toCodePoint(highSurrogate, lowSurrogate);
          String characterString = new String(Character.toChars(codePoint));
          String percentEncoded = URLEncoding.encode(characterString);

          result.append(percentEncoded);
        }
      }
    }

    return result.toString();
  }

  /**
   * Determines if two characters constitute a percent encoded octet.
   *
   * @param highByte high order character forming base-16 octet
   * @param lowByte low order character forming base-16 octet
   * @return true if the two characters constitute a base-16 octet
   */
  private boolean isHexOctet(char highByte, char lowByte) {
    return (Character.digit(highByte, 16) != -1) &&
        (Character.digit(lowByte, 16) != -1);
  }

  /**
   * Determines if the given URI String is a valid percent encoded octet starting at the specified
   * index. A percent encoded octet contains the percent sign % followed by two hexadecimal digits.
   *
   * @param uri string to test
   * @param index starting index of % character
   * @return true value if the uri String contains a percent encoded octet at the given index
   */
  private boolean isPercentEncodedOctet(String uri, int index) {
    boolean result = false;

    // Both hex positions must fall inside the string, so a "%" in one of the last two positions is
    // escaped.
    int lastCharacterIndex = uri.length() - 1;

    int highBytePos = index + 1;
    int lowBytePos = index + 2;

    if ((highBytePos <= lastCharacterIndex) && (lowBytePos <= lastCharacterIndex)) {
      char highByte;
      char lowByte;

      highByte = uri.charAt(highBytePos);
      lowByte = uri.charAt(lowBytePos);

      if (isHexOctet(highByte, lowByte)) {
        result = true;
      }
    }

    return result;
  }

  /**
   * Checks whether a character must be escaped. The character must be escaped if it fails any of
   * the following tests.
   * <p>
   *
   * <ol>
   * <li>Character is not null
   * <li>Character is in the Basic Latin (Unicode values 0 to 127) range of Unicode
   * <li>Character is in the sub-set
   * </ol>
   *
   * @param character character to test
   * @return true, if the character is not in the set and must be escaped
   */
  private final boolean mustEncode(char character) {
    boolean result = false;

    // Filter values that are not in the Basic Latin Range of Unicode.

    if (character == 0) {
      result = true;
    } else if (character < 64) {
      result = (((1L << character) & low) == 0);
    } else if (character < 128) {
      result = (((1L << (character - 64)) & high) == 0);
    } else {
      result = true;
    }

    return result;
  }

  /**
   * Percent escape a character e.g. 'a' 0X61 will come out as %61
   *
   * @param result The target for the percent encoded character
   * @param cursor The character to percent encode
   */
  private void percentEncode(StringBuilder result, char cursor) {
    result.append('%');
    result.append(HEX_CODE[(cursor >> 4) & 0x0F]);
    result.append(HEX_CODE[cursor & 0x0F]);
  }

  /** DEL character (127) */
  private static final char DEL = 127;

  /** Hex digits used for percent escapes. */
  private static final char[] HEX_CODE = "0123456789ABCDEF".toCharArray();

  /** Bitmask for characters 0-63. */
  private final long low;

  /** Bitmask for characters 64-127. */
  private final long high;

  /** Percent escape for ASCII 32 character. Default is "%20". */
  private final String spaceEscape;
}
