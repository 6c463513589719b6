/*
 * Defines an immutable log record, a mutable builder that can itself be read as a record, and
 * sinks that fill in execution context before storing a record. A caller starts from a static
 * factory such as info() or from(LogRecord), sets fields fluently, and hands the Builder to a
 * Sink. SinkBase filters by the SinkContext level, fills a missing instant, ECID and tenant from
 * the context, filters again, and then calls record. Impl snapshots the builder: it evaluates the
 * message supplier once and builds the HTTP and timing parts. Their shared empty sentinels are
 * reported as Optional.empty.
 */
package oracle.dbtools.common.logging;

import java.time.Clock;
import java.time.Duration;
import java.time.Instant;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Consumer;
import java.util.function.Supplier;
import java.util.logging.Formatter;
import java.util.logging.Level;
import java.util.logging.LogRecord;

import oracle.dbtools.common.ecid.ECID;
import oracle.dbtools.common.errors.LogLevelTrait;
import oracle.dbtools.common.http.RequestLine;
import oracle.dbtools.common.http.StatusLine;
import oracle.dbtools.common.identifiers.TenantIdentifier;

/**
 * An abstraction for handling log message related concerns.
 * <p>
 * A log record (<tt>LogMessage</tt>) provides an immutable view of a single log-related object,
 * and therefore provides a <em>snapshot</em> in time, capturing in a single API
 * the related log elements.
 * </p>
 * <p>
 * A log sink (<tt>LogMessage.Sink</tt>) takes a mutable log record builder, updates the builder
 * with any sink-level context (e.g. clock, ECID, or tenant), then delegates to a pluggable
 * persistence / bridging implementation.
 * </p>
 *
 * <h2>Capabilities</h2>
 *
 * While log messages / records may be used directly, they're often not enough since the
 * call-site is commonly not responsible for providing the execution context (ECID, tenant,
 * etc.)
 * <p>
 * Instead, you may access a {@link LogMessage.Sink} via the {@link LogSinks}
 * utility.
 * </p>
 *
 * <h2>Serialization</h2>
 *
 * A log record {@link Serializer serializer} takes a non-serialized log record and generates
 * a serialized representation.
 *
 * <h2>Thread Safety</h2>
 *
 * Log records built via {@link Builder} are <b>not</b> thread safe.
 *
 */
public interface LogMessage
{
    Optional<ECID> ecid();

    Optional<HttpContext> http();

    Instant instant();

    Level level();

    String message();

    /**
     * Obtains the target {@link LogNamespace} of this
     * <tt>LogMessage</tt> based upon its {@link #level() level}.
     *
     * @return               The target <tt>LogNamespace</tt>
     */
    default LogNamespace namespace()
    {
        // Any level that TimingLevel reports as a timing level routes to TIMING, and every other
        // level routes to PRODUCT.
        return LogNamespace.valueOf( level() );
    }

    Optional<TenantIdentifier> tenant();

    Optional<Throwable> thrown();

    Optional<TimingContext> timing();

    /**
     * A fresh builder has level FINEST, the empty-message sentinel, and no instant, ECID, tenant,
     * HTTP or timing data. The level factories below only preset the level.
     */
    static Builder builder()
    {
        return new Builder();
    }

    static Builder fine()
    {
        return builder().level( Level.FINE );
    }

    static Builder finer()
    {
        return builder().level( Level.FINER );
    }

    static Builder finest()
    {
        return builder().level( Level.FINEST );
    }

    /**
     * The message supplier is bound to lr::getMessage, so the record's raw, unformatted message is
     * read on every message() call. Because message is set before thrown, the throwable's message
     * is never substituted, even when the record's message is null. A LogLevelTrait throwable
     * still replaces the record's level.
     */
    static Builder from(final LogRecord lr)
    {
        final Builder message = builder().level( lr.getLevel() )
                                         .message( lr::getMessage )
                                         .instant( Instant.ofEpochMilli( lr.getMillis() ) )
                                         .thrown( lr.getThrown() );

        return message;
    }

