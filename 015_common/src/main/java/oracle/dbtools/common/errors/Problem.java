package oracle.dbtools.common.errors;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.logging.Level;

import oracle.dbtools.common.identifiers.RequestIdentifier;
import oracle.dbtools.common.util.Iterables;
import oracle.dbtools.plugin.api.errors.ProductErrorMessage;
import oracle.dbtools.plugin.api.i18n.Translatable;

/**
 * Problem details.
 * 
 * When used to create an instance, the values of
 * {@link oracle.dbtools.common.errors.Problem.Instance.Builder#requestId(RequestIdentifier)} and
 * {@link oracle.dbtools.common.errors.Problem.Instance.Builder#uri(URI)} are used for the instance URI.
 *
 */
public class Problem implements LogLevelTrait {

    /** Builds instances of the problem. */
    static public class Builder {

        /**
         * Construct an error.
         *
         * @param errorCode
         *            code
         * @param logLevel
         *            log level
         */
        private Builder(ErrorCode errorCode, Level logLevel) {
            // The error code is fixed for the builder's lifetime. Title and type stay null until
            // set, which makes the built problem fall back to values derived from the error code.
            this.errorCode = errorCode;
            this.logLevel = logLevel;
        }

        /**
         * Build the problem
         * 
         * @return problem.
         */
        public Problem build() {
            // Each call makes a new immutable problem, so later setter calls on this builder never
            // alter problems already built.
            return new Problem(errorCode, logLevel, type, title);
        }

        /**
         * Set the title, a brief summary of the problem type. I.e. it should not change over time.
         * 
         * Note: May be null. In which case, {@link Problem#title()} will use the
         * {@link ErrorCode#message()}.
         * 
         * @param title
         *            title.
         * @return builder
         */
        public Builder title(Translatable title) {
            // Null is stored as-is and resolved by Problem.title() on each read, so the fallback
            // always follows the error code's current message.
            this.title = title;
            return this;
        }

        /**
         * Set the log level to use maybe use when feed into a log event creator.
         * 
         * Note: may be null.
         * 
         * @param logLevel
         *            level
         * @return builder
         */
        public Builder logLevel(Level logLevel) {
            this.logLevel = logLevel;
            return this;
        }

        /**
         * Set the type, preferred over {@link #errorCode} if known.
         * 
         * Note: may be null.
         * 
         * @param type
         *            type URI.
         * @return builder
         */
        public Builder type(URI type) {
            // A null type is resolved on read to a tag URI built from the error code, e.g. code
            // "InvalidParameter" gives tag:oracle.com,2020:error/InvalidParameter.
            this.type = type;
            return this;
        }

        /** Error code. */
        private final ErrorCode errorCode;

        /** The log level that should be used when connecting to a log event. */
        private Level logLevel;

        /** Human readable title. */
        private Translatable title;

        /** The URI of the problem type. */
        private URI type;
    }

    /** Signals problem instances. */
    static public class Instance implements LogLevelTrait {

        /** Builder. */
        static public class Builder {

            /**
             * Construct or use a overriding factory, e.g. {@link Problem#instance()}
             * 
             * @param problem
             *            problem being occurrence of.
             */
            private Builder(Problem problem) {
                // The list belongs to the builder. Instance copies it, so one builder can keep
                // adding reasons after earlier builds.
                this.problem = problem;
                reasons = new ArrayList<>();
            }

            /**
             * Build as-is.
             *
             * @return instance.
             */
            public Instance build() {
                // Only stores the parts. Which message wins is decided later by
                // Instance.message(), not here.
                return new Instance(problem, requestId, message, productErrorMessage, uri, exception,
                                reasons);
            }

            /**
             * Set the exception.
             *
             * @param exception
             *            may be null.
             * @return builder.
             */
            public Builder exception(Throwable exception) {
                this.exception = exception;
                return this;
            }

            /**
             * Override or re-specify the message. Avoid if possible but may have to filter messages for specific cases.
             * 
             * @param message
             *            message for this instance.
             * 
             * @return builder.
             * @see ProductErrorMessage#message()
             */
            public Builder message(Translatable message) {
                this.message = message;
                return this;
            }

