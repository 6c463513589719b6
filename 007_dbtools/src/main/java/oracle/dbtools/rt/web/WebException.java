/*
 * An exception that carries an HTTP status code and optional details: reasons, allowed methods, an
 * entity tag and a public flag. Static factories create one per status and use fluent
 * package-private setters to attach the details. response turns the exception into an entity with
 * no body whose headers carry the status code, the Allow list, the error reasons and the public
 * flag. getMessage derives its text from the reasons or the cause rather than from a stored
 * message.
 */
package oracle.dbtools.rt.web;

import oracle.dbtools.http.errors.Reason;
import oracle.dbtools.http.HttpHeader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import oracle.dbtools.apex.ErrorResponses;
import oracle.dbtools.common.headers.HttpHeaderValue;
import oracle.dbtools.common.util.Iterables;
import oracle.dbtools.common.util.MissingFormFieldException;
import oracle.dbtools.common.util.NullOrEmpty;
import oracle.dbtools.plugin.api.servlet.EntityTag;
import oracle.dbtools.rt.entity.Entities;
import oracle.dbtools.rt.entity.Entity;
import oracle.dbtools.rt.entity.EntityHeadersBuilder;
import oracle.dbtools.rt.locale.LocalePreference;

public class WebException extends ResponseException {

    private static final long serialVersionUID = -62_800_217_304_156_797L;

    /**
     * Protected, so instances come from the static factories, all of which go through
     * webException.
     */
    protected WebException(final HttpStatusCode statusCode) {
        this.statusCode = statusCode;
    }

    public Iterable<String> allowableMethods() {
        return allowableMethods;
    }

    /**
     * Fluent wrapper around initCause. Java lets a Throwable's cause be set at most once, so a
     * second call throws IllegalStateException.
     */
    public WebException cause(final Throwable cause) {
        initCause(cause);
        return this;
    }

    @Override
    @SuppressWarnings("null")
    public String getMessage() {
        // Joins the reasons with spaces whenever any exist or the status is BAD_REQUEST. A 500
        // error with a cause reports the cause's message. Any other case falls back to the
        // standard message.
        if ((HttpStatusCode.BAD_REQUEST == statusCode) ||
            (reasons.size() > 0)) return Iterables.join(reasons,
                                              " ");
        else if ((HttpStatusCode.INTERNAL_SERVER_ERROR == statusCode) && (getCause() != null)) return getCause().getMessage();
        else return super.getMessage();
    }

    public boolean isError() {
        return ErrorResponses.isError(statusCode.statusCode());
    }

    public Iterable<Reason> reasons() {
        return reasons;
    }

    public EntityTag entityTag() {
        return entityTag;
    }

    /**
     * Appends to the existing list rather than replacing it, so repeated calls accumulate reasons,
     * duplicates included.
     */
    public WebException reasons(final Iterable<Reason> reasons) {
        Iterables.add(this.reasons,
                      reasons);
        return this;
    }

    public WebException reasons(final Reason... reasons) {
        reasons(Iterables.iterable(reasons));
        return this;
    }

    @Override
    public Entity response(final RequestEntity request) throws IOException {
        final LocalePreference localePreference = LocalePreference.preference(request);
        final EntityHeadersBuilder headers = Entities.headers();
        // This header is set for every status.
        headers.header("X-APEX-STATUS-CODE",
                       Integer.toString(statusCode().statusCode()));
        // The Allow header is written only for 405, using the list given to methodNotAllowed,
        // joined with a comma and a space.
        if (HttpStatusCode.METHOD_NOT_ALLOWED == statusCode) {
            headers.header(HttpHeader.ALLOW,
                           Iterables.join(allowableMethods(),
                                ", "));
        }

        final Iterator<Reason> reasons = reasons().iterator();

        if (reasons.hasNext()) {
            final List<HttpHeaderValue> allErrors = new ArrayList<>();
            while (reasons.hasNext()) {
                final HttpHeaderValue.Builder errors = HttpHeaderValue.builder();
                final Reason reason = reasons.next();
                final String error = reason.target();
                // Reasons with a null or empty target are skipped entirely, even if they have a
                // description. For example, a reason with target name and description required
                // gives one header value with error=name and an extended error_description
                // parameter.
                if (!NullOrEmpty.nullOrEmpty(error)) {
                    errors.parameter("error",
                                     error);
                    final String description = reason.toString(localePreference);
                    if (!NullOrEmpty.nullOrEmpty(description)) {
                        errors.extendedParameter("error_description",
                                                 description);
                    }
                    allErrors.add(errors.build());
                }
            }
            // Values are joined with a comma and a space. If every reason lacks a target, the
            // header is still set, to the join of an empty list.
            headers.header(CustomHttpHeader.ERROR_REASON,
                           Iterables.join(allErrors,
                                ", "));
        }
        // Resources count as public by default, so this header appears only after
        // publicResource(false).
        if (!publicResource) {
            headers.header("X-APEX-PUBLIC",
                           "false");
        }

        // The entity has no body; WebErrorResponses supplies an HTML body when the status allows
        // one.
        return Entities.entity(null,
                      headers.build());
    }

