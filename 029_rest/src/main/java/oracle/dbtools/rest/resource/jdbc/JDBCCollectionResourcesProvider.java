/*
 * Hands out fresh builders for three JSON writers over JDBC data: a paged collection of result-set
 * rows, a single row written as an item, and a callable's outbound parameters written as an item.
 * Each builder gathers its options in the shared Settings base. build() copies those options into
 * a resource that extends ResourceBase, so later changes to the builder's field sets do not reach
 * a resource already built. Every resource writes through the JSON streams held in one
 * Dependencies object made at injection, sets a JSON content type only when none is set, and maps
 * SQLExceptions through the resource generator errors.
 */
package oracle.dbtools.rest.resource.jdbc;

import oracle.dbtools.http.errors.ServletResponseException;
import java.io.IOException;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import javax.inject.Inject;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.dbtools.common.aliasing.AliasingGenerator;
import oracle.dbtools.common.hyperlinks.HyperlinkSet;
import oracle.dbtools.common.hyperlinks.Hyperlinks;
import oracle.dbtools.common.mime.ContentTypes;
import oracle.dbtools.common.util.Iterables;
import oracle.dbtools.http.servlet.UriRequest;
import oracle.dbtools.plugin.api.conf.Configuration;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.json.JSONStreams;
import oracle.dbtools.plugin.api.json.JSONWriter;
import oracle.dbtools.plugin.api.logging.Log;
import oracle.dbtools.plugin.api.pagination.Pagination;
import oracle.dbtools.plugin.api.pagination.PaginationState;
import oracle.dbtools.rest.resource.ItemResource;
import oracle.dbtools.rest.resource.ResourceIdentifiers;
import oracle.dbtools.rest.resource.generator.error.ResourceGeneratorErrors;

/**
 * Builds the JSON collection, item and callable item resources over the shared JDBC resource
 * dependencies.
 */
@Provides
public class JDBCCollectionResourcesProvider implements JDBCCollectionResources {

    /**
     * Logging, JSON streams, resource identifiers, result-set reading, pagination and
     * configuration, held once so every builder and resource made here reaches them through the
     * enclosing instance.
     */
    private final Dependencies deps;

    @Inject
    JDBCCollectionResourcesProvider(Log log, JSONStreams json, ResourceIdentifiers ids, ResultSets resultSets,
            Pagination pagination, Configuration conf) {
        // The six injected services are kept only inside this holder, never as separate fields.
        this.deps = new Dependencies(log, json, ids, resultSets, pagination, conf);
    }

    @Override
    public JDBCCollectionResource.Builder collection() {
        // Each call makes a new builder, so settings chosen for one resource never carry over into
        // another.
        return new CollectionBuilder();
    }

    @Override
    public JDBCItemResource.Builder item() {
        return new ItemBuilder();
    }

    @Override
    public JDBCCallableItemResource.Builder callItem() {
        return new CallItemBuilder();
    }

    /**
     * The settings every builder shares.
     */
    private abstract class Settings<B> {
        boolean editable;
        /**
         * Metadata (the describedby link) and links are on unless turned off; editing and key
         * fields are off by default.
         */
        boolean hasMetadata = true;
        boolean includeKeyFields;
        boolean includeLinks = true;
        ItemFilter itemFilter;
        /**
         * Insertion-ordered sets: a name added twice is kept once, at its first position, and
         * names can only be added, never removed.
         */
        Set<String> ignoreFields = new LinkedHashSet<>();
        Set<String> keyFields = new LinkedHashSet<>();
        String parent;
        String resourceBundle;

        /**
         * Returns the concrete builder so the shared setters chain with the subclass's own
         * methods.
         */
        abstract B self();

        public B editable(boolean editable) {
            this.editable = editable;
            return self();
        }

        public B hasMetadata(boolean hasMetadata) {
            this.hasMetadata = hasMetadata;
            return self();
        }

        public B ignoreFields(String... ignoreFields) {
            // Adds every given name to the names already gathered; earlier calls are not replaced.
            Collections.addAll(this.ignoreFields, ignoreFields);
            return self();
        }

        public B ignoreFields(Iterable<String> ignoreFields) {
            // A null iterable is ignored and leaves the names gathered so far unchanged.
            if (ignoreFields != null) {
                Iterables.add(this.ignoreFields, ignoreFields);
            }
            return self();
        }

        public B includeKeyFields(boolean includeKeyFields) {
            this.includeKeyFields = includeKeyFields;
            return self();
        }