    static Builder from(final RequestLine request)
    {
        // Starts at FINE and copies the request's host, method, target and version into the HTTP
        // part. All four must be non-null, or the HTTP builder throws NullPointerException.
        return builder().level( Level.FINE ).request( request );
    }

    static Builder info()
    {
        return builder().level( Level.INFO );
    }

    static Builder severe()
    {
        return builder().level( Level.SEVERE );
    }

    static SinkContext.Builder sinkContext(final Level level)
    {
        // The returned context builder starts with the system UTC clock, no ECID or tenant
        // supplier, and an error handler that discards errors.
        return new SinkContext.Builder().level( level );
    }

    static SinkContext sinkContext(final Level level,
                                   final Clock clock)
    {
        // This is shorthand for a built context with the given level and clock and every other
        // default.
        return sinkContext( level ).clock( clock ).build();
    }

    static Builder warning()
    {
        return builder().level( Level.WARNING );
    }

    /**
     * Builder implements LogMessage so that a sink can read and complete its fields before build()
     * freezes them. It isn't thread safe.
     */
    public static class Builder
        implements LogMessage
    {
        // @formatter:off

        @Override
        public Optional<TenantIdentifier> tenant() { return Optional.ofNullable( this.tenant ); }

        public Builder tenant(TenantIdentifier tenant)
        {
            // Null is rejected, so a tenant once set can only be replaced, never cleared.
            // SinkBase.prepare fills the tenant only while this field is still null.
            Objects.requireNonNull( tenant );

            this.tenant = tenant;

            return this;
        }
        private TenantIdentifier tenant;

        @Override
        public Optional<ECID> ecid() { return Optional.ofNullable( this.ecid ); }

        public Builder ecid(final ECID ecid)
        {
            Objects.requireNonNull( ecid );
            this.ecid = ecid;

            return this;
        }
        private ECID ecid;

        // @formatter:on

        @Override
        public Optional<HttpContext> http()
        {
            // A new HttpContext is built on every call. It is present only when a request has
            // supplied a method.
            return HttpContext.of( this.http.build() );
        }

        private final HttpContext.Builder http = new HttpContext.Builder();

        // @formatter:off

        @Override
        public Instant instant() { return this.instant; }

        public Builder instant(final Instant instant)
        {
            Objects.requireNonNull( instant );
            this.instant = instant;

            return this;
        }
        private Instant instant;

        @Override
        public Level level() { return this.level; }

        public Builder level(final Level level)
        {
            Objects.requireNonNull( level );
            this.level = level;

            return this;
        }
        /**
         * FINEST is the lowest named level, so a message whose level is never set is dropped by
         * any context stricter than FINEST.
         */
        private Level level = Level.FINEST;

        @Override
        public String message()
        {
            // The supplier runs on every call, not once. A null text yields null here, whereas
            // Impl turns it into an empty string.
            final CharSequence msg = this.message.get();

            return (msg == null) ? null : msg.toString();
        }

        /**
         * Sets the message to a lazy supplier.
         *
         * Log message suppliers allow suppressing internal message construction concerns for
         * log levels that aren't of interest.
         *
         */
        public Builder message(final Supplier<CharSequence> message)
        {
            Objects.requireNonNull( message );
            this.message = message;

            return this;
        }
        /**
         * The EMPTY_MESSAGE sentinel is compared by identity in thrown() to tell "no message set"
         * apart from any explicitly set supplier.
         */
        private Supplier<CharSequence> message = EMPTY_MESSAGE;

        public Builder request(final RequestLine request)
        {
            Objects.requireNonNull( request );

            this.http.request( request );

            return this;
        }

        public Builder response(final StatusLine status)
        {
            Objects.requireNonNull( status );

            // Only the status code is recorded. HttpContext.Builder.build returns the empty
            // sentinel while no method is set, so a status without an earlier request(...)
            // produces no HTTP context.
            this.http.status( status.statusCode() );

            return this;
        }

        @Override
        public Optional<Throwable> thrown() { return Optional.ofNullable( this.thrown ); }

        /**
         * Sets the exception.
         *
         * If the throwable is a {@link LogLevelTrait} its level is applied, if it is a
         * {@link StatusLine} its status is applied, and if no message was set yet
         * the throwable's message is used.
         *
         */
        public Builder thrown(final Throwable thrown)
        {
            // Null is accepted. It clears the throwable, and every branch below skips it, because
            // instanceof is false for null.
            this.thrown = thrown;

            if (thrown instanceof LogLevelTrait)
            {
                // This overrides whatever level was set earlier, and a later level(...) call
                // overrides it in turn. For example, LogPipe.fine(t) with a trait reporting SEVERE
                // stores SEVERE.
                level( ((LogLevelTrait) thrown).logLevel() );
            }

            if (thrown instanceof StatusLine)
            {
                response( (StatusLine) thrown );
            }

            // The throwable's message is used only while the message is still the identity
            // sentinel. Any other supplier is kept, even one that returns "". A null exception
            // message becomes "".
            if ((thrown != null) && ((message == null) || (message == EMPTY_MESSAGE)))
            {
                final String errMsg = thrown.getMessage();
                message( () -> (errMsg == null) ? "" : errMsg );
            }

            return this;
        }
        private Throwable thrown;

        @Override
        public Optional<TimingContext> timing()
        {
            // The timing part is empty unless timingEvent has set a duration.
            return TimingContext.of( this.timing.build() );
        }

        private final TimingContext.Builder timing = new TimingContext.Builder();

        public Builder timingEvent(final CharSequence name,
                                   final Instant start,
                                   final Duration duration)
        {
            Objects.requireNonNull( name );
            Objects.requireNonNull( start );
            Objects.requireNonNull( duration );
            // Calling this again overwrites the previous event, because the builder holds a single
            // name, start and duration.
            this.timing.name( name ).start( start ).duration( duration );

            return this;
        }

        public LogMessage build()
        {
            // The snapshot evaluates the message once and builds fresh HTTP and timing objects.
            // Later changes to this builder don't affect the returned record.
            return new Impl( this );
        }

        @Override
        public String toString()
        {
            // Formatting goes through the shared JDKLogFormatter, which reads message() and so
            // invokes the supplier.
            return Impl.asString(this);
        }

        /*
         * Instance
         */

        private Builder()
        {
        }

        /*
         * Static
         */

        private static final Supplier<CharSequence> EMPTY_MESSAGE = () -> "";

        // @formatter:on
    }

