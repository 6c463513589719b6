package oracle.dbtools.rt.web;

import java.io.IOException;
import java.io.InputStream;

import oracle.dbtools.common.service.model.Reference;
import oracle.dbtools.common.util.CompoundPrincipal;
import oracle.dbtools.common.util.Pair;
import oracle.dbtools.rt.entity.Entities;
import oracle.dbtools.rt.entity.Entity;
import oracle.dbtools.rt.entity.EntityHeaders;

/**
 * A dispatcher that handles a request by re-targeting it: a subclass picks a new target path for
 * the request (see {@link #target(RequestEntity)}), and the request with that path (and the
 * subclass's headers, body and principal) is dispatched to whichever dispatcher handles it best.
 * The response of that dispatcher may be modified in turn.
 */
public abstract class ReTargetingDispatcher<T extends ReTargetingDispatcher.Target> implements ResourceDispatcher {

    /**
     * The path a request is re-targeted to.
     */
    public static class Target {
        /**
         * Fixed when the subclass creates the target; read as the X-APEX-PATH header of the
         * re-targeted request.
         */
        private final String target;
        /**
         * Set by canDispatch from the original request before any hook sees the target, so hooks
         * may read it. Null until then.
         */
        String documentBase;

        public Target(String target) {
            this.target = target;
        }

        /**
         * The new path of the request, relative to its base.
         */
        public String target() {
            return target;
        }

        /**
         * The document base of the request that was re-targeted.
         */
        public String documentBase() {
            return documentBase;
        }
    }

    /**
     * Returns the target of {@code request}, or null when this dispatcher does not handle it.
     */
    protected abstract T target(RequestEntity request);

    /**
     * Headers added to (or replacing those of) the re-targeted request; none by default.
     */
    protected EntityHeaders modifyRequestHeaders(T target, RequestEntity request) {
        return Entities.headers().build();
    }

    /**
     * The body of the re-targeted request, with any headers it changes; null keeps the body as it
     * is. Called only for a request that has content.
     */
    protected Entity modifyRequestBody(T target, RequestEntity request, InputStream body) throws IOException {
        return null;
    }

    /**
     * The principal of the re-targeted request; the request's own by default.
     */
    protected CompoundPrincipal modifyRequestPrincipal(T target, RequestEntity request) {
        return request.principal();
    }

    /**
     * The response given back for the re-targeted request; unchanged by default.
     */
    protected Entity modifyResponse(T target, Entity response) throws IOException {
        return response;
    }

    @Override
    public Score canDispatch(RequestEntity request) {
        final T target = target(request);
        if (target == null) {
            return NO_MATCH;
        }
        // Set before retarget runs, so modifyRequestHeaders and modifyRequestPrincipal can already
        // use it.
        target.documentBase = Requests.documentBase(request);
        final Score score;
        try {
            // The body is left unread while only scoring. modifyRequestBody is called only from
            // dispatch.
            score = dispatchers.canDispatch(retarget(target, request, false));
        } catch (final IOException e) {
            // canDispatch cannot throw IOException, so a failure to build the request is answered
            // as an internal error.
            throw WebException.internalError(e);
        }
        if (!Score.isMatch(score)) {
            return NO_MATCH;
        }
        // Logged only when some dispatcher accepts the new path.
        Requests.log(request, getClass().getName() + " re-targets " + request.path() + " to: " + target.target());
        // The chosen dispatcher's score is taken as this dispatcher's own, so the request is
        // authenticated for the resource it is re-targeted to.
        return new Score(score.type(), score.score(), score.securityRealm(), Pair.pair(target, score),
                score.originsAllowed(), score.allowedMethods(), score.isCorsEnabled());
    }

    @Override
    public HttpResource dispatch(Score score, RequestEntity request) throws IOException {
        // Only scores built by canDispatch reach here, so the handle is always the pair of the
        // target and the chosen dispatcher's score.
        @SuppressWarnings("unchecked")
        final Pair<T, Score> handle = (Pair<T, Score>) score.handle();
        final T target = handle.first();
        // The handle of the chosen score holds that dispatcher's own score and the dispatcher.
        @SuppressWarnings("unchecked")
        final Pair<Score, ResourceDispatcher> chosen = (Pair<Score, ResourceDispatcher>) handle.second().handle();
        // The request is rebuilt, now with its body. The header and principal hooks run a second
        // time.
        final RequestEntity retargeted = retarget(target, request, true);
        final HttpResource resource = chosen.second().dispatch(chosen.first(), retargeted);
        return new HttpResource() {
            @Override
            public Entity response(RequestEntity notUsed) throws IOException {
                // The response is taken for the re-targeted request, not for the one passed in.
                return modifyResponse(target, resource.response(retargeted));
            }

            @Override
            public String version() {
                return resource.version();
            }
        };
    }

    private RequestEntity retarget(T target, RequestEntity request, boolean withBody) throws IOException {
        RequestEntity retargeted = request;
        if (withBody && Requests.hasContent(request)) {
            final Entity body = modifyRequestBody(target, request, request.body());
            if (body != null) {
                retargeted = Requests.merge(retargeted, body);
            }
        }
        // The new path is merged last, over any path header the body's headers carried.
        final EntityHeaders headers = Entities.merge(Entities.headers("X-APEX-PATH", target.target()),
                modifyRequestHeaders(target, request));
        // Keeps the body, replaced or not, and lays the merged headers over it.
        retargeted = Requests.merge(retargeted, Entities.entity(retargeted.body(), headers));
        final CompoundPrincipal principal = modifyRequestPrincipal(target, request);
        // Compared by identity: any other object, even an equal one, replaces the principal.
        if (principal != request.principal()) {
            retargeted = Requests.replacePrincipal(retargeted, principal, CompoundPrincipal.class);
        }
        return retargeted;
    }

    @Reference
    private RequestDispatchers dispatchers;
}
