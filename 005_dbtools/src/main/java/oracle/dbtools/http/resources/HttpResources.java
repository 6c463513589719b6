package oracle.dbtools.http.resources;

import oracle.dbtools.common.builder.CanBuild;
import oracle.dbtools.common.resources.Resources;

/**
 * A servlet that delivers static content off the classpath
 */
public interface HttpResources {

    /**
     * Builder for a handler; basePath must be set before build, as the handler uses its length on
     * every request.
     */
    public interface Builder extends CanBuild<HttpResourceHandler> {

        Builder basePath(String basePath);

        Builder filter(HttpResourceFilter filter);
    }

    /**
     * Given a <var>resources</var> and a <var>basePath</var>, returns a
     * <code>HttpResourceHandler</code> that serves up static content contained within <var>resources</var>
     * as requests come from <var>basePath</var>
     *
     * @param resources target resources
     * @param basePath root in the URI path for these resources
     * @return a <code>HttpResourceHandler</code> that will serve static content under <var>basePath</var>
     */
    HttpResourceHandler serve(Resources resources, String basePath);

    /**
     * Configures a <code>HttpResources.Builder</code> object that can be used to generate static content
     * from the designated <var>resources</var> path.
     *
     * @param resources path within the classpath
     * @return a <code>HttpResources.Builder</code> for building the <code>HttpResourceHandler</code> based on a path
     */
    Builder serve(Resources resources);

}