    /**
     * An immutable structure used to hold common HTTP log data.
     * <p>
     * For log messages representing a request, {@link LogMessage.Builder#request(RequestLine) request-related} data
     * is recorded, while {@code status-related} data is recorded for those representing a response,
     * i.e. {@link LogMessage.Builder#response(StatusLine) response}
     * and {@link LogMessage.Builder#thrown(Throwable) failure} events.
     *
     */
    public static class HttpContext
        implements RequestLine,
        StatusLine
    {
        // @formatter:off

        @Override
        public String host() { return this.host; }
        /**
         * HttpContext holds both request fields and response fields. For a given context, only the
         * side its builder was fed is non-null or non-zero.
         */
        private final String host;

        @Override
        public String method() { return this.method; }
        private final String method;

        public String reasonPhrase() { return this.reasonPhrase; }
        private final String reasonPhrase;

        @Override
        public String requestTarget() { return this.requestTarget; }
        private final String requestTarget;

        @Override
        public int statusCode() { return this.statusCode; }
        private final int statusCode;

        @Override
        public String version() { return this.version; }
        private final String version;

        // @formatter:on

        /*
         * Instance
         */

        public HttpContext(final Builder b)
        {
            // Every CharSequence is converted to a String, and a null stays null. The status stays
            // 0 when no status or response was given.
            this.host = Impl.asString( b.host );
            this.method = Impl.asString( b.method );
            this.version = Impl.asString( b.version );
            this.requestTarget = Impl.asString( b.requestTarget );
            this.statusCode = b.status;
            this.reasonPhrase = Impl.asString( b.reasonPhrase );
        }

        /*
         * Static
         */

        static Optional<HttpContext> of(final HttpContext http)
        {
            // The identity check against the shared NO_HTTP_CONTEXT makes a context with no method
            // read as absent.
            if ((null == http) || (Builder.NO_HTTP_CONTEXT == http))
            {
                return Optional.empty();
            }

            return Optional.of( http );
        }

        /**
         * Not thread safe.
         *
         */
        public static class Builder
        {
            // @formatter:off

            public HttpContext build()
            {
                // A non-null method is the only condition for a real context. Host, target,
                // version and status alone all yield the sentinel.
                if (method == null)
                {
                    return NO_HTTP_CONTEXT;
                }

                return new HttpContext( this );
            }

            public Builder request(final RequestLine request)
            {
                Objects.requireNonNull( request );

                // Each setter rejects null, so a RequestLine that returns null for any of these
                // four fields causes a NullPointerException here.
                return this.host( request.host() )
                           .method( request.method() )
                           .requestTarget( request.requestTarget() )
                           .version( request.version() );
            }

            Builder host(final CharSequence host)
            {
                Objects.requireNonNull( host );
                this.host = host;

                return this;
            }
            private CharSequence host;

            Builder method(final CharSequence method)
            {
                Objects.requireNonNull( method );
                this.method = method;

                return this;
            }
            private CharSequence method;

            Builder reasonPhrase(final CharSequence reasonPhrase)
            {
                Objects.requireNonNull( reasonPhrase );
                this.reasonPhrase = reasonPhrase;

                return this;
            }
            private CharSequence reasonPhrase;

            Builder requestTarget(final CharSequence requestTarget)
            {
                Objects.requireNonNull( requestTarget );
                this.requestTarget = requestTarget;

                return this;
            }
            private CharSequence requestTarget;

            Builder response(final StatusLine response)
            {
                Objects.requireNonNull( response );

                return this.status( response.statusCode() );
            }

            Builder status(final int status)
            {
                // The code is stored without range checks. A value of 0 matches the unset default.
                this.status = status;

                return this;
            }
            private int status;

            Builder version(final CharSequence version)
            {
                Objects.requireNonNull( version );
                // Unlike the other fields, version is converted to a String when it is set rather
                // than at build time.
                this.version = version.toString();

                return this;
            }
            private CharSequence version;

            /*
             * Instance
             */

            private Builder() {}

            /*
             * Static
             */

            private static final HttpContext NO_HTTP_CONTEXT = new HttpContext(new Builder());

            // @formatter:on
        }
    }

