/*
 * Serves JSON views of the cached database pools, guarded by the instance token constraint that
 * getConstraint binds to each request. doGet picks a branch from the name of the matched path
 * template. For the collection it lists every cached pool, sorted by entry text, with its status
 * and connection counts. For an item it rebuilds a DataSourceIdentifier from the pool, type
 * abbreviation and optional service in the path, then reports that one pool in more detail. The
 * two static maps translate between PoolType and its two-letter code in both directions, so the
 * item links written by path() parse back through the item templates.
 */
package oracle.dbtools.instanceapi;

import java.io.IOException;
import java.net.URI;
import java.sql.SQLException;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.inject.Inject;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.dbtools.common.config.db.DataSourceIdentifier;
import oracle.dbtools.common.config.db.DatabasePool;
import oracle.dbtools.common.config.db.DatabasePools;
import oracle.dbtools.common.functions.MaybeValid;
import oracle.dbtools.common.immutables.Immutables;
import oracle.dbtools.common.mime.ContentTypes;
import oracle.dbtools.common.pools.PoolType;
import oracle.dbtools.common.util.Maps;
import oracle.dbtools.common.util.URIs;
import oracle.dbtools.plugin.api.collections.MultiMap;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.http.annotations.BelongsTo;
import oracle.dbtools.plugin.api.http.annotations.Dispatches;
import oracle.dbtools.plugin.api.http.annotations.PathTemplate;
import oracle.dbtools.plugin.api.json.JSONStreams;
import oracle.dbtools.plugin.api.json.JSONWriter;
import oracle.dbtools.plugin.api.json.objects.JSONObjects;
import oracle.dbtools.plugin.api.routes.PathTemplateMatch;
import oracle.dbtools.plugin.api.routes.PathTemplates;
import oracle.dbtools.plugin.api.security.AuthorizationConstraint;
import oracle.dbtools.plugin.api.servlet.HttpServletBase;
import oracle.dbtools.plugin.api.servlet.VersionedPlugins;
import oracle.ucp.UniversalConnectionPool;
import oracle.ucp.jdbc.JDBCConnectionPoolStatistics;
import oracle.ucp.jdbc.PoolDataSource;

/**
 * The item templates pack pool, type code and optional service into one comma-separated path
 * segment, which is the same form that path() writes.
 */
@Dispatches({ @PathTemplate(name = "collection", value = "database-pools-cache/"),
              @PathTemplate(name = "item_3key", value = "database-pools-cache/:pool,type,service"),
              @PathTemplate(name = "item_2key", value = "database-pools-cache/:pool,type") })
@BelongsTo(InstanceAPIConstants.PLUGIN_NAME)
@Provides
public class DatabasePoolsServlet extends HttpServletBase
{
    @Inject
    public DatabasePoolsServlet(final InstanceTokenAuthorizationConstraint constraint,
                                final DatabasePools pools,
                                final JSONStreams jsonStreams,
                                final JSONObjects jsonObjects,
                                final PathTemplates pathTemplates,
                                final VersionedPlugins versionedPlugins)
    {
        this.pools = pools;
        this.jsonStreams = jsonStreams;
        this.jsonObjects = jsonObjects;
        this.pathTemplates = pathTemplates;
        this.constraint = constraint;
        this.versionedPlugins = versionedPlugins ;
    }

    @Override
    protected void doGet(final HttpServletRequest req, final HttpServletResponse resp) throws ServletException, IOException
    {
        // The matched template's name is one of the names declared in @Dispatches, and its
        // parameters come from the ":pool,type,service" placeholders.
        final PathTemplateMatch uriTemplate = pathTemplates.matchedTemplate(req);
        final MultiMap<String, String> parameters = uriTemplate.parameters();
        switch (uriTemplate.name())
        {
        case "item_2key":
        case "item_3key":
        {
            final String poolName = parameters.get("pool");
            // An unknown or missing code gives null from the reverse map, and the builder below
            // turns that into LOCAL: "pl" gives PLSQL, while "xx" gives LOCAL.
            final PoolType poolType = ABBREVIATION_POOL_TYPE.get(parameters.get("type")); // e.g. pl
            // The two-key form always uses an empty service, so a pool whose service path() leaves
            // out round-trips through the item_2key template.
            final String service = uriTemplate.name().equals("item_3key") ? parameters.get("service") : "";

            // The identifier built here must equal the cache key, or getItem finds no entry and
            // answers 404.
            final DataSourceIdentifier id = DataSourceIdentifier.builder(poolName)
                                                                .poolType(poolType == null ? PoolType.LOCAL : poolType)
                                                                .service(service)
                                                                .build();
            getItem(req, resp, id);
            break;
        }
        // Covers the "collection" template and any other template name.
        default:
        {
            getCollection(req, resp);
            break;
        }
        }
    }