            /**
             * Add an explanation.
             * 
             * @param reason
             *            to add
             * @return builder
             */
            @Deprecated
            public Builder reason(Reason reason) {
                // Reasons keep call order. The first one added is the message fallback when
                // neither a product error message nor a message is set.
                reasons.add(reason);
                return this;
            }

            /**
             * Add explanations.
             * 
             * @param reasons
             *            to add
             * @return builder
             */
            @Deprecated
            public Builder reasons(Iterable<Reason> reasons) {
                for (Reason reason : reasons) {
                    reason(reason);
                }
                return this;
            }

            /**
             * Add explanations.
             * 
             * @param reasons
             *            to add
             * @return builder
             */
            @Deprecated
            public Builder reasons(Reason[] reasons) {
                // Arrays.asList wraps the array without copying. A null array throws
                // NullPointerException.
                return reasons(Arrays.asList(reasons));
            }

            /**
             * Set the ECID (unique per request identifier).
             * 
             * @param requestId
             *            value of ECID
             * @return builder
             */
            public Builder requestId(RequestIdentifier requestId) {
                // Feeds the default instance URI unless uri(URI) is also set, in which case the
                // explicit URI wins.
                this.requestId = requestId;
                return this;
            }

            /**
             * Override the default of using the ECID. Prefer using the default.
             * 
             * @param uri
             *            an arbitrary value, but must not change over time.
             * @return this.
             */
            public Builder uri(URI uri) {
                this.uri = uri;
                return this;
            }

            /**
             * Construct this instance from the provided error message and override as many as needed.
             * 
             * @param productErrorMessage
             *            to use and override.
             * @return this
             */
            public Builder using(ProductErrorMessage productErrorMessage) {
                // When set, its message outranks message(Translatable) in Instance.message(). It
                // is also the only source of action, cause and id.
                this.productErrorMessage = productErrorMessage;
                return this;
            }

            /** Exception. */
            private Throwable exception;

            /** Message. */
            private Translatable message;

            /** Problem. */
            private final Problem problem;

            /** Error. */
            private ProductErrorMessage productErrorMessage;

            /** Reasons. */
            private final List<Reason> reasons;

            /** Unique identifier for each request. */
            private RequestIdentifier requestId;

            /** Unique value. */
            private URI uri;
        }

        /**
         * Construct with all parts supplied.
         * 
         * @param problem
         *            problem.
         * @param requestId
         *            ECID of the request.
         * @param message
         *            of this instance or null to use the message in the product error. If both null fall back to
         *            the first reason or the error code message.
         * @param productErrorMessage
         *            with parts be reused or overridden.
         * @param uri
         *            to identify the instance, if null use default.
         * @param exception
         *            if any.
         * @param reasons
         *            of the failure, not normally needed and may not be useful but allows developers to drill-down.
         */
        private Instance(
                        Problem problem,
                        RequestIdentifier requestId,
                        Translatable message,
                        ProductErrorMessage productErrorMessage,
                        URI uri,
                        Throwable exception, List<Reason> reasons) {
            this.problem = problem;
            this.requestId = requestId;
            this.message = message;
            this.productErrorMessage = productErrorMessage;
            this.uri = uri;
            this.exception = exception;
            // Copies into an unmodifiable list. The builder's list can keep changing, and callers
            // of reasons() get UnsupportedOperationException on modification.
            this.reasons = copy(reasons);
        }

        /**
         * Explanation of the action that can be taken, or null if unknown.
         * 
         * @return action.
         * @see ProductErrorMessage#action()
         */
        public Translatable action() {
            // No fallback: without a product error message the action is always null.
            return productErrorMessage == null ? null : productErrorMessage.action();
        }

        /**
         * Explanation of the cause. This should not change for the same message over time. Or null if unknown.
         * 
         * @return cause.
         * @see ProductErrorMessage#cause()
         */
        public Translatable cause() {
            return productErrorMessage == null ? null : productErrorMessage.cause();
        }