    /**
     * log record concrete impl.
     */
    public static class Impl
        implements LogMessage
    {
        // @formatter:off

        @Override
        public Optional<ECID> ecid()
        {
            return Optional.ofNullable( this.ecid );
        }
        /**
         * Impl is immutable and shares the ECID, tenant, throwable and instant references taken
         * from the builder.
         */
        private final ECID ecid;

        @Override
        public Optional<TenantIdentifier> tenant()
        {
            return Optional.ofNullable( this.tenant );
        }
        private final TenantIdentifier tenant;

        // @formatter:on

        @Override
        public Optional<HttpContext> http()
        {
            return HttpContext.of( this.http );
        }

        private final HttpContext http;

        // @formatter:off

        @Override
        public Instant instant()
        {
            return this.instant;
        }
        private final Instant instant;

        @Override
        public Level level()
        {
            return this.level;
        }
        private final Level level;

        @Override
        public String message()
        {
            return this.message;
        }
        private final String message;

        @Override
        public Optional<Throwable> thrown()
        {
            return Optional.ofNullable( this.thrown );
        }
        private final Throwable thrown;

        // @formatter:on

        @Override
        public Optional<TimingContext> timing()
        {
            return TimingContext.of( this.timing );
        }

        private final TimingContext timing;

        @Override
        public LogNamespace namespace()
        {
            // This override reads the stored field directly and gives the same result as the
            // interface default.
            return LogNamespace.valueOf( level );
        }

        @Override
        public String toString()
        {
            return Impl.asString(this);
        }

        /*
         * Instance
         */

        private Impl(final Builder b)
        {
            // The instant may be null when neither the caller nor a sink's clock supplied one.
            this.instant = b.instant;
            this.level = b.level;
            this.thrown = b.thrown;
            // The lazy supplier is resolved here, exactly once, so the message text is fixed at
            // build time.
            this.message = message( b );
            this.ecid = b.ecid;
            this.tenant = b.tenant;
            // Building the HTTP and timing parts may yield their empty sentinels, which the
            // accessors map to Optional.empty.
            this.http = b.http.build();
            this.timing = b.timing.build();
        }

        private String message(final Builder b)
        {
            // The builder's setter rejects null, so in practice only a supplier that returns null
            // reaches the "" fallback.
            if (b.message != null)
            {
                final Supplier<CharSequence> msg = b.message;
                final CharSequence text = msg.get();

                if (text != null)
                {
                    return text.toString();
                }
            }

            return "";
        }

        /*
         * Static
         */

        static String asString(final CharSequence text)
        {
            return (text == null) ? null : text.toString();
        }

        static String asString(final LogMessage message)
        {
            return FORMATTER.format( message );
        }

        /**
         * A single formatter with default settings is shared by every toString call.
         */
        private static final JDKLogFormatter FORMATTER = JDKLogFormatter.builder().build();
    }

