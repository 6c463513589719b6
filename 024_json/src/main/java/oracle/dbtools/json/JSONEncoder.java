package oracle.dbtools.json;

import java.io.IOException;

import oracle.dbtools.common.util.StreamCopy;

/**
 * Transforms a character sequence into a JSON value, i.e., according to
 * RFC4627 it must be encoded JSON content without surrounding quotes.
 */
abstract class JSONEncoder
{
  /**
   * Static methods only; never instantiated.
   */
  private JSONEncoder(){}

  //~ Methods ----------------------------------------------------------------

  /**
   * Transforms a character sequence into a JSON string value
   *
   * @param text The string to be transformed
   *
   * @return The JSON value, without surrounding quote marks
   */
  public static CharSequence encode(Readable text)
  {
    try
    {
      // The whole readable is read into memory before escaping; an IOException is rethrown
      // unchecked.
      return encode(StreamCopy.string(text));
    }
    catch (IOException e)
    {
      throw new RuntimeException(e);
    }
  }

  /**
   * Transforms a character sequence into a JSON string value
   *
   * @param text The string to be transformed
   *
   * @return The JSON value, without surrounding quote marks
   */
  public static CharSequence encode(CharSequence text)
  {
    // Capacity guess for some escapes; e.g. 100 chars reserves 150.
    final StringBuilder b = new StringBuilder((int) (text.length() * 1.5));

    int                                  pos   = 0;
    final int                            len   = text.length();
    int                                  charCount;

    // Steps by code point, so a surrogate pair (charCount 2) is handled as one unit; an unpaired
    // surrogate counts as a single char.
    for (int i = 0; i < len; i += charCount)
    {
      final int  codePoint = Character.codePointAt(text, i);
      charCount = Character.charCount(codePoint);

      if (isControlCharacter(codePoint) || mustEscape(codePoint))
      {
        // Copies the unescaped run since pos in one append, then moves pos past the escaped code
        // point.
        b.append(text, pos, i);
        pos = i + charCount;

        switch (codePoint)
        {
          case '\b' :
            b.append("\\b");

            break;

          case '\t' :
            b.append("\\t");

            break;

          case '\n' :
            b.append("\\n");

            break;

          case '\f' :
            b.append("\\f");

            break;

          case '\r' :
            b.append("\\r");

            break;

          case '"' :
            b.append("\\\"");

            break;

          case '\\' :
            b.append("\\\\");

            break;

          default :
            toHex(b, codePoint);

            break;
        }
      }
    }

    // Copies the tail after the last escape; with no escapes this is the whole input.
    b.append(text, pos, len);

    return b;
  }

  private static boolean isControlCharacter(int codePoint)
  {
    return (codePoint < ' ')              // Unicode control characters
                                          // 0x0000-0x001f
      || (codePoint == '\u2028')          // line terminator
      || (codePoint == '\u2029')          // paragraph terminator
      || ((codePoint >= '\u007f') && (codePoint <= '\u009f')); // other control
                                                                // chars
  }

  private static boolean mustEscape(final int codepoint)
  {
    // Only the quote and backslash need escaping apart from control characters, and neither is a
    // supplementary code point.
    if (!Character.isSupplementaryCodePoint(codepoint))
    {
      final char  c = (char) codepoint;

      return ('\"' == c) || ('\\' == c);
    }

    return false;
  }

  private static void toHex(StringBuilder b, final int codePoint)
  {
    if (Character.isSupplementaryCodePoint(codePoint))
    {
      final char[]  surrogates = Character.toChars(codePoint);

      toHex(b, surrogates[0]);
      toHex(b, surrogates[1]);
    }
    else
    {
      b.append("\\u").append(HEX_CHARS[(codePoint >>> 12) & 0x0f]).append(
        HEX_CHARS[(codePoint >>> 8) & 0x0f]).append(HEX_CHARS[(codePoint >>> 4) & 0x0f]).append(
        HEX_CHARS[codePoint & 0x0f]);
    }
  }

  //~ Static fields/initializers ---------------------------------------------

  private static final char[] HEX_CHARS = { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f' };
}