    /**
     * The instance token constraint, given the request whose header it checks.
     */
    @Override
    public AuthorizationConstraint getConstraint(final HttpServletRequest request)
    {
        // Stores the request on the injected constraint and returns that same instance, whose
        // authorized() then reads the header from this request.
        return constraint.request(request);
    }

    // Closes the array opened by startLinks, so every call must be paired with one.
    private void endLinks(final JSONWriter json)
    {
        json.endArray();
    }

    // The UCP connection-count getters declare SQLException, which is rethrown unchecked because
    // this method declares only IOException.
    @SuppressWarnings({ "unchecked", "rawtypes" })
    private void getCollection(final HttpServletRequest req, final HttpServletResponse resp) throws IOException
    {
        try
        {
            final URI uri = URIs.uri(req);

            final Appendable out = resp.getWriter();
            resp.setContentType(ContentTypes.JSON.mediaType());
            final JSONWriter json = jsonStreams.jsonWriter(out);
            json.startObject();

            json.propertyName("items");
            json.startArray();

            // Copies the cached entries into a list that can be sorted, and the raw cast bridges
            // the wildcard value type of the cache entries.
            final List<Map.Entry<DataSourceIdentifier, MaybeValid<DatabasePool>>> poolsSorted = (List) pools.cached()
                                                                                                     .stream()
                                                                                                     .collect(Collectors.toList());

            // sort pool list by toString() value
            Collections.sort(poolsSorted, (o1, o2) -> o1.toString().compareTo(o2.toString()) );

            for (final Map.Entry<DataSourceIdentifier, ? extends MaybeValid<DatabasePool>> entry : poolsSorted)
            {
                final DataSourceIdentifier id = entry.getKey();
                // A relative segment resolved against the collection URI: with
                // ".../database-pools-cache/" and pool "default" of type PLSQL, the path
                // "default,pl" resolves to ".../database-pools-cache/default,pl".
                final String path = path(id);
                final MaybeValid<DatabasePool> pool = entry.getValue();

                json.startObject();

                json.property("id", id.toString());
                json.property("created", pool.created().toString());
                // The validity enum is written in lower case.
                json.property("validity", pool.validity().toString().toLowerCase());
                // A valid pool reports live connection counts, while an invalid one reports only
                // the message of the error it holds.
                if (pool.isValid())
                {
                    final PoolDataSource ucp = pool.get().dataSource();

                    json.propertyName("borrowedConnectionsCount");
                    json.value(ucp.getBorrowedConnectionsCount());

                    json.propertyName("availableConnectionsCount");
                    json.value(ucp.getAvailableConnectionsCount());
                }
                else
                {
                    json.property("error", pool.error().getMessage());
                }

                // Each item carries its own links array holding just a self link.
                startLinks(json);
                hyperlink(json, "self", uri.resolve(path).toASCIIString());
                endLinks(json);
                json.endObject();
            }

            // The items array must be closed before the top-level links property is written into
            // the outer object.
            json.endArray();

            startLinks(json);
            hyperlink(json, "self", uri.toASCIIString());
            // Points at the metadata catalog of the plugin version matched for this request.
            hyperlink(json, "describedby", versionedPlugins.versionedPlugin(req).metadataCatalogURI().toASCIIString());
            endLinks(json);

            json.endObject();
        }
        catch (final SQLException e)
        {
            throw new RuntimeException(e);
        }
    }