        public B itemFilter(ItemFilter itemFilter) {
            this.itemFilter = itemFilter;
            return self();
        }

        public B keyFields(String... keyFields) {
            Collections.addAll(this.keyFields, keyFields);
            return self();
        }

        public B keyFields(Iterable<String> keyFields) {
            if (keyFields != null) {
                Iterables.add(this.keyFields, keyFields);
            }
            return self();
        }

        public B parent(String parent) {
            this.parent = parent;
            return self();
        }

        public B resourceBundle(String resourceBundle) {
            this.resourceBundle = resourceBundle;
            return self();
        }
    }

    private final class CollectionBuilder extends Settings<CollectionBuilder> implements JDBCCollectionResource.Builder {
        boolean createHyperLinks = true;
        String describedBy;
        boolean includeResultSetMetadata;
        /**
         * 0 unless set; it is reported as the limit only when the pagination state's limit is not
         * positive.
         */
        long pageSize;

        @Override
        CollectionBuilder self() {
            return this;
        }

        @Override
        public JDBCCollectionResource build() {
            // The resource copies the settings it needs, so this builder can be changed and built
            // again without affecting it.
            return new CollectionResourceImpl(this);
        }

        @Override
        public CollectionBuilder createHyperLinks(boolean createHyperLinks) {
            this.createHyperLinks = createHyperLinks;
            return this;
        }

        @Override
        public CollectionBuilder describedBy(String describedBy) {
            this.describedBy = describedBy;
            return this;
        }

        @Override
        public CollectionBuilder includeLinks(boolean includeLinks) {
            this.includeLinks = includeLinks;
            return this;
        }

        @Override
        public CollectionBuilder includeResultSetMetadata(boolean includeResultSetMetadata) {
            this.includeResultSetMetadata = includeResultSetMetadata;
            return this;
        }

        @Override
        public CollectionBuilder pageSize(long pageSize) {
            this.pageSize = pageSize;
            return this;
        }
    }

    private final class ItemBuilder extends Settings<ItemBuilder> implements JDBCItemResource.Builder {
        @Override
        ItemBuilder self() {
            return this;
        }

        @Override
        public JDBCItemResource build() {
            return new ItemResourceImpl(this);
        }
    }

    private final class CallItemBuilder extends Settings<CallItemBuilder> implements JDBCCallableItemResource.Builder {
        @Override
        CallItemBuilder self() {
            return this;
        }

        @Override
        public JDBCCallableItemResource build() {
            return new CallableItemResourceImpl(this);
        }
    }

    /**
     * Settings and writing shared by the three resources.
     */
    private abstract class ResourceBase extends JDBCResourceImpl {
        ResourceBase(Settings<?> settings) {
            // The key and ignored field sets are copied into fresh read-only sets, so names added
            // to the builder after build() do not change this resource.
            super(settings.editable, settings.hasMetadata, settings.includeKeyFields,
                    Collections.unmodifiableSet(new LinkedHashSet<>(settings.keyFields)),
                    Collections.unmodifiableSet(new LinkedHashSet<>(settings.ignoreFields)), settings.itemFilter,
                    settings.includeLinks, settings.parent, settings.resourceBundle);
        }

        /**
         * Called once per generate, before any JSON is written; a content type already on the
         * response is kept as it is.
         */
        JSONWriter start(HttpServletResponse response) throws IOException {
            // The content type is set before getWriter() so the writer takes its charset.
            if (response.getContentType() == null) {
                response.setContentType(ContentTypes.JSON.mediaType());
            }
            return deps.json.jsonWriter(response.getWriter());
        }

        /**
         * Writes one row with its self link; false when the item filter leaves the row out.
         */
        boolean writeRow(JSONItemWriter writer, ResourceHyperlinks hyperlinks, FieldMetadata fields, ResultSet rs,
                boolean createHyperLinks) throws SQLException {
            // Columns are read with the ignored fields already removed, so the item filter sees
            // only what would be written.
            Map<String, Object> columns = deps.resultSets.columns(rs, fields.ignored());
            // A filtered-out row returns false with nothing written, so the caller leaves it out
            // of the count.
            if (itemFilter() != null && itemFilter().ignore(columns)) {
                return false;
            }
            HyperlinkSet.Builder links = Hyperlinks.setBuilder();
            // The self link is made only when links are on, and a row that yields no link adds no
            // entry.
            String self = includeLinks() ? hyperlinks.itemSelfLink(rs) : null;
            if (self != null) {
                links.add("self", self);
            }
            writer.writeItem(columns, links.build(), itemFilter(), createHyperLinks);
            return true;
        }

