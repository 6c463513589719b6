package oracle.dbtools.common.logging;

import java.io.IOException;
import java.time.Instant;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeFormatterBuilder;
import java.time.temporal.ChronoUnit;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Optional;
import java.util.Set;
import java.util.logging.Level;

import oracle.dbtools.common.ecid.ECID;
import oracle.dbtools.common.identifiers.TenantIdentifier;
import oracle.dbtools.common.timing.TimingPoint;
import oracle.dbtools.common.util.Text;

/**
 * A simple formatter for <code>java.util.logging</code> {@link LogMessage}s.
 * 
 */
public class JDKLogFormatter extends LogMessage.Serializer {

  /**
   * Configure a new instance of this type.
   * 
   * By default, all {@link Field}s are used.
   *
   */
  public static class Builder {

    /** @return A new formatter. */
    public JDKLogFormatter build() {
      return new JDKLogFormatter(fields);
    }
    
    /**
     * Remove the specified message field from this new formatter.
     * 
     * @param field The message item to not include in the formatted output.
     * @return This instance.
     */
    public Builder hide(Field field) {
      fields.remove(field);
      return this;
    }

    /**
     * Remove all message fields from this new formatter.
     * 
     * @return This instance.
     */
    public Builder hideAll() {
      fields.clear();
      return this;
    }
    
    /**
     * @param field A contextual message field to include in the output.
     * @return This builder.
     */
    public Builder show(Field field) {
      fields.add(field);
      return this;
    }
    
    /**
     * @param fields Contextual message fields to include in the output.
     * @return This builder.
     */
    public Builder show(Field... fields) {
      return show(Arrays.asList(fields));
    }
    
    /**
     * @param fields Contextual message fields to include in the output.
     * @return This builder.
     */
    public Builder show(Iterable<Field> fields) {
      for (Field field : fields) {
        this.fields.add(field);
      }
      return this;
    }

    private Builder() {
      // Starts from all fields in declaration order; hide or hideAll narrow the set.
      this.fields = new LinkedHashSet<Field>(ALL);
    }

    private final Set<Field> fields;
  }
  
  /** Creates a formatter that outputs all {@link Field}s. */
  public JDKLogFormatter() {
    this(new LinkedHashSet<>(ALL));
  }

  /** @return A {@link Builder} initialized with the fields of this formatter. */
  public Builder modify() {
    // The builder starts with all fields, so it is cleared before this formatter's fields are added.
    return new Builder().hideAll().show(fields);
  }
  
  /** @return An instance builder. */
  public static Builder builder() {
    return new Builder();
  }
  
  /**
   * @param s The destination for information about the specified throwable.
   * @param t A throwable whose state should be rendered into the specified destination (or
   *          {@code null}).
   */
  public static void stackTrace(Appendable s, Throwable t) {
    if (t != null) {
      try {
        s.append(t.toString()).append('\n');
        StackTraceElement[] trace = t.getStackTrace();
        stackTrace(s, trace);
        t = t.getCause();
        if (t != null) {
          stackTraceAsCause(s, t, trace);
        }
      }
      catch (IOException e) {
        // s is likely a string builder, so this should never happen.
        throw new RuntimeException(e);
      }
    }
  }

  @Override
  public String format(LogMessage message) {
    // Messages with a throwable get a larger starting buffer to hold the stack trace.
    StringBuilder output = new StringBuilder(message.thrown().isPresent() ? EXCEPTION_BUFFER_SIZE : LOG_BUFFER_SIZE);
    if (fields.contains(Field.TIMESTAMP)) {
      output.append(format(message.instant())).append(' ');
    }
    if (fields.contains(Field.LEVEL)) {
      output.append(format(message.level())).append(' ');
    }
    if (fields.contains(Field.ECID) && message.ecid().isPresent()) {
      ECID ecid = message.ecid().get();
      output.append('<').append(ecid.toString()).append("> ");
    }
    if (fields.contains(Field.TENANT) && message.tenant().isPresent()) {
      TenantIdentifier tenant = message.tenant().get();
      output.append('[').append(tenant.toString()).append("] ");
    }

    if (fields.contains(Field.HTTP) && message.http().isPresent()) {
      LogMessage.HttpContext http = message.http().get();
      String host = http.host();
      String method = http.method();
      // The method is cut to at most 8 characters.
      output.append(method.substring(0, Math.min(method.length(), 8)));
      output.append(' ').append(host);
      output.append(' ');
      String path = http.requestTarget();
      output.append(path);
      int statusCode = http.statusCode();
      output.append(' ');
      output.append(statusCode);
      output.append(' ');
    }
    else if (fields.contains(Field.TIMING) && message.timing().isPresent()) {
      LogMessage.TimingContext timing = message.timing().get();
      output.append("[TE] ").append(timing.name()).append(" start: ").append(timing.start()).append(" duration: ").append(timing.duration().toMillis()).append("ms");
    }
    String msg = message(message);
    output.append(msg);
    Optional<Throwable> thrown = message.thrown();
    if (thrown.isPresent()) {
      output.append('\n');
      stackTrace(output, thrown.get());
    }
    output.append('\n');
    return output.toString();
  }
  
