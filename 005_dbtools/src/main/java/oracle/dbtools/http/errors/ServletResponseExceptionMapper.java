package oracle.dbtools.http.errors;

import oracle.dbtools.common.TranslatableException;
import oracle.dbtools.common.TranslatableMessage;
import oracle.dbtools.common.errors.ServiceUnavailableTrait;
import oracle.dbtools.common.jdbc.ConnectionPoolException;
import oracle.dbtools.http.HttpMessages;

/**
 * Defines a standard mapping from non {@link ServletResponseException}
 * exceptions into {@link ServletResponseException} exceptions.
 * 
 */
public class ServletResponseExceptionMapper
{
    /**
     * Maps the specified throwable into a {@link ServletResponseException}. If
     * the throwable is already a {@link ServletResponseException}, then the
     * throwable is cast it and returned.
     * 
     * <p>
     * For a non {@link ServletResponseException}, the mapping is as follows:
     * <ul>
     * <li>{@link ConnectionPoolException} -> {@link ServiceUnavailableException}</li>
     * <li>{@link ServiceUnavailableTrait} -> {@link ServiceUnavailableException}</li>
     * <li>{@link TranslatableException} -> {@link InternalServerException}</li>
     * <li>{@link Throwable} -> {@link InternalServerException}</li>
     * </ul>
     * 
     * 
     * @param t the throwable.
     * 
     * @return the {@link ServletResponseException}.
     */
    public ServletResponseException mapError(Throwable t)
    {
        // An existing ServletResponseException passes through unchanged, so mapping an already
        // mapped error a second time keeps its status and reasons.
        if (t instanceof ServletResponseException)
            return (ServletResponseException) t;

        // Order matters: these checks run from the most specific case to the catch-all, and the
        // first match wins. A ConnectionPoolException that also carried the trait would take this
        // branch.
        if (t instanceof ConnectionPoolException) {
            ConnectionPoolException e = (ConnectionPoolException) t;
            return new ServiceUnavailableException(ServiceUnavailableException.SERVER_ERROR, t, Reason.reason("pool", e.getTranslatableMessage()));
        }

        // For trait carriers the reasons come from the throwable itself, so no extra message is
        // built here.
        if (t instanceof ServiceUnavailableTrait) {
            // Note: we won't add the reason here it's embedded in the trait
            // itself...

            final Iterable<Reason> reasons = Reason.reasons("pool", t);
            return new ServiceUnavailableException(ServiceUnavailableException.SERVER_ERROR, t, reasons);
        }

        // Translatable errors keep their own message as the reason but still map to a 500.
        if (t instanceof TranslatableException) {
            final Reason reason = Reason.reason("error", ((TranslatableException) t).getTranslatableMessage());
            return new InternalServerException(t, reason);
        }

        // Anything else is reported as an unexpected error
        final Reason reason = Reason.reason("error", new TranslatableMessage(HttpMessages.class,
                                                                             "UnexpectedError",
                                                                             "",
                                                                             new Object[]{t.getMessage()}));
        // The reason carries t.getMessage(), which may be null when the throwable has no message.
        return new InternalServerException(t, reason);
    }

}