        void link(JSONWriter json, String rel, String href) {
            // A null href writes nothing, so an absent first, next or prev link is left out of the
            // array rather than written as null.
            if (href == null) {
                return;
            }
            json.startObject();
            json.property("rel", rel);
            json.property("href", href);
            json.endObject();
        }
    }

    private final class CollectionResourceImpl extends ResourceBase implements JDBCCollectionResource {
        private final boolean createHyperLinks;
        private final String describedBy;
        private final boolean includeResultSetMetadata;
        private final long pageSize;

        CollectionResourceImpl(CollectionBuilder builder) {
            super(builder);
            this.createHyperLinks = builder.createHyperLinks;
            this.describedBy = builder.describedBy;
            this.includeResultSetMetadata = builder.includeResultSetMetadata;
            this.pageSize = builder.pageSize;
        }

        @Override
        public void generate(HttpServletRequest request, HttpServletResponse response, ResultSet rs,
                PaginationState state) throws IOException {
            try {
                UriRequest uri = UriRequest.uriRequest(request);
                FieldMetadata fields = fieldMetadata(rs);
                ResourceHyperlinks hyperlinks = new ResourceHyperlinks(uri, deps.ids, fields, apiDescription(request),
                        describedBy);
                // The writer is taken only after the URI, field metadata and links are ready, so a
                // failure in those steps leaves the response untouched.
                JSONWriter json = start(response);
                JSONItemWriter writer = new JSONItemWriter(deps, uri, json, resourceBundle(request));
                json.startObject();
                // When asked for, the column metadata is written ahead of the items array.
                if (includeResultSetMetadata) {
                    metadata(json, rs.getMetaData(), fields);
                }
                json.propertyName("items");
                json.startArray();
                // The absolute number of the next row the state shows, starting at the state's
                // offset; rows the state does not show leave it unchanged.
                long position = state.offset();
                // Rows actually written: when the item filter drops a shown row, position still
                // advances but count does not, so count can be below the number of rows shown.
                long count = 0;
                // As for the legacy collection: one row past the page may be read, never written.
                while (rs.next() && !state.finished()) {
                    // Only rows the state agrees to show are written; the loop ends at the last
                    // row or once the state reports itself finished.
                    if (state.showItem(position)) {
                        position = position + 1L;
                        if (writeRow(writer, hyperlinks, fields, rs, createHyperLinks)) {
                            count++;
                        }
                    }
                }
                json.endArray();
                // A non-null next link is the only test for hasMore, and the same value becomes
                // the next link below.
                String next = state.next();
                json.propertyName("hasMore");
                json.value(Boolean.valueOf(next != null));
                // Worked case: a state limit of 26 is reported as 25; a state limit of 0 reports
                // the builder's page size instead, which is itself 0 unless set.
                json.propertyName("limit");
                // the state's limit counts the one row past the page that tells whether a next page exists
                json.value(Long.valueOf(state.limit() > 0 ? state.limit() - 1 : pageSize));
                json.propertyName("offset");
                // The state's starting offset is reported, not the position the loop reached.
                json.value(Long.valueOf(state.offset()));
                json.propertyName("count");
                json.value(Long.valueOf(count));
                // With links off, the collection has no links property at all.
                if (includeLinks()) {
                    json.propertyName("links");
                    json.startArray();
                    link(json, "self", hyperlinks.self());
                    // describedby is written only when metadata is on; the absent first, next and
                    // prev links are skipped by link().
                    if (hasMetadata()) {
                        link(json, "describedby", hyperlinks.metadata());
                    }
                    link(json, "first", state.first());
                    link(json, "next", next);
                    link(json, "prev", state.previous());
                    json.endArray();
                }
                json.endObject();
                json.flush();
            } catch (SQLException e) {
                // generate declares only IOException, so the mapped database error is rethrown
                // unchecked.
                throw ServletResponseException.undeclared(ResourceGeneratorErrors.getInstance().handle(e));
            }
        }

