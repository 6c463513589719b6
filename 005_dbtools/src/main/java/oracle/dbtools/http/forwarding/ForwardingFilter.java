/*
 * Performs server-side forwards requested by handlers. After the rest of the chain runs, a FORWARD
 * internal header on the response triggers the forward. The target is resolved and checked to lie
 * within the context path, and the response is reset with the handler's status kept. Location and
 * Content-Location are set, and the chain runs again with a GET for the target path and a wrapped
 * response. The wrapper pins the headers set here and drops changes to status, errors and
 * redirects, so the forwarded resource contributes only the body and other headers.
 */
package oracle.dbtools.http.forwarding;

import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Set;
import java.util.TreeSet;

import javax.inject.Inject;
import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpServletResponseWrapper;

import oracle.dbtools.common.headers.InternalHeaders;
import oracle.dbtools.common.util.PrimitiveTypes;
import oracle.dbtools.common.util.URIs;
import oracle.dbtools.http.HttpHeader;
import oracle.dbtools.http.HttpMethod;
import oracle.dbtools.http.errors.InternalServerException;
import oracle.dbtools.http.filters.HttpFilter;
import oracle.dbtools.http.filters.RetargettingFiltersOrder;
import oracle.dbtools.http.servlet.HttpRequests;
import oracle.dbtools.http.servlet.ServletResponseListener;
import oracle.dbtools.http.servlet.ServletResponseState;
import oracle.dbtools.http.servlet.UriRequest;
import oracle.dbtools.plugin.api.di.annotations.Priority;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.logging.Log;

@Provides(Filter.class)
@Priority(ring = 3, value = RetargettingFiltersOrder.FORWARDING)
public class ForwardingFilter extends HttpFilter
{

    /**
     * Wraps the response to shield the headers and status chosen before the forward. The target
     * must implement ServletResponseState, or an IllegalArgumentException is thrown. Listener
     * registration and requiresResponseBody delegate to it, so response filters keep working
     * during the second pass.
     */
    private static class ForwardedResponse extends HttpServletResponseWrapper
            implements ServletResponseState
    {
        private ServletResponseState state;

        /**
         * Names are stored in lower case and looked up in lower case, so a pinned
         * "Content-Location" also blocks "content-location".
         */
        private final Set<String> immutableHeaders;

        ForwardedResponse(HttpServletResponse target,
                CharSequence... immutableHeaders)
        {
            super(target);
            if (target instanceof ServletResponseState)
            {
                this.state = (ServletResponseState) target;
                this.immutableHeaders = new TreeSet<>();
                for (final CharSequence header : immutableHeaders)
                {
                    this.immutableHeaders.add(header.toString().toLowerCase());
                }
            } else
            {
                throw new IllegalArgumentException();
            }
        }

        /**
         * The date and int variants are routed through addHeader and setHeader.
         * HttpServletResponseWrapper would otherwise pass them straight to the wrapped response
         * and skip the ignored() check.
         */
        @Override
        public void addDateHeader(String name, long date)
        {
            addHeader(name, fromDate(date));
        }

        @Override
        public void addHeader(String name, String value)
        {
            if (!ignored(name))
                super.addHeader(name, value);
        }

        @Override
        public void addIntHeader(String name, int value)
        {
            addHeader(name, PrimitiveTypes.string(value));
        }

        @Override
        public ServletResponseState addListener(
                ServletResponseListener listener)
        {
            return state.addListener(listener);
        }

        @Override
        public boolean requiresResponseBody()
        {
            return state.requiresResponseBody();
        }

        /**
         * These no-ops, together with sendRedirect and both setStatus overloads, keep the status
         * reapplied before the second pass. They also stop the forwarded resource from turning the
         * response into an error or a redirect.
         */
        @Override
        public void sendError(int sc) throws IOException
        {
        }

        @Override
        public void sendError(int sc, String msg) throws IOException
        {
        }

        @Override
        public void sendRedirect(String location) throws IOException
        {
        }

        @Override
        public void setDateHeader(String name, long date)
        {
            setHeader(name, fromDate(date));
        }

        @Override
        public void setHeader(String name, String value)
        {
            if (!ignored(name))
                super.setHeader(name, value);
        }

        @Override
        public void setIntHeader(String name, int value)
        {
            setHeader(name, PrimitiveTypes.string(value));
        }

        @Override
        public void setStatus(int sc)
        {
        }

        @Override
        public void setStatus(int sc, String sm)
        {
        }

        @Override
        public String toString()
        {
            return getResponse().toString();
        }

        private String fromDate(long date)
        {
            // The formatter is a static instance shared by all responses, and SimpleDateFormat is
            // not thread-safe, so every use locks on it.
            synchronized (RFC_822_FORMAT)
            {
                return RFC_822_FORMAT.format(new Date(date));
            }
        }

        private boolean ignored(String name)
        {
            return immutableHeaders.contains(name.toLowerCase());
        }

        /**
         * No time zone is set on this formatter, so it formats in the JVM's default zone, and the
         * z pattern letter prints that zone's abbreviation.
         */
        private static final DateFormat RFC_822_FORMAT = new SimpleDateFormat(
                "EEE, dd MMM yyyy HH:mm:ss z", Locale.US);
    }

