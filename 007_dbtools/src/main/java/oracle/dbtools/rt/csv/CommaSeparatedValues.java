package oracle.dbtools.rt.csv;

import java.io.IOException;
import java.io.Reader;
import java.sql.Timestamp;

import oracle.dbtools.common.util.StreamCopy;
import oracle.dbtools.common.util.Timestamps;
import oracle.dbtools.rt.web.WebException;

public abstract class CommaSeparatedValues {

  private CommaSeparatedValues() {
    // uninstantiable
  }
  
  public static String string(final String... values) {
    return string((Object[]) values);
  }

  /**
   * Null values become empty fields but still get their separating comma, so every row keeps its
   * column count; a null or empty array yields just a newline.
   */
  public static String string(final Object... values) {
    StringBuilder b = new StringBuilder();
    if (values != null) {
      for (int i = 0; i < values.length; i++) {
        Object value = values[i];
        if (value != null) {
          // Timestamps are formatted from their millisecond value rather than by
          // Timestamp.toString, so output does not follow its default format.
          if (value instanceof Timestamp)
            value = Timestamps.toString(((Timestamp)value).getTime());
          if (value instanceof Reader)
            try {
              // A Reader is drained fully into memory so its text can be escaped like any other
              // value.
              value = StreamCopy.string((Reader) value);
            } catch (final IOException e) {
              throw WebException.internalError(e);
            }
          value = escape(value);
          b.append(value);
        }
        // No trailing comma after the last field.
        if (i < values.length - 1) b.append(',');
      }
    }
    // Each call produces exactly one newline-terminated row.
    b.append('\n');
    return b.toString();
  }
  
  private static String escape(Object value) {
    String text = value.toString();
    // Only commas, double quotes and line breaks trigger quoting; the field "a\"b" becomes "\"a\"\"b\"", with
    // inner quotes doubled.
    if (needsEscaping(text)) {
      text = text.replace("\"", "\"\"");
      text = "\"" + text + "\"";
    }
    return text;
  }

  private static boolean needsEscaping(String text) {
    // The (?s) flag lets the match span line breaks, so text containing newlines is tested
    // for commas, quotes and line breaks.
    return text.matches("(?s).*[,\"\r\n].*");
  }
}