        /**
         * Shortcut for accessing error code, i.e. {@code problem().errorCode().code()}
         * 
         * @return error code.
         */
        public String code() {
            return problem().errorCode().code();
        }

        /**
         * The error exception.
         *
         * @return The exception that was throw or null if no exception was thrown.
         */
        public Throwable exception() {
            return exception;
        }

        /**
         * Unique identifier for the message. Or null if none is provided.
         * 
         * @return identifier.
         * @see ProductErrorMessage#id()
         */
        public ProductErrorMessage.Identifier id() {
            return productErrorMessage == null ? null : productErrorMessage.id();
        }

        @Override
        public Level logLevel() {
            // An instance has no level of its own. It always reports the problem's level, which
            // may be null.
            return problem().logLevel();
        }

        /**
         * Human readable explanation specific to the problem instance. Uses the product error message, then the
         * message of this instance, then the first reason and finally the error code message.
         * 
         * @return message.
         * @see ProductErrorMessage#message()
         */
        public Translatable message() {
            // Precedence is product error message, then this instance's message, then the first
            // reason, then the error code message.
            if (productErrorMessage == null) {
                if (message == null) {
                    // The reasons list is never null here because the constructor copies it, but
                    // it may be empty.
                    Reason reason = Iterables.first(reasons);
                    return reason == null ? problem.errorCode().message() : reason.reason();
                } else {
                    return message;
                }
            } else {
                return productErrorMessage.message();
            }
        }

        /**
         * The generic aspects of the problem instance.
         * 
         * @return problem
         */
        public Problem problem() {
            return problem;
        }

        /**
         * The product error message, when {@link #message()} is not useful.
         * 
         * @return error message or null if none provided.
         */
        public ProductErrorMessage productErrorMessage() {
            return productErrorMessage;
        }

        /**
         * Explanations that caused this instance to be raised.
         * 
         * NOTE: Reasons are exposed with {@link #message()} so they should be i18n-ed.
         * 
         * @return reasons that caused this instance, not normally useful but helps developer drill-down. Never null,
         *         always copy, may be empty.
         */
        @Deprecated
        public List<Reason> reasons() {
            return reasons;
        }

        /** The ECID of the request. */
        public RequestIdentifier requestId() {
            return requestId;
        }

        /**
         * Get a human readable title that summarises the problem. E.g. a title that helps a user search for a solution.
         * Returns null if the {@link #message()} should be used instead.
         * 
         * @return title
         * @see Problem#title()
         */
        public Translatable title() {
            // The message is resolved first because the title is suppressed when equal to it. With
            // no title, product message, message or reasons, both resolve to the error code
            // message, so null is returned.
            Translatable message = message();
            Translatable title = problem().title();
            return title.equals(message) ? null : title;
        }

        @Override
        public String toString() {
            StringBuilder builder = new StringBuilder();
            builder.append("Instance [exception=");
            builder.append(exception);
            builder.append(", message=");
            builder.append(message);
            builder.append(", problem=");
            builder.append(problem);
            builder.append(", productErrorMessage=");
            builder.append(productErrorMessage);
            builder.append(", reasons=");
            builder.append(reasons);
            builder.append(", requestId=");
            builder.append(requestId);
            builder.append(", uri=");
            builder.append(uri);
            builder.append("]");
            return builder.toString();
        }

        /**
         * Shortcut to, i.e. {@code problem().type()}.
         * 
         * @return type
         * @see Problem#type()
         */
        public URI type() {
            return problem().type();
        }

        /**
         * URI for this (individual) problem instance. If not set, a tag URI derived from the request identifier is
         * used.
         * 
         * <pre>
         * <code>tag:oracle.com,2020:ecid/1234567890:ABCDEFGH</code>
         * </pre>
         * 
         * @return instance URI
         */
        public URI uri() {
            // Computed on every call rather than cached. A request identifier R gives
            // tag:oracle.com,2020:ecid/ followed by R.
            return uri == null ? instance(requestId()) : uri;
        }