        /**
         * The name, JSON name, type and size of each column written.
         */
        private void metadata(JSONWriter json, ResultSetMetaData metadata, FieldMetadata fields) throws SQLException {
            // Aliases are generated over every column, ignored ones included, so each written
            // column's JSON name comes from the full set of column names.
            Map<String, String> aliasing = new LinkedHashMap<>();
            // JDBC column indexes start at 1.
            for (int i = 1; i <= metadata.getColumnCount(); i++) {
                aliasing.put(metadata.getColumnName(i), null);
            }
            aliasing = AliasingGenerator.ALIASINGGENERATOR.generateAliasings(AliasingGenerator.NAME2ALIASING, aliasing);
            json.propertyName("metadata");
            json.startArray();
            for (int i = 1; i <= metadata.getColumnCount(); i++) {
                String name = metadata.getColumnName(i);
                // Ignored columns are left out of the metadata just as they are left out of the
                // items.
                if (fields.ignored().contains(name)) {
                    continue;
                }
                json.startObject();
                json.property("columnName", name);
                json.property("jsonColumnName", AliasingGenerator.ALIASINGGENERATOR.getAlias(aliasing, name));
                json.property("columnTypeName", metadata.getColumnTypeName(i));
                json.property("columnClassName", metadata.getColumnClassName(i));
                json.propertyName("precision");
                json.value(Integer.valueOf(metadata.getPrecision(i)));
                json.propertyName("scale");
                json.value(Integer.valueOf(metadata.getScale(i)));
                json.propertyName("isNullable");
                json.value(Integer.valueOf(metadata.isNullable(i)));
                json.endObject();
            }
            json.endArray();
        }
    }

    private final class ItemResourceImpl extends ResourceBase implements JDBCItemResource {
        ItemResourceImpl(ItemBuilder builder) {
            super(builder);
        }

        @Override
        public void generate(HttpServletRequest request, HttpServletResponse response, ResultSet rs)
                throws IOException, ServletResponseException {
            try {
                // The row is tested before the writer is taken, so a missing item reaches the 404
                // with nothing written and no content type set by this method.
                if (!rs.next()) {
                    throw new JDBCItemDoesNotExistException();
                }
                UriRequest uri = UriRequest.uriRequest(request);
                FieldMetadata fields = fieldMetadata(rs);
                ResourceHyperlinks hyperlinks = new ResourceHyperlinks(uri, deps.ids, fields, apiDescription(request));
                JSONWriter json = start(response);
                JSONItemWriter writer = new JSONItemWriter(deps, uri, json, resourceBundle(request));
                // Only the first row is read; any further rows in the result set are ignored.
                Map<String, Object> columns = deps.resultSets.columns(rs, fields.ignored());
                HyperlinkSet.Builder links = Hyperlinks.setBuilder();
                if (includeLinks()) {
                    // The item uses the resource's own self link, not the per-row link a
                    // collection row gets.
                    links.add("self", hyperlinks.self());
                    if (hasMetadata()) {
                        links.add("describedby", hyperlinks.metadata());
                    }
                    // The collection link is added only when a parent URI can be derived for the
                    // request.
                    String collection = parent(uri);
                    if (collection != null) {
                        links.add("collection", collection);
                    }
                }
                writer.writeItem(columns, links.build(), itemFilter());
                json.flush();
            } catch (SQLException e) {
                // Unlike the collection, the mapped error is thrown directly, as this method
                // declares ServletResponseException.
                throw ResourceGeneratorErrors.getInstance().handle(e);
            }
        }
    }

    private final class CallableItemResourceImpl extends ResourceBase implements JDBCCallableItemResource {
        private final CallItemBuilder settings;

        CallableItemResourceImpl(CallItemBuilder builder) {
            super(builder);
            // The builder itself is kept so modify() can hand it back.
            this.settings = builder;
        }

        @Override
        public void generate(HttpServletRequest request, HttpServletResponse response, ParameterResult element)
                throws IOException, ServletResponseException {
            try {
                UriRequest uri = UriRequest.uriRequest(request);
                JSONWriter json = start(response);
                JSONItemWriter writer = new JSONItemWriter(deps, uri, json, resourceBundle(request));
                // Copied so that removing the ignored names leaves the element's own map
                // untouched; the element's iteration order is kept.
                Map<String, Object> parameters = new LinkedHashMap<>(element.parameters());
                parameters.keySet().removeAll(ignoreFields());
                // A callable item carries no links, so an empty link set is written.
                writer.writeItem(parameters, Hyperlinks.setBuilder().build(), itemFilter());
                json.flush();
            } catch (SQLException e) {
                throw ResourceGeneratorErrors.getInstance().handle(e);
            }
        }

        @Override
        public Builder modify() {
            // Returns the very builder that made this resource; its setters affect only resources
            // built from it later, since this one copied its settings.
            return settings;
        }
    }
}
