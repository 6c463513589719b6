/*
 * Wraps an HTTP request so it carries a Services scope built for one URL mapping, and releases
 * that scope when the request ends. from builds the scope and wraps the request returned by
 * ServletRequests.services. The constructor then resolves logging, tracing, clock, error format
 * and the error folder from the scope's InstanceLocator. close releases the scope at once for a
 * synchronous request. Once startAsync is called, an AsyncCleanup listener takes over: it closes
 * the scope on completion and renders an error response on error or timeout.
 */
package oracle.dbtools.url.mapping;

import java.io.IOException;
import java.nio.file.Path;
import java.time.Clock;
import java.time.Instant;

import javax.servlet.AsyncContext;
import javax.servlet.AsyncEvent;
import javax.servlet.AsyncListener;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

import oracle.dbtools.common.di.Services;
import oracle.dbtools.common.ecid.ECID;
import oracle.dbtools.common.logging.LogPipe;
import oracle.dbtools.entrypoint.SystemState;
import oracle.dbtools.http.entrypoint.RequestLogSink;
import oracle.dbtools.http.errors.ErrorLogger;
import oracle.dbtools.http.errors.ErrorResponseFormat;
import oracle.dbtools.http.errors.RequestTracingContext;
import oracle.dbtools.http.errors.ResponseRenderer;
import oracle.dbtools.http.errors.TracingStatus;
import oracle.dbtools.http.servlet.HasServletResponse;
import oracle.dbtools.http.servlet.ServletRequests;
import oracle.dbtools.plugin.api.di.InstanceLocator;
import oracle.dbtools.plugin.api.di.InstanceProvider;
import oracle.dbtools.plugin.api.logging.Log;
import oracle.dbtools.plugin.api.types.TypeQualifier;
import oracle.dbtools.common.util.Closeables;

class URLMappedRequest extends HttpServletRequestWrapper implements AutoCloseable {

    static URLMappedRequest from(final ServletRequest request, final Services.Builder scope) {
        // The builder is built here under the label "URL Mapped Scope"; callers pass the builder,
        // not a finished scope.
        final Services urlMappedScope = scope.build("URL Mapped Scope");
        final HttpServletRequest withUrlMappedScope = ServletRequests.getInstance().services(request, urlMappedScope);
        // Wraps the request returned by services(request, scope), not the incoming one, so code
        // reading services through this wrapper sees the new scope.
        return new URLMappedRequest(withUrlMappedScope, urlMappedScope);
    }

    @Override
    public void close() {
        // An async request finishes after this call returns, so its scope must stay open;
        // AsyncCleanup.onComplete closes it instead.
        if (!isAsync) {
            _close();
        }
    }

    public Services scope() {
        return scope;
    }

    @Override
    public AsyncContext startAsync() throws IllegalStateException {
        final AsyncContext asyncContext = super.startAsync();
        markRequestAsync(asyncContext);
        return asyncContext;
    }

    @Override
    public AsyncContext startAsync(final ServletRequest servletRequest,
                                   final ServletResponse servletResponse) throws IllegalStateException {
        final AsyncContext asyncContext = super.startAsync(servletRequest, servletResponse);
        markRequestAsync(asyncContext);
        return asyncContext;
    }

    @Override
    public String toString() {
        return super.toString();
    }

    private URLMappedRequest(final HttpServletRequest request, final Services scope) {
        super(request);
        this.scope = scope;
        final InstanceLocator locator = scope.acquire(InstanceLocator.class);
        final LogPipe log = locator.select(LogPipe.class).get();
        errors = new ErrorLogger(log);
        this.log = errors.log();
        tracingStatus = TracingStatus.of(locator.select(PRINT_DEBUG_TO_SCREEN).get());
        tracingContext = locator.select(RequestTracingContext.class).get();
        ecid = tracingContext.ecid();
        final InstanceProvider<SystemState> system = locator.select(SystemState.class);
        final InstanceProvider<String> path = locator.select(ERROR_EXTERNAL_PATH);
        // Stays null unless both SystemState and the error.externalPath setting are available;
        // otherwise the path string is resolved against SystemState's file system.
        externalErrorPath = system.isUnavailable() || path.isUnavailable() ?
                null :
                system.get().fileSystem().getPath(path.get());
        clock = locator.select(Clock.class).get();
        responseFormat = locator.select(ERROR_RESPONSE_FORMAT).get();
    }

    private void _close() {
        Closeables.close(scope);
    }

    private void markRequestAsync(final AsyncContext asyncContext) {
        // Set before the listener is added, so a close() from the caller's try-with-resources
        // after startAsync leaves the scope open; each startAsync call registers one more
        // listener.
        isAsync = true;
        asyncContext.addListener(new AsyncCleanup());
    }

    private final class AsyncCleanup implements AsyncListener {

        @Override
        public void onComplete(final AsyncEvent event) throws IOException {
            log.finest("Async request completed succesfully");
            _close();
        }

        @Override
        public void onError(final AsyncEvent event) throws IOException {
            handleErrorEvent(event);
        }

        @Override
        public void onStartAsync(final AsyncEvent event) throws IOException {
            log.finest("Start async request");
        }

        @Override
        public void onTimeout(final AsyncEvent event) throws IOException {
            handleErrorEvent(event);
        }

        /**
         * Shared by onError and onTimeout. It logs the throwable with the tracing context and
         * pulls the trace text from the scope's RequestLogSink. It then renders an error response
         * onto the supplied request and response, using the format, tracing status, ECID and
         * timestamp captured here. It does not close the scope; only onComplete does. A
         * ServletException from rendering is logged and not rethrown.
         */
        void handleErrorEvent(final AsyncEvent event) throws IOException {
            try {
                final ServletRequest request = event.getSuppliedRequest();
                final ServletResponse response = event.getSuppliedResponse();
                final Throwable t = event.getThrowable();
                final Instant now = clock.instant();
                errors.log(tracingContext, t);
                final RequestLogSink requestLog = scope.acquire(RequestLogSink.class);
                final String trace = RequestLogSink.trace(requestLog);
                final HasServletResponse renderer = ResponseRenderer.builder(log, now, ecid)
                        .format(responseFormat)
                        .tracing(tracingStatus)
                        .trace(trace)
                        .externalErrorsFolder(externalErrorPath)
                        .error(t)
                        .build();
                renderer.service(request, response);
            } catch (final ServletException e) {
                log.severe(e);
            }
        }
    }

    /**
     * Plain mutable flag written by markRequestAsync and read by close; false means close releases
     * the scope immediately.
     */
    private boolean isAsync = false;
    private final transient Log log;
    private final transient ErrorLogger errors;
    private final transient RequestTracingContext tracingContext;
    private final transient TracingStatus tracingStatus;
    private final transient ECID ecid;
    private final transient Path externalErrorPath;
    private final Clock clock;
    private final ErrorResponseFormat responseFormat;
    private final Services scope;

    private static final TypeQualifier<String> ERROR_EXTERNAL_PATH = TypeQualifier.named(String.class, "error.externalPath");
    private static final TypeQualifier<ErrorResponseFormat> ERROR_RESPONSE_FORMAT = TypeQualifier.named(
            ErrorResponseFormat.class,
            "error.responseFormat");
    private static final TypeQualifier<Boolean> PRINT_DEBUG_TO_SCREEN = TypeQualifier.named(boolean.class,
            "debug.printDebugToScreen");
}
