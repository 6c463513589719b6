/*
 * Hands out servlet responses through one shared instance built with the shared content types:
 * normalize wraps a real response in a delegate adaptor inside a normalized response, while
 * response gives a synthetic response for a request.
 */
package oracle.dbtools.http.servlet;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.dbtools.common.mime.ContentTypes;
import oracle.dbtools.common.mime.ContentTypesProvider;

public class HttpResponses {

    private HttpResponses(ContentTypes contentTypes) {
        this.contentTypes = contentTypes;
    }

    public HttpServletResponse normalize(HttpServletRequest request, HttpServletResponse response) {
        return new NormalizedServletResponse(
                request,
                contentTypes,
                new HttpServletResponseDelegateAdaptor(response));
    }

    public SyntheticHttpResponse response(HttpServletRequest request) {
        // A synthetic request that already carries a response gets that same object back, so
        // repeated calls share it; any other request gets a fresh synthetic response.
        if (request instanceof SyntheticRequest) {
            SyntheticRequest synthetic = (SyntheticRequest) request;
            if (synthetic.response != null) {
                return synthetic.response;
            }
        }

        return new SyntheticHttpResponse(request, contentTypes);
    }

    public static HttpResponses getInstance() {
        return instance;
    }

    private final ContentTypes contentTypes;

    private static final HttpResponses instance = new HttpResponses(ContentTypesProvider.getInstance());
}