    // Writes one pool's detail; when the cache has no entry for the identifier, it sets 404 and
    // writes no body.
    private void getItem(final HttpServletRequest req, final HttpServletResponse resp, final DataSourceIdentifier id) throws ServletException, IOException
    {
        try
        {
            final URI uri = URIs.uri(req);
            // Resolving "./" drops the last segment, so ".../database-pools-cache/default,pl"
            // gives ".../database-pools-cache/", which becomes the collection link.
            final URI base = uri.resolve("./");

            final MaybeValid<DatabasePool> pool = pools.cached(id);

            if (pool == null)
            {
                resp.setStatus(HttpServletResponse.SC_NOT_FOUND);
            }
            else
            {
                final Appendable out = resp.getWriter();
                resp.setContentType(ContentTypes.JSON.mediaType());
                final JSONWriter json = jsonStreams.jsonWriter(out);
                json.startObject();

                json.property("id", id.toString());
                json.property("created", pool.created().toString());
                json.property("validity", pool.validity().toString().toLowerCase());
                if (pool.isValid())
                {
                    final DatabasePool databasePool = pool.get();

                    // A valid pool may still have no underlying UCP pool, and in that case its
                    // lifecycle state is reported as "unknown".
                    final UniversalConnectionPool ucp = databasePool.universalConnectionPool();
                    if (ucp == null)
                    {
                        json.property("lifecycleState", "unknown");
                    }
                    else
                    {
                        json.property("lifecycleState", ucp.getLifeCycleState().toString().toLowerCase());
                    }

                    final PoolDataSource pds = databasePool.dataSource();

                    json.propertyName("borrowedConnectionsCount");
                    json.value(pds.getBorrowedConnectionsCount());

                    json.propertyName("availableConnectionsCount");
                    json.value(pds.getAvailableConnectionsCount());

                    // UCP exposes statistics as a bean, not a java.util.Map; convert that bean to a Map before writing it
                    json.propertyName("statistics");
                    // Null statistics are written as a JSON null instead of being passed to
                    // beanAsMap.
                    final JDBCConnectionPoolStatistics statistics = pds.getStatistics();
                    jsonObjects.write(json, statistics == null ? null : Maps.beanAsMap(statistics));
                }
                else
                {
                    json.property("error", pool.error().getMessage());
                }

                startLinks(json);
                hyperlink(json, "self", uri.toASCIIString());
                // Links back to the collection resource derived from the item URI.
                hyperlink(json, "collection", base.toASCIIString());
                hyperlink(json, "describedby", versionedPlugins.versionedPlugin(req).metadataCatalogURI().toASCIIString());
                endLinks(json);

                json.endObject();
            }
        }
        catch (final SQLException e)
        {
            // SQLException from the UCP getters is rethrown unchecked.
            throw new RuntimeException(e);
        }
    }

    // Writes one {"rel","href"} object, so the caller must already be inside a links array.
    private void hyperlink(final JSONWriter json, final String rel, final String href)
    {
        json.startObject();
        json.property("rel", rel);
        json.property("href", href);
        json.endObject();
    }

    // Builds the "pool,code[,service]" segment that doGet parses back: pool "default", type REMOTE
    // and service "sales" give "default,re,sales". A blank or whitespace-only service is left out,
    // which yields the two-key form.
    private String path(final DataSourceIdentifier id)
    {
        final StringBuilder b = new StringBuilder();
        b.append(id.pool());
        b.append(',');
        b.append(_POOL_TYPE_ABBREVIATION.get(id.poolType()));
        if (id.service() != null && !id.service().trim().isEmpty())
        {
        	b.append(',');
        	b.append(id.service() == null ? "" : id.service());
        }
        return b.toString();
    }

    // Opens a "links" property holding an array that endLinks later closes.
    private void startLinks(final JSONWriter json)
    {
        json.propertyName("links");
        json.startArray();
    }

    private final DatabasePools pools;

    private final JSONStreams jsonStreams;

    private final JSONObjects jsonObjects;

    private final PathTemplates pathTemplates;

    // One injected instance that getConstraint updates with each request before returning it.
    private final InstanceTokenAuthorizationConstraint constraint;

    private final VersionedPlugins versionedPlugins;

    // The codes must be distinct, because the reverse map below is built with Collectors.toMap,
    // which throws on duplicate keys while the class initializes.
    private static final Map<PoolType, String> _POOL_TYPE_ABBREVIATION = Immutables.<PoolType, String>maps()
                                                                                   .builder()
                                                                                   .add(PoolType.PLSQL, "pl")
                                                                                   .add(PoolType.APEX_LISTENER, "al")
                                                                                   .add(PoolType.APEX_REST_PUBLIC_USER, "rt")
                                                                                   .add(PoolType.ORDS_PUBLIC_USER, "pu")
                                                                                   .add(PoolType.LOCAL, "lo")
                                                                                   .add(PoolType.EMBEDDED, "em")
                                                                                   .add(PoolType.REMOTE, "re")
                                                                                   .build();

    // Inverse of the map above, used by doGet to turn the code from the path into a PoolType.
    private static final Map<String, PoolType> ABBREVIATION_POOL_TYPE = _POOL_TYPE_ABBREVIATION.entrySet()
                                                                                               .stream()
                                                                                               .collect(Collectors.toMap(Map.Entry::getValue, c -> c.getKey()));

    private static final long serialVersionUID = -3273094406722555870L;
}
