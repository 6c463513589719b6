/*
 * Marks a response to be forwarded on the server side by writing the target URI into the internal
 * FORWARD header, which ForwardingFilter reads after the handler returns. The target is the
 * response's Location header resolved against the request. Without a Location header, the target
 * is the request's own absolute location. A target outside the context path is refused with an
 * InternalServerException whose message carries the context path.
 */
package oracle.dbtools.http.forwarding;

import java.io.IOException;

import javax.inject.Inject;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.dbtools.common.TranslatableMessage;
import oracle.dbtools.common.headers.InternalHeaders;
import oracle.dbtools.common.util.URIs;
import oracle.dbtools.http.HttpHeader;
import oracle.dbtools.http.HttpMessages;
import oracle.dbtools.http.errors.InternalServerException;
import oracle.dbtools.http.errors.Reason;
import oracle.dbtools.http.servlet.UriRequest;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.servlet.ForwardedRequests;

@Provides
public class ForwardedRequestsProvider implements ForwardedRequests
{
    @Inject
    public ForwardedRequestsProvider()
    {
    }

    @Override
    public void get(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException
    {
        final UriRequest uri = UriRequest.uriRequest(request);
        final String location = response.getHeader(HttpHeader.LOCATION.text());
        if (location == null)
        {
            // Use the current request location as a default location for the
            // forwarded response
            InternalHeaders.FORWARD.set(response, uri.getAbsoluteLocation());
        } else
        {
            // Forwards do not allow leaving the current context path -- use the
            // resolved absolute URI as the target
            final String absUri = uri.resolveLocation(location);
            // ForwardingFilter checks the FORWARD value against the context path again when it
            // acts on it.
            if (!URIs.within(uri.getContextPathURI(), URIs.create(absUri)))
            {
                throw new InternalServerException(
                        Reason.reason("location",
                                new TranslatableMessage(HttpMessages.class,
                                        "ForwardedRequests.InvalidLocation", "",
                                        new Object[]
                                        { uri.getContextPath() })));
            } else
            {
                InternalHeaders.FORWARD.set(response, absUri);
            }
        }
    }
}