        /**
         * Shortcut to build a new copy but with a new {@link #requestId() ECID}.
         * 
         * @param newEcid
         *            of the new instance.
         * @return new instance.
         */
        public Instance with(RequestIdentifier newEcid) {
            // An explicit URI is carried over, so with such a URI the new ECID does not change
            // uri(). Reasons are copied again.
            return new Instance(problem, newEcid, message, productErrorMessage, uri, exception, reasons);
        }

        /**
         * The exception, maybe null if none set.
         */
        private final Throwable exception;

        /** Specific error message. */
        private final Translatable message;

        /** The problem being an instance of. */
        private final Problem problem;

        /**
         * Error message for this instance, important when a product error has more details that this instance
         * represents, such as a resource identifier. See {@link ProductErrorMessage#message()}.
         * 
         * May be null.
         */
        private final ProductErrorMessage productErrorMessage;

        /**
         * Explanations that led to this instance, never null, may be empty. Care should be taken when exposing reasons
         * as they may detail to much of how the product is implement.
         */
        private final List<Reason> reasons;

        /**
         * See {@link #uri()}
         */
        private final URI uri;

        /**
         * Unique global identifier of a request (ECID), used for the default instance URI.
         */
        private final RequestIdentifier requestId;
    }

    /**
     * The error code of the problem.
     * 
     * @return error code
     */
    public ErrorCode errorCode() {
        return errorCode;
    }

    /**
     * Create and populate the builder. This is used by implementations report specific instances.
     * 
     * @return builder to use with {@link #errorCode()}.
     */
    public Instance.Builder instance() {
        // Each call gives a fresh builder bound to this problem. Builders share nothing with each
        // other.
        return new Instance.Builder(this);
    }

    @Override
    public Level logLevel() {
        return logLevel;
    }

    /**
     * Create a builder from an existing instance, typically the problem is altered.
     * 
     * @return builder
     */
    public Builder modify() {
        // Copies the stored title and type, not their fallbacks, so unset values stay unset. The
        // error code cannot be changed here; use builder() for a different code.
        return builder(errorCode, logLevel).title(title).type(type);
    }

    /**
     * Human readable title that summarises the problem. Returns the {@link ErrorCode#message() message} of the error
     * code if this was not specified.
     * 
     * Guidelines.
     * 
     * <li>Keep short. <li>This value should not change if the problem still persists even if the details are slightly
     * different. For example, if authorization was required and user was not authorized the use the same title for
     * authorized, not auth, access denied, etc.., problems.
     * 
     * @return title
     */
    public Translatable title() {
        // Resolved per call, so a problem without a title always mirrors the error code's message.
        return title == null ? errorCode.message() : title;
    }

    @Override
    public String toString() {
        StringBuilder b = new StringBuilder();
        b.append("Problem [errorCode=");
        b.append(errorCode);
        b.append(", logLevel=");
        b.append(logLevel);
        b.append(", title=");
        b.append(title);
        b.append(", type=");
        b.append(type);
        b.append("]");
        return b.toString();
    }

    /**
     * The URI that identifies the problem. If the type was set, it is used; otherwise a tag URI derived from the
     * error code. This value is used for {@link Instance#type()}.
     * 
     * @return type URI.
     * @see #type(ErrorCode)
     */
    public URI type() {
        // An explicit type wins. Otherwise the tag URI is derived from the error code's code
        // string on each call.
        return type == null ? type(errorCode) : type;
    }

    /**
     * Create a builder for the problem represented by the supplied {@link ErrorCode} and {@link Level}. If
     * {@link Problem#title()} is not set, {@link ErrorCode#message()} is used.
     * 
     * @param errorCode
     *            A arbitrary error code.
     * @param logLevel
     *            level to use when connecting to a log event.
     * 
     * @return a builder for a problem
     */
    static public Builder builder(ErrorCode errorCode, Level logLevel) {
        // No null checks on either argument.
        return new Builder(errorCode, logLevel);
    }

    /**
     * Tag URI for an instance identified by the provided ECID.
     *
     * @param requestId
     *            ECID, null is not allowed.
     * @return instance URI
     */
    static private URI instance(RequestIdentifier requestId) {
        // The ECID text is appended directly after the ecid/ path.
        return tag(TAG_ECID_PREFIX, requestId);
    }

