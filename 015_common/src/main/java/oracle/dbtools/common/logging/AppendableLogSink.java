package oracle.dbtools.common.logging;

import java.io.Flushable;
import java.io.IOException;
import java.util.Objects;
import java.util.logging.Level;

/**
 * A {@link LogMessage.Sink} that writes text to an {@link Appendable}.
 */
public class AppendableLogSink extends LogMessage.SinkBase<AppendableLogSink> implements LogSink, LogMessage.Sink {

  /** @return A builder for an {@link AppendableLogSink}. */
  public static Builder using(Appendable stream) {
    return new Builder(stream);
  }

  /**
   * Prepare message for publication and append.
   * 
   * @param prepared
   *          The message, prepared for publication.
   * @return this
   */
  @Override
  protected AppendableLogSink record(LogMessage.Builder prepared) {
    // Formatting happens outside the lock so concurrent callers only serialize the append.
    String text = serializer.format(prepared);
    synchronized(this) {
      publish(text);
    }
    return this;
  }

  /** @return A {@link Builder} to modify this sink's options. */
  public Builder modify() {
    // The new builder copies the stream, serializer and context, but the sink itself stays
    // unchanged.
    return using(stream)
        .serializer(serializer)
        .sinkContext(context);
  }
  
  private AppendableLogSink(LogMessage.SinkContext context, LogMessage.Serializer serializer, Appendable stream) {
    super(context);
    this.serializer = serializer;
    this.stream = stream;
    // Only streams that are also Flushable get flushed after each message.
    this.flusher = stream instanceof Flushable ? (Flushable) stream : null;
  }

  private final LogMessage.Serializer serializer;
  private final Appendable stream;
  private final Flushable flusher;
  
  /**
   * Accessed only while holding the stream lock.
   */
  private boolean guard; // avoid reentrancy

  private void publish(String msg) {
    synchronized(stream) {
      // A message logged while this stream is already being written on the same thread, for
      // example from an error handler, is dropped instead of recursing.
      if (guard) {
        return;
      }
      try {
        guard = true;
        stream.append(msg);
        if (flusher != null) {
          flusher.flush();
        }
      }
      catch (IOException e) {
        // Write failures are passed to the sink context instead of being thrown to the logging
        // caller.
        context.onError(e);
      }
      finally {
        guard = false;
      }
    }
  }
  
  /** A builder for an {@link AppendableLogSink}. */
  public static class Builder {
    
    /** @param level The new log {@link Level}. */
    public Builder level(Level level) {
      Objects.requireNonNull(level);
      // This replaces any previously set context with a fresh one at the given level.
      this.sinkContext = LogMessage.sinkContext(level).build();
      return this;
    }
    
    /** @param serializer The new message {@link LogMessage.Serializer}. */
    public Builder serializer(LogMessage.Serializer serializer) {
      Objects.requireNonNull(serializer);
      this.serializer = serializer;
      return this;
    }
  
    /** @param stream The new {@link Appendable}. */
    public Builder stream(Appendable stream) {
      Objects.requireNonNull(stream);
      this.stream = stream;
      return this;
    }
    
    /** @return An {@link AppendableLogSink} initialized with the values of this builder. */
    public AppendableLogSink build() {
      return new AppendableLogSink(sinkContext, serializer, stream);
    }
    
    /** @param sinkContext The new {@link LogMessage.SinkContext}. */
    public Builder sinkContext(LogMessage.SinkContext sinkContext) {
      Objects.requireNonNull(sinkContext);
      this.sinkContext = sinkContext;
      return this;
    }
    
    /**
     * The stream is not null-checked here, unlike in stream(Appendable).
     */
    Builder(Appendable stream) {
      this.stream = stream;
      this.serializer = DEFAULT_FORMATTER;
      this.sinkContext = DEFAULT_SINK_CONTEXT;
    }

    private LogMessage.Serializer serializer;
    private LogMessage.SinkContext sinkContext;
    private Appendable stream;
  }

  private static final JDKLogFormatter DEFAULT_FORMATTER = JDKLogFormatter.builder().build();
  private static final LogMessage.SinkContext DEFAULT_SINK_CONTEXT = LogMessage.sinkContext(Level.INFO).build();
}