    /**
     * Serializer lets a LogMessage formatter also serve as a java.util.logging Formatter.
     * format(LogRecord) is final, so subclasses implement only the LogMessage form.
     */
    public static abstract class Serializer
        extends Formatter
    {
        @Override
        public final String format(final LogRecord lr)
        {
            Objects.requireNonNull( lr );

            // The record is converted with LogMessage.from, so the level, raw message, millisecond
            // instant and throwable carry over. The logger name and source are not carried over.
            final Builder message = LogMessage.from( lr );

            return format( message );
        }

        public abstract String format(LogMessage message);
    }

    /**
     * A log record sink.
     *
     * Such sinks hold a {@link #context() context} used to configure incoming log records. In particular:
     * <ol>
     * <li>If the {@link LogMessage.Builder record}'s {@link LogMessage#instant() instant}
     * isn't set and the context's clock is non-null, then record's instant
     * is set to {@link Clock#instant()}.
     * </li>
     * <li>If the {@link LogMessage.Builder record}'s {@link LogMessage#level() level}
     * is lower than the context's level, then the record is ignored.
     * </li>
     * </ol>
     *
     */
    public static interface Sink
    {
        SinkContext context();

        default boolean isLoggable(final Level level)
        {
            return context().isLoggable( level );
        }

        /**
         * Implementations receive the mutable builder and may fill it in before recording it.
         */
        Sink log(Builder message);
    }

