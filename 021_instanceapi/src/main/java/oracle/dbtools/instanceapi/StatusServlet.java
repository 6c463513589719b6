/*
 * Reports a summary of the pool cache: how many cached pools are valid and how many are invalid,
 * plus links to this resource, the plugin's metadata catalog and the database pools collection.
 * doGet tallies the counts into a PoolsStatus and adds the links. printResponse then serializes
 * that status with the injected Jackson ObjectMapper through a generator over the response writer.
 * Access uses the same instance token constraint as the pools servlet, bound to each request in
 * getConstraint.
 */
package oracle.dbtools.instanceapi;

import com.fasterxml.jackson.annotation.JsonPropertyOrder;
import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.net.URI;
import java.util.Collection;
import java.util.Map;

import javax.inject.Inject;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.dbtools.common.config.db.DataSourceIdentifier;
import oracle.dbtools.common.config.db.DatabasePool;
import oracle.dbtools.common.config.db.DatabasePools;
import oracle.dbtools.common.functions.MaybeValid;
import oracle.dbtools.common.hyperlinks.Hyperlink;
import oracle.dbtools.common.hyperlinks.HyperlinkSet;
import oracle.dbtools.common.hyperlinks.Hyperlinks;
import oracle.dbtools.common.mime.ContentTypes;
import oracle.dbtools.common.util.URIs;
import oracle.dbtools.http.errors.InternalServerException;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.http.annotations.BelongsTo;
import oracle.dbtools.plugin.api.http.annotations.Dispatches;
import oracle.dbtools.plugin.api.http.annotations.IntroducedSince;
import oracle.dbtools.plugin.api.http.annotations.PathTemplate;
import oracle.dbtools.plugin.api.security.AuthorizationConstraint;
import oracle.dbtools.plugin.api.servlet.HttpServletBase;
import oracle.dbtools.plugin.api.servlet.VersionedPlugins;

/**
 * Served at the single "status" path of the instance API plugin.
 */
@Dispatches(@PathTemplate(InstanceAPIConstants.STATUS_SERVLET_PATH))
@IntroducedSince("20.2.0")
@BelongsTo(InstanceAPIConstants.PLUGIN_NAME)
@Provides
public class StatusServlet extends HttpServletBase {
    @Inject
    public StatusServlet(final InstanceTokenAuthorizationConstraint constraint,
                          final DatabasePools pools,
                          final ObjectMapper jsonMapper,
                          final VersionedPlugins versionedPlugins
                          )
    {
        this.pools = pools;
        this.jsonMapper = jsonMapper;
        this.constraint = constraint;
        this.versionedPlugins = versionedPlugins;
    }

    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {

        final PoolsStatus status = new PoolsStatus();
        final URI uri = URIs.uri(request);
        int validPools = 0;
        int invalidPools = 0;

        // Each cached entry is counted exactly once, as either valid or invalid, so the two counts
        // sum to the cache size: three entries with one failed give 2 valid and 1 invalid.
        for (final Map.Entry<DataSourceIdentifier, ? extends MaybeValid<DatabasePool>> entry : pools.cached()) {
            MaybeValid<DatabasePool> pool = entry.getValue();

            if (pool.isValid()) {
                validPools++;
            } else {
                invalidPools++;
            }
        }

        status.setValidPoolsCount(validPools);
        status.setInvalidPoolsCount(invalidPools);

        status.addLink("self", uri);
        status.addLink("describedby", versionedPlugins.versionedPlugin(request).metadataCatalogURI());
        // URI.resolve replaces the last segment, so ".../status" yields
        // ".../database-pools-cache/", the collection served by DatabasePoolsServlet.
        status.addLink("related", uri.resolve(InstanceAPIConstants.DATABASE_POOLS_SERVLET_PATH));

        // The status is complete here, counts and links alike, before it is serialized.
        printResponse(response, status);
    }

    /**
     * The instance token constraint, given the request whose header it checks.
     */
    @Override
    public AuthorizationConstraint getConstraint(final HttpServletRequest request)
    {
        return constraint.request(request);
    }

    /**
     * The generator is closed by try-with-resources once the value is written, and any IOException
     * is turned into an InternalServerException.
     */
    private void printResponse(HttpServletResponse response, PoolsStatus status) throws InternalServerException {
        final JsonFactory jsonFactory = new JsonFactory();
        try (JsonGenerator json = jsonFactory.createGenerator(response.getWriter())) {
            response.setContentType(ContentTypes.JSON.mediaType());
            // Jackson writes the properties in the order fixed by @JsonPropertyOrder, using the
            // names given on the getters.
            jsonMapper.writeValue(json, status);
        } catch (final IOException e) {
            throw new InternalServerException(e);
        }
    }
    /**
     * Represents numbers of valid and invalid pools and HATEOAS links of this resource
     */
    @JsonPropertyOrder({"invalid_pools_count","valid_pools_count","links"})
    private class PoolsStatus
    {

        // Links are collected in a builder and only turned into a set when getLinks is serialized.
        public void addLink(final String rel, final URI href)
        {
            links.add(rel, href);
        }
        @com.fasterxml.jackson.annotation.JsonProperty("invalid_pools_count")
        public int getInvalidPoolsCount() {
            return invalidPoolsCount;
        }

        // Serialized as the "links" array in the response.
        @com.fasterxml.jackson.annotation.JsonProperty("links")
        public Collection<Hyperlink> getLinks() {
            // Builds the set from the links added so far and returns its values.
            return links.build().values();
        }

        @com.fasterxml.jackson.annotation.JsonProperty("valid_pools_count")
        public int getValidPoolsCount() {
            return validPoolsCount;
        }

        // The setters carry the same JSON names as the getters, so both sides of the mapping use
        // those names.
        @com.fasterxml.jackson.annotation.JsonProperty("invalid_pools_count")
        public void setInvalidPoolsCount(int invalidPoolsCount) {
            this.invalidPoolsCount = invalidPoolsCount;
        }

        @com.fasterxml.jackson.annotation.JsonProperty("valid_pools_count")
        public void setValidPoolsCount(int validPoolsCount) {
            this.validPoolsCount = validPoolsCount;
        }

        // A new builder is created for each PoolsStatus, so links never carry over between
        // requests.
        final HyperlinkSet.Builder links = Hyperlinks.setBuilder();
        private int invalidPoolsCount;
        private int validPoolsCount;
    }
    private final DatabasePools pools;
    private final ObjectMapper jsonMapper;
    private final InstanceTokenAuthorizationConstraint constraint;
    private final VersionedPlugins versionedPlugins;
    private static final long serialVersionUID = -1390234767520384729L;
}