    public HttpStatusCode statusCode() {
        return statusCode;
    }

    @Override
    public String toString() {
        final StringBuilder builder = new StringBuilder();
        builder.append("WebException [statusCode=");
        builder.append(statusCode);
        if (!NullOrEmpty.nullOrEmpty(reasons)) {
            builder.append(", reasons=");
            builder.append(reasons);
        }
        if (!NullOrEmpty.nullOrEmpty(allowableMethods)) {
            builder.append(", allowableMethods=");
            builder.append(allowableMethods);
        }
        builder.append("]");
        return builder.toString();
    }

    WebException allowableMethods(final Iterable<String> allowableMethods) {
        this.allowableMethods = allowableMethods;
        return this;
    }

    /**
     * Passing true keeps the resource public; passing false makes response add X-APEX-PUBLIC:
     * false.
     */
    WebException publicResource(final boolean protectedResource) {
        this.publicResource = protectedResource;
        return this;
    }

    WebException entityTag(final EntityTag entityTag) {
        this.entityTag = entityTag;
        return this;
    }

    private Iterable<String> allowableMethods;
    private boolean publicResource = true;
    /**
     * A final, mutable list, filled only through the reasons methods.
     */
    private final List<Reason> reasons = new ArrayList<>();

    private final HttpStatusCode statusCode;

    private EntityTag entityTag;

    public static WebException badRequest(final Iterable<Reason> reasons) {
        return webException(HttpStatusCode.BAD_REQUEST)
                                                       .reasons(reasons);
    }

    /**
     * The reason targets the missing field name and uses the exception's translatable message, and
     * the exception itself is kept as the cause.
     */
    public static WebException badRequest(final MissingFormFieldException missingField) {
        return webException(HttpStatusCode.BAD_REQUEST)
                                                       .reasons(Reason.reason(missingField.missingField(),
                                                                       missingField.getTranslatableMessage()))
                                                       .cause(missingField);
    }

    public static WebException badRequest(final Reason... reasons) {
        return badRequest(Iterables.iterable(reasons));
    }

    public static WebException forbidden() {
        return webException(HttpStatusCode.FORBIDDEN);
    }

    public static WebException internalError(final Throwable cause,
                                             final Reason... reasons) {
        final WebException e = webException(HttpStatusCode.INTERNAL_SERVER_ERROR);
        // A null cause is skipped, which leaves the cause unset so a later cause call can still
        // set it once.
        if (null != cause) e.cause(cause);
        e.reasons(Iterables.iterable(reasons));
        return e;
    }

    public static WebException methodNotAllowed(final Iterable<String> allowableMethods) {
        return webException(HttpStatusCode.METHOD_NOT_ALLOWED)
                                               .allowableMethods(allowableMethods);
    }

    public static WebException notAuthorized() {
        return webException(HttpStatusCode.UNAUTHORIZED);
    }

    public static WebException notFound() {
        return webException(HttpStatusCode.NOT_FOUND);
    }

    public static WebException notModified(final EntityTag entityTag) {
        return webException(HttpStatusCode.NOT_MODIFIED)
                                         .entityTag(entityTag);
    }

    public static WebException preconditionFailed() {
        return webException(HttpStatusCode.PRECONDITION_FAILED);
    }

    public static WebException serviceUnavailable() {
        return webException(HttpStatusCode.SERVICE_UNAVAILABLE);
    }

    public static WebException unsupportedMediaType() {
        return webException(HttpStatusCode.UNSUPPORTED_MEDIA_TYPE);
    }

    /**
     * The single creation point used by every factory method above.
     */
    static WebException webException(final HttpStatusCode statusCode) {
        return new WebException(statusCode);
    }
}