    /**
     * A base for {@link Sink} implementations.
     * <p>
     * This base checks the level of an incoming message, applies the {@link #context() context}
     * (clock, ECID and tenant) to it, then checks the level again before the message is
     * delegated to {@link #record(LogMessage.Builder)}.
     *
     * @param <T>            The concrete sink type
     */
    public static abstract class SinkBase<T extends SinkBase<T>>
        implements Sink
    {
        /**
         * The context is fixed at construction and supplies the level filter, clock, ECID, tenant
         * and error handler.
         */
        protected final SinkContext context;

        @Override
        public SinkContext context()
        {
            return context;
        }

        @Override
        public final T log(final Builder message)
        {
            Objects.requireNonNull( message );

            // Checking before prepare avoids invoking the clock and the ECID and tenant suppliers
            // for messages that would be dropped anyway.
            if (isLoggable( message.level() ))
            {
                final Builder prepared = prepare( message );

                // prepare is overridable and may change the level, so the level is checked again
                // before anything is recorded.
                if (isLoggable( prepared.level() ))
                {
                    return record( prepared );
                }
            }

            // The unchecked cast holds because of the self-type bound: subclasses declare
            // themselves as T, as LogRecorder does.
            @SuppressWarnings("unchecked")
            final T self = (T) this;

            return self;
        }

        /**
         * Values are only filled in, never overwritten. An instant, ECID or tenant the caller
         * already set wins over the context's.
         */
        protected Builder prepare(final Builder message)
        {
            Objects.requireNonNull(message);

            final Instant existingInstant = message.instant();
            if (existingInstant == null)
            {
                final Clock clock = context.clock();
                if (clock != null)
                {
                    message.instant( clock.instant() );
                }
            }

            // The fields are read directly, rather than through the Optional accessors, to test
            // whether they are unset.
            final ECID existingECID = message.ecid;
            if (existingECID == null)
            {
                // The supplier runs once per message, so it can yield a per-request value. A null
                // result leaves the field unset.
                final ECID ecid = context.ecid();
                if (ecid != null)
                {
                    message.ecid( ecid );
                }
            }

            final TenantIdentifier existingTenant = message.tenant;
            if (existingTenant == null)
            {
                final TenantIdentifier tenant = context.tenant();
                if (tenant != null)
                {
                    message.tenant( tenant );
                }
            }

            return message;
        }

        protected abstract T record(Builder prepared);

        /*
         * Instance
         */

        protected SinkBase(final SinkContext context)
        {
            // Null is rejected, so context() and every check in log and prepare can rely on a
            // non-null context.
            Objects.requireNonNull( context );

            this.context = context;
        }
    }

    /**
     * SinkContext is immutable. The ECID and tenant are held as suppliers and resolved for each
     * message, while the level, clock and error handler are fixed.
     */
    public static final class SinkContext
    {
        public Clock clock()
        {
            return clock;
        }
        private final Clock clock;

        public ECID ecid()
        {
            return (ecid == null) ? null : ecid.get();
        }
        private final Supplier<ECID> ecid;

        public boolean isLoggable(final Level level)
        {
            Objects.requireNonNull(level);

            final int levelValue = this.level.intValue();

            // The levels compare by intValue. For example, a context at INFO (800) rejects FINE
            // (500) and accepts WARNING (900). The explicit OFF test also rejects a message whose
            // own level is OFF. The default ALL accepts every level.
            if((level.intValue() < levelValue) || (levelValue == Level.OFF.intValue()))
            {
                return false;
            }
            return true;
        }

        public Level level()
        {
            return level;
        }
        private final Level level;

        /**
         * Creates an updatable builder based on this context.
         *
         * @return               A non-null builder instance.
         */
        public Builder modify()
        {
            // The same supplier and handler instances are carried over, so the new context
            // resolves ECID and tenant exactly as this one does.
            final Builder b = new Builder().level( level ).clock( clock ).errorHandler( errorHandler );

            if (ecid != null)
            {
                b.ecid( ecid );
            }
            if (tenant != null)
            {
                // The tenant supplier is copied like ECID, so the modified context still resolves
                // the tenant per message.
                b.tenant( tenant );
            }

            return b;
        }

        public void onError(final Throwable t)
        {
            // The default handler silently discards the throwable.
            errorHandler.accept( t );
        }

        public TenantIdentifier tenant()
        {
            return (tenant == null) ? null : tenant.get();
        }
        private final Supplier<TenantIdentifier> tenant;

        /*
         * Instance
         */

        private SinkContext(final Level level,
                            final Clock clock,
                            final Supplier<ECID> ecid,
                            final Supplier<TenantIdentifier> tenant,
                            final Consumer<Throwable> errorHandler)
        {
            this.level = level;
            this.clock = clock;
            this.ecid = ecid;
            this.tenant = tenant;
            this.errorHandler = errorHandler;
        }

        private final Consumer<Throwable> errorHandler;

        /**
         * Non-thread safe {@link SinkContext} builder.
         *
         */
        public static class Builder
        {
            public SinkContext build()
            {
                // Values left unset keep the constructor defaults. The ECID and tenant suppliers
                // stay null when never given.
                return new SinkContext( level, clock, ecid, tenant, errorHandler );
            }

