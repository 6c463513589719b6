/*
 * Turns a ConnectionPoolException into a translatable exception that reports a service-unavailable
 * error, a list of reasons and a log level. The public constructor copies the pool exception's
 * error and message and keeps the pool exception as the cause. It also builds one Reason from the
 * cause's id string and message, and the private constructor stores all of it. logLevel then maps
 * a missing target to a milder level than any other outage.
 */
package oracle.dbtools.url.mapping;

import java.util.logging.Level;

import oracle.dbtools.common.TranslatableExceptionBase;
import oracle.dbtools.common.errors.LogLevelTrait;
import oracle.dbtools.common.errors.ServiceUnavailableError;
import oracle.dbtools.common.errors.ServiceUnavailableTrait;
import oracle.dbtools.common.jdbc.ConnectionPoolException;
import oracle.dbtools.common.util.Iterables;
import oracle.dbtools.http.errors.HasReasons;
import oracle.dbtools.http.errors.Reason;
import oracle.dbtools.plugin.api.i18n.Translatable;

/**
 * Exception thrown for a target service which is not currently available.
 */
public class TargetNotAvailableException extends TranslatableExceptionBase implements ServiceUnavailableTrait, HasReasons, LogLevelTrait {

    public TargetNotAvailableException(final ConnectionPoolException cause) {
        this(cause.error(),
                cause.getTranslatableMessage(),
                cause,
                Reason.reason(cause.id().toString(), cause.getTranslatableMessage()));
    }

    @Override
    public ServiceUnavailableError error() {
        return error;
    }

    @Override
    public Level logLevel() {
        // Only an error flagged as does-not-exist drops to WARNING; every other error is logged as
        // SEVERE.
        if(error.isDoesNotExist()) {
            return Level.WARNING;
        } else {
            return Level.SEVERE;
        }
    }

    @Override
    public Iterable<Reason> reasons() {
        return reasons;
    }

    private TargetNotAvailableException(final ServiceUnavailableError error,
                                        final Translatable message,
                                        final Throwable cause,
                                        final Reason... reasons) {
        super(message, cause);
        this.error = error;
        // Wraps the varargs array as an Iterable; through the public constructor it holds exactly
        // one Reason.
        this.reasons = Iterables.iterable(reasons);
    }

    private final ServiceUnavailableError error;
    private final Iterable<Reason> reasons;

    private static final long serialVersionUID = 8453514661488707490L;
}
