package oracle.dbtools.http.forwarding;

import java.io.IOException;
import java.time.Clock;
import java.util.Locale;

import javax.inject.Inject;
import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.dbtools.common.TranslatableMessage;
import oracle.dbtools.common.headers.InternalHeaders;
import oracle.dbtools.common.mime.ContentTypes;
import oracle.dbtools.http.HttpHeader;
import oracle.dbtools.http.HttpMessages;
import oracle.dbtools.http.filters.HttpFilter;
import oracle.dbtools.http.filters.StreamingFiltersOrder;
import oracle.dbtools.plugin.api.di.annotations.Priority;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.json.JSONStreams;
import oracle.dbtools.plugin.api.json.JSONWriter;

/**
 * Determines if a forwarding request failed, and sets the appropriate headers
 * before sending the response.
 * 
 */
@Provides(Filter.class)
@Priority(ring = 0, value = StreamingFiltersOrder.FORWARDING_FAILED)
public class ForwardingFailedFilter extends HttpFilter
{
    /**
     * Clock supplies the Date header value, so tests can fix the time.
     */
    private final Clock clock;

    private final JSONStreams json;

    /**
     * Warning code written at the start of the Warning header.
     */
    private static final int WARNING_CODE = 299;

    @Inject
    ForwardingFailedFilter(Clock clock, JSONStreams json)
    {
        this.clock = clock;
        this.json = json;
    }

    @Override
    protected void doFilter(HttpServletRequest request,
            HttpServletResponse response, FilterChain chain)
            throws IOException, ServletException
    {

        // Only runtime exceptions are inspected; IOException and ServletException pass straight
        // through.
        try
        {
            chain.doFilter(request, response);
        } catch (final RuntimeException forwardingFailed)
        {

            // Verify that forwarding failed, otherwise rethrow the exception.
            if (!forwardingFailed(response))
                throw forwardingFailed;

            // Write a problem json describing the failed forward.
            handleForwardingNotFoundResource(request, response);
        }
    }

    /**
     * Factory to produce a Warning Header to be added to a HttpServletResponse.
     * The format for the header is:
     *
     * WarningCode - "WarningDescription" "WarningDate"
     *
     * @param title
     *            the title to use for the warning description
     * @param response
     *            the response object in which we add the date
     * @return the warning header as a string
     */
    private String buildWarningHeader(final String title,
            final HttpServletResponse response)

    {
        // The Date header is set first and then read back, so the Warning text carries exactly the
        // date value the response sends.
        response.setDateHeader(HttpHeader.DATE.toString(),
                clock.instant().toEpochMilli());
        final StringBuilder warningMessage = new StringBuilder();
        warningMessage.append(WARNING_CODE);
        warningMessage.append(" - ");
        warningMessage.append("\"");
        warningMessage.append(title.toString());
        warningMessage.append("\" ");
        warningMessage.append("\"");
        warningMessage
                .append(response.getHeader(HttpHeader.DATE.toString()));
        warningMessage.append("\"");
        return warningMessage.toString();
    }

    /**
     * Verifies if the forwarding process itself failed
     * 
     * @param response
     *            the response containing the forwarding headers
     * @return true if the forwarding process failed, false otherwise.
     */
    private boolean forwardingFailed(final HttpServletResponse response)
    {
        // Both Content-Location and the internal status header are set during a forward in
        // ForwardingFilter, so their joint presence marks a failure raised inside the forwarded
        // request.
        return response.containsHeader(HttpHeader.CONTENT_LOCATION.toString())
                && response.containsHeader(
                        InternalHeaders.STATUS_CODE.toString());
    }

    /**
     * Function that write a ProblemJSON as response body, all the headers were
     * reset when the forwarding request was invoked, that is why all the headers
     * are created within this function.
     * 
     * @param request
     *            Request from the client
     * @param response
     *            Response to be sent back to the client
     * @throws IOException
     *             if writing the response body fails.
     */
    private void handleForwardingNotFoundResource(
            final HttpServletRequest request,
            final HttpServletResponse response) throws IOException
    {

        // Default response message used to generate a response back to the
        // client with information on the problem.
        // Title message of the error response.
        final TranslatableMessage title = new TranslatableMessage(
                HttpMessages.class, "FORWARD_ERROR_TITLE", "", new Object[]
                {});
        // Detail message of the error response.
        final TranslatableMessage detail = new TranslatableMessage(
                HttpMessages.class, "FORWARD_ERROR_DESCRIPTION", "",
                new Object[]
                {});

        // Locale of the request to attempt to translate to the request locale
        // preferences
        final Locale requestLocale = request.getLocale();

        // Set Headers to the response message:
        // Content-Location is removed
        response.setHeader(HttpHeader.CONTENT_LOCATION.toString(), null);
        // Content-Type application/problem+json
        response.setContentType(ContentTypes.PROBLEM_JSON.toString());
        // Add Date & Warning Headers
        response.setHeader(HttpHeader.WARNING.toString(),
                buildWarningHeader(title.toString(), response));

        // Write the body of the response.
        try (final JSONWriter jsonWriter = json
                .jsonWriter(response.getWriter()))
        {
            // The body has only the title and detail, translated into the request locale; the
            // Warning header uses the untranslated title.
            jsonWriter.startObject();
            jsonWriter.property("title", title.toString(requestLocale));
            jsonWriter.property("detail", detail.toString(requestLocale));
            jsonWriter.endObject();
            jsonWriter.flush();
        }
    }

}