    private final Log log;

    private final HttpRequests requests;

    @Inject
    ForwardingFilter(Log log, HttpRequests requests)
    {
        this.log = log;
        this.requests = requests;
    }

    @Override
    protected void doFilter(HttpServletRequest request,
            HttpServletResponse response, FilterChain chain)
            throws IOException, ServletException
    {
        // On the first pass the handler runs normally. Forwarding is decided only afterwards, from
        // the headers it left behind.
        chain.doFilter(request, response);
        if (response instanceof ServletResponseState)
        {
            final ServletResponseState responseState = (ServletResponseState) response;
            // This header is set, for example, by ForwardedRequestsProvider. A null value means no
            // forward was requested, and the response is left alone.
            final String forwarded = InternalHeaders.FORWARD.get(response);
            if (forwarded != null)
            {
                // A committed response cannot be reset, so the forward cannot happen and fails as
                // a server error.
                if (response.isCommitted())
                {
                    log.severe("Attempt to forward to: " + forwarded
                            + " failed because the servlet response was already committed");
                    throw new InternalServerException();
                } else
                {
                    // The status is captured before reset() clears it, so it can be reapplied to
                    // the forwarded response.
                    final int status = responseState.getStatus();
                    final UriRequest uri = UriRequest.uriRequest(request);
                    // Lets make sure we forward to a path within the context path
                    // -- never exit.
                    String absUri = uri.resolveLocation(forwarded);
                    // The value is checked here whoever set the header, so a forward can never
                    // leave the context path.
                    if (!URIs.within(uri.getContextPathURI(),
                            URIs.create(absUri)))
                    {
                        // The original path and query string are rebuilt only for the log message
                        // below.
                        final StringBuilder badServletPath = new StringBuilder();
                        badServletPath.append(uri.getURI().getRawPath());
                        final String queryString = uri.getQueryString();
                        if (queryString != null){
                            badServletPath.append("?");
                            badServletPath.append(queryString);
                        }
                        log
                                .severe("Handler for: " + request.getMethod()
                                        + " "                                    
                                        + badServletPath.toString() 
                                        + " attempted to forward request to: "
                                        + absUri
                                        + " which is not permitted because it lies outside the context path of: "
                                        + uri.getContextPathURI()
                                                .toASCIIString());
                        throw new InternalServerException();                        
                    }
                    // The forwarded request's path is the target relative to the context path,
                    // with a slash in front.
                    final String relativePath = URIs.relativeTo(
                            uri.getContextPathURI(), URIs.create(absUri));
                    // The forwarded request always uses GET, whatever the original method was, so
                    // the second pass reads the target resource instead of repeating the handler's
                    // action.
                    final HttpServletRequest forwardedRequest = this.requests
                            .modify(request).method(HttpMethod.GET.method())
                            .path("/" + relativePath).build();
                    // Location is read before reset() clears it. Its presence decides below
                    // whether a Location header is set again.
                    final String existingLocation = responseState
                            .getHeader(HttpHeader.LOCATION.text());
                    // Clears the handler's headers and buffer. Location was read above
                    // through responseState, and the captured status is reapplied.
                    response.reset();
                    // Location is set only if the handler set one or the status is 201. In either
                    // case it points to the resolved absolute target, not to the handler's value.
                    if (existingLocation != null || 201 == status)
                    {
                        response.setHeader(HttpHeader.LOCATION.text(),
                                absUri);
                    }
                    // Content-Location is always set. ForwardingFailedFilter detects a failed
                    // forward by finding this header together with the STATUS_CODE internal
                    // header.
                    response.setHeader(HttpHeader.CONTENT_LOCATION.text(),
                            absUri);
                    response.setStatus(status);
                    // Pins Location, Content-Location and the STATUS_CODE internal header, so
                    // nothing on the second pass can overwrite them.
                    final ForwardedResponse forwardedResponse = new ForwardedResponse(
                            response, HttpHeader.LOCATION,
                            HttpHeader.CONTENT_LOCATION,
                            InternalHeaders.STATUS_CODE);
                    // Runs the chain again with the forwarded request. Exceptions thrown here
                    // propagate to this filter's caller.
                    chain.doFilter(forwardedRequest, forwardedResponse);
                }
            }
        } else
        {
            // Without ServletResponseState, forwarding is skipped even if a FORWARD header was
            // set, and only a fine-level message is logged.
            log.fine(
                    "Could not introspect ressponse for forwarding state, response type; "
                            + response.getClass().getName());
        }
    }
}