  private JDKLogFormatter(Set<Field> fields) {
    this.fields = fields;
  }

  private final Set<Field> fields;

  static String format(Instant instant) {
    // Truncated to milliseconds so the three fraction digits always print, for example
    // 12:00:00.120Z.
    return INSTANT_FORMATTER.format(instant.truncatedTo(ChronoUnit.MILLIS));
  }
  
  /**
   * @param level A level whose name is to be formatted.
   * @return The formatted name of {@code level}.
   */
  static String format(Level level) {
    // Names are padded with spaces to the length of the longest level name so later columns line
    // up; a longer name would make the buffer grow past that width.
    StringBuilder padded = new StringBuilder(EMPTY_LEVEL);
    String name = level.getName();
    padded.replace(0, name.length(), name);
    return padded.toString();
  }
  
  private String message(LogMessage message) {
    String msg = message.message();
    // Without a message, the throwable's message is used, then its class name, and finally an
    // empty string.
    if (msg == null) {
      Optional<Throwable> thrown = message.thrown();
      if (thrown.isPresent()) {
        Throwable t = thrown.get();
        msg = t.getMessage();
        if (msg == null) {
          msg = t.getClass().getName();
        }
      }
    }
    if (msg == null) {
      msg = "";
    }
    return msg;
  }
  private static void stackTrace(Appendable s, StackTraceElement[] trace) {
    stackTrace(s, trace, 0, trace.length);
  }

  private static void stackTrace(Appendable s, StackTraceElement[] trace, int offset, int length) {
    for (int i = offset; i < length; ++i) {
      try {
        s.append("\tat ").append(trace[i].toString()).append('\n');
      }
      catch (IOException e) {
        // Given that s is likely a string builder, this should never happen.
        throw new RuntimeException(e);
      }
    }
  }

  private static void stackTraceAsCause(Appendable s, Throwable t, StackTraceElement[] causedTrace) {
    StackTraceElement[] trace = t.getStackTrace();
    // Walks both traces from the outermost frame to count how many frames the cause shares with
    // the trace that enclosed it.
    int m = trace.length - 1;
    int n = causedTrace.length - 1;
    while (m >= 0 && n >= 0 && trace[m].equals(causedTrace[n])) {
      m--;
      n--;
    }
    // For example, traces of 10 and 12 frames sharing their last 7 leave m at 2, so 3 frames print
    // and "... 7 more" follows.
    int framesInCommon = trace.length - 1 - m;
    try {
      s.append("Caused by: ").append(t.toString()).append('\n');
      stackTrace(s, trace, 0, m + 1);
      if (framesInCommon != 0) {
        s.append("\t... " + framesInCommon + " more\n");
      }
    }
    catch (IOException e) {
      // s is likely a string builder, so this should never happen.
      throw new RuntimeException(e);
    }
    t = t.getCause();
    if (t != null) {
      // Each further cause is compared with the trace of the cause just printed.
      stackTraceAsCause(s, t, trace);
    }
  }

  /** The message attributes that can be included in a formatted log message. */
  public enum Field {

    /** Format the ECID as specified by {@link ECID#toString()}. */
    ECID,

    /** Format the HTTP request audit information. */
    HTTP,

    /** Format the logger level (e.g., INFO, SEVERE). */
    LEVEL,

    /** Format the tenancy identifier. */
    TENANT,

    /** Format the timestamp of the log message. */
    TIMESTAMP,
    
    /** Format the time elapsed for the specific scope period. */
    TIMING
  }

  private static final int LOG_BUFFER_SIZE = 1024;
  private static final int EXCEPTION_BUFFER_SIZE = 8192;
  private static final Set<Field> ALL = new LinkedHashSet<>(Arrays.asList(Field.values()));
  /**
   * The padding width comes from a timing level name, which the formatter treats as the longest
   * level.
   */
  private static final int _LONGEST_LEVEL = TimingPoint.FINE_TIMING.getName().length();
  private static final String EMPTY_LEVEL = Text.of(' ', _LONGEST_LEVEL);
  private static final DateTimeFormatter INSTANT_FORMATTER = new DateTimeFormatterBuilder().appendInstant(3).toFormatter();
}