    /**
     * The built in auditor log level. Should be used for all audit messages that would not otherwise be logged.
     *
     * @see #USER_ERROR
     */
    static public final Level AUDIT = Level.INFO;

    /** Level of a redirect. */
    static public final Level REDIRECT = Level.FINER;

    /**
     * The built in non-auditor log level. Should be used for all fatal scenarios.
     */
    static public final Level SERVER_ERROR = Level.SEVERE;

    /**
     * The build in trace log level. Should be used when tracing.
     */
    static public final Level TRACE = Level.FINE;

    /**
     * The built in user error log level. Should be used when reporting faults that are likely to show up in normal
     * operations.
     */
    static public final Level USER_ERROR = Level.FINER;

    /**
     * Constructor, marked as private to make explicit that this object is immutable and thus instances should be built
     * using the builders; {@link Builder} and or {@link Instance.Builder}.
     * 
     * @param errorCode
     *            error code
     * @param logLevel
     *            log level
     * @param type
     *            type.
     * @param title
     *            if null, which is typically the case, the {@link ErrorCode#message()} is used.
     */
    private Problem(ErrorCode errorCode, Level logLevel, URI type, Translatable title) {
        // No validation. Null title and type are allowed and resolved by title() and type().
        this.errorCode = errorCode;
        this.logLevel = logLevel;
        this.type = type;
        this.title = title;
    }

    /**
     * Copy the items to an immutable list, allows the source agent to continue to add/remove.
     * 
     * @param items
     *            to add. not null.
     * @return copy
     */
    private static final <T> List<T> copy(Collection<? extends T> items) {
        // Copies into a new ArrayList before wrapping, so later changes to the source list do not
        // show through the unmodifiable view. Null items throws NullPointerException.
        return Collections.unmodifiableList(new ArrayList<>(items));
    }

    /**
     * Create a tag URI.
     * 
     * @param tagPrefix
     *            the prefix for the specification. E.g. {@link #TAG_ERROR_PREFIX}
     * @param suffix
     *            entity specific suffix.
     *
     * @return tag URI
     */
    static private URI tag(String tagPrefix, CharSequence suffix) {
        try {

            // The scheme-specific part is the prefix followed by the suffix, e.g.
            // oracle.com,2020:error/ plus the code.
            StringBuilder ssp = new StringBuilder(tagPrefix);

            ssp.append(suffix);

            // The scheme, scheme-specific part and fragment constructor quotes characters not
            // legal in a URI instead of rejecting them.
            URI uri = new URI(TAG_SCHEME, ssp.toString(), null);
            return uri;
        } catch (URISyntaxException e) {
            // Rethrown unchecked so type() and uri() need no throws clause.
            throw new IllegalStateException(e);
        }
    }

    /**
     * Tag URI for the provided error.
     * 
     * @param errorCode
     *            code of error.
     * @return tag URI
     */
    static private URI type(ErrorCode errorCode) {
        // The code string is used verbatim as the last segment.
        return tag(TAG_ERROR_PREFIX, errorCode.code());
    }

    /** Tag authority. */
    static private final String TAG_AUTHORITY = "oracle.com,2020";

    /**
     * Path for error prefix, see above. Note the trailing slash. Use
     * {@link #tag(String, CharSequence)}
     */
    static private final String TAG_ERROR_PATH = "error/";

    /** ECID path */
    static private final String TAG_ECID_PATH = "ecid/";

    /** Standard prefix for error. See above. */
    static private final String TAG_ERROR_PREFIX = TAG_AUTHORITY + ":" + TAG_ERROR_PATH;

    /** Standard prefix for ECID. See above. */
    static private final String TAG_ECID_PREFIX = TAG_AUTHORITY + ":" + TAG_ECID_PATH;

    /** Use The tag scheme. See TAG_ERROR_PREFIX */
    static private final String TAG_SCHEME = "tag";

    /** Error code. */
    private final ErrorCode errorCode;

    /** The log level that should be used when connecting to a log event. */
    private final Level logLevel;

    /** Human readable title. */
    private final Translatable title;

    /** See {@link #type()} */
    private final URI type;
}
