/*
 * Wraps a MetaDataScore found for a JDBC dispatch metadata and pairs it with the resource
 * generator metadata. Most queries, such as common metadata, route pattern and sharing policy, are
 * passed to the wrapped score. Its dispatch type is handed to the base class, so the base
 * comparison orders by that type, and ties are broken by comparing wrapped scores. handler()
 * dispatches the request again against the same metadata and turns a result that lists allowed
 * methods into a method-not-allowed error. The cache key is the module id of the chosen resource.
 */
package oracle.dbtools.rest.resource.jdbc;

import java.util.LinkedHashSet;
import java.util.Set;

import javax.servlet.ServletRequest;
import javax.servlet.http.HttpServletRequest;

import oracle.dbtools.common.util.Iterables;
import oracle.dbtools.dispatch.DispatchScore;
import oracle.dbtools.dispatch.DispatchScoreBase;
import oracle.dbtools.dispatch.Dispatchable;
import oracle.dbtools.http.dispatch.CommonMetaData;
import oracle.dbtools.http.dispatch.HasAllowedMethods;
import oracle.dbtools.http.dispatch.MetaDataScore;
import oracle.dbtools.http.errors.MethodNotAllowedException;
import oracle.dbtools.http.routes.RoutePattern;
import oracle.dbtools.plugin.api.http.annotations.CrossOriginSharingPolicy;
import oracle.dbtools.rest.resource.cache.CacheableScore;
import oracle.dbtools.rest.resource.generator.ResourceGeneratorMetadata;
import oracle.dbtools.rest.resource.modules.ResourceHandlerScore;

class JDBCResourceHandlerScore extends DispatchScoreBase implements ResourceHandlerScore, CacheableScore {
    private final ResourceGeneratorMetadata resourceGeneratorMetadata;
    private final JDBCDispatchMetaData metadata;
    private final MetaDataScore score;

    JDBCResourceHandlerScore(ResourceGeneratorMetadata resourceGeneratorMetadata, JDBCDispatchMetaData metadata, MetaDataScore score) {
        super(score.type());
        this.resourceGeneratorMetadata = resourceGeneratorMetadata;
        this.metadata = metadata;
        this.score = score;
    }

    public Iterable<String> allowedOrigins() {
        // A LinkedHashSet drops duplicates but keeps insertion order, with generator origins
        // first: generator [a, b] and score [b, c] give [a, b, c].
        Set<String> allowed = new LinkedHashSet<>();
        Iterables.add(allowed, resourceGeneratorMetadata.allowedOrigins());
        Iterables.add(allowed, score.allowedOrigins());
        return allowed;
    }

    @Override
    public CommonMetaData common() {
        return score.common();
    }

    @Override
    public int compareTo(DispatchScore o) {
        int diff = super.compareTo(o);
        if (diff == 0) {
            // Two handler scores compare their wrapped scores with each other; any other score is
            // compared with the wrapped score directly.
            diff = score.compareTo(o instanceof JDBCResourceHandlerScore ? ((JDBCResourceHandlerScore) o).score : o);
        }
        return diff;
    }

    @Override
    public ResourceHandlerScore handler(HttpServletRequest request) throws MethodNotAllowedException {
        // This local shadows the field and holds the fresh dispatch result for this request.
        DispatchScore score = metadata.canDispatch(request);
        // A result that lists allowed methods means the request did not match on its method, so
        // the allowed list is reported to the client.
        if (score instanceof HasAllowedMethods) {
            throw new MethodNotAllowedException(((HasAllowedMethods)score).allowedMethods());
        }
        // Any other result is cast to this class, and a result of another type fails with
        // ClassCastException.
        JDBCResourceHandlerScore match = (JDBCResourceHandlerScore) score;
        return match;
    }

    @Override
    public boolean isMatch() {
        return true;
    }

    @Override
    public Object key() {
        // The wrapped score's handle must be a JDBCChosenResource or the cast throws, and its
        // module id becomes the key.
        JDBCChosenResource chosen = (JDBCChosenResource) this.score.handle();
        return chosen.moduleId();
    }

    @Override
    public RoutePattern pattern() {
        return score.pattern();
    }

    public CrossOriginSharingPolicy policy() {
        return score.policy();
    }

    @Override
    public ResourceGeneratorMetadata resourceGeneratorMetadata() {
        return resourceGeneratorMetadata;
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("JDBCResourceHandlerScore [score=");
        builder.append(score);
        builder.append("]");
        return builder.toString();
    }

    @Override
    public Dispatchable<ServletRequest> value() {
        // Returns the same dispatch metadata that handler() dispatches against.
        return metadata;
    }
}