            /**
             * Sets this builder's clock for the various sinks to use.
             *
             * This value is used to update <em>in-coming</em> messages lacking a log-provided timestamp.
             *
             */
            public Builder clock(final Clock clock)
            {
                // Null is rejected, so a built context always has a clock. The default is
                // Clock.systemUTC().
                Objects.requireNonNull( clock );

                this.clock = clock;

                return this;
            }

            public Builder ecid(final ECID ecid)
            {
                Objects.requireNonNull( ecid );

                // A fixed ECID is wrapped in a constant supplier, so it is stored the same way as
                // a dynamic one.
                return ecid( () -> ecid );
            }

            public Builder ecid(final Supplier<ECID> ecid)
            {
                Objects.requireNonNull( ecid );

                this.ecid = ecid;

                return this;
            }

            public Builder errorHandler(final Consumer<Throwable> errorHandler)
            {
                Objects.requireNonNull( errorHandler );

                this.errorHandler = errorHandler;

                return this;
            }

            public Builder level(final Level level)
            {
                Objects.requireNonNull( level );

                this.level = level;

                return this;
            }

            public Builder tenant(final Supplier<TenantIdentifier> tenant)
            {
                Objects.requireNonNull( tenant );

                this.tenant = tenant;

                return this;
            }

            public Builder tenant(TenantIdentifier tenant)
            {
                Objects.requireNonNull(tenant);

                return tenant(() -> tenant);
            }

            /*
             * Instance
             */

            private Builder()
            {
                // The defaults are the UTC system clock, no ECID or tenant, and the no-op error
                // handler. The level defaults to ALL.
                this.clock = Clock.systemUTC();
                this.ecid = null;
                this.tenant = null;
                this.errorHandler = DEFAULT_ERROR_HANDLER;
            }

            private Clock clock;
            private Supplier<ECID> ecid;
            private Consumer<Throwable> errorHandler;
            private Level level = Level.ALL;
            private Supplier<TenantIdentifier> tenant;
        }

        /**
         * The no-op error handler is the default for every context builder.
         */
        private static final Consumer<Throwable> DEFAULT_ERROR_HANDLER = (t) -> {
        };
    }

    /**
     * Holds common context related to log messages specifying a timing event.
     *
     */
    public static class TimingContext
    {
        // @formatter:off

        public Duration duration()
        {
            return this.duration;
        }
        private final Duration duration;

        public String name()
        {
            return this.name;
        }
        private final String name;

        public Instant start()
        {
            return this.start;
        }
        private final Instant start;

        // @formatter:on

        /**
         * Constructor.
         *
         * @param b              The original builder.
         */
        public TimingContext(final Builder b)
        {
            // The name may be null when only the duration and start were set through the builder.
            this.name = Impl.asString( b.name );
            this.start = b.start;
            this.duration = b.duration;
        }

        /*
         * Static
         */


        static Optional<TimingContext> of(final TimingContext timing)
        {
            // As with HttpContext, the shared sentinel is recognised by identity and reported as
            // empty.
            if ((null == timing) || (timing == NO_TIMING_CONTEXT))
            {
                return Optional.empty();
            }

            return Optional.of( timing );
        }

        private static final TimingContext NO_TIMING_CONTEXT = new TimingContext(new Builder());

        /**
         * Not thread safe.
         *
         */
        public static class Builder
        {
            // @formatter:off

            public TimingContext build()
            {
                // Presence depends only on the duration. A name or start without a duration yields
                // the sentinel.
                if (duration == null)
                {
                    return NO_TIMING_CONTEXT;
                }

                return new TimingContext( this );
            }

            public Builder duration(final Duration duration)
            {
                Objects.requireNonNull( duration );
                this.duration = duration;

                return this;
            }
            private Duration duration;

            public Builder name(final CharSequence name)
            {
                Objects.requireNonNull( name );
                this.name = name;

                return this;
            }
            private CharSequence name = null;

            public Builder start(final Instant start)
            {
                Objects.requireNonNull( start );
                this.start = start;

                return this;
            }
            private Instant start;

            /*
             * Instance
             */

            private Builder() {}

            // @formatter:on
        }
    }
}
