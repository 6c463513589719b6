/*
 * Builds link URLs for REST resources backed by JDBC rows: a self link for each row from its key
 * columns, a self link for the request, and describedBy metadata links. The request's UriRequest
 * is kept for the life of the object, and every link is resolved against it. Key values are read
 * by column name or by column index, depending on which kind of key the FieldMetadata holds.
 * ResourceIdentifiers then encodes them into a path segment. Metadata links come from an
 * APIDescription when one is given, and otherwise from the metadata-catalog under the context
 * path.
 */
package oracle.dbtools.rest.resource.jdbc;

import java.net.URI;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import oracle.dbtools.common.util.URIs;
import oracle.dbtools.http.servlet.UriRequest;
import oracle.dbtools.http.versioning.APIDescription;
import oracle.dbtools.http.versioning.APIVersion;
import oracle.dbtools.http.versioning.MetadataDocument;
import oracle.dbtools.rest.resource.ResourceIdentifiers;

/**
 * Saves time in dealing with links (http://.../<context_path>/<rest_relative_path>/...
 */
class ResourceHyperlinks {

    private final FieldMetadata fields;
    private final boolean collection;
    private final UriRequest uri;
    private final ResourceIdentifiers ids;
    private final APIDescription apiDescription;
    private final String describedBy;

    ResourceHyperlinks(final UriRequest uri, final ResourceIdentifiers ids, final FieldMetadata fields) {
        this(uri, ids, fields, null, null);
    }

    ResourceHyperlinks(final UriRequest uri, final ResourceIdentifiers ids, final FieldMetadata fields,
            final APIDescription apiDescription) {

        this(uri, ids, fields, apiDescription, null);
    }

    /**
     * 
     * Resource links.
     * 
     * @param describedBy
     *            Name of metadata-catalog endpoint to use in describedBy links
     */
    ResourceHyperlinks(final UriRequest uri, final ResourceIdentifiers ids, final FieldMetadata fields,
            final APIDescription apiDescription, String describedBy) {

        this.uri = uri;
        this.ids = ids;
        this.fields = fields;
        // A path info that ends in a slash marks a collection, so /emp/ is a collection and
        // /emp/7839 is an item; this flag decides which metadata path is built later.
        this.collection = uri.getPathInfo().endsWith("/");
        this.apiDescription = apiDescription;
        this.describedBy = describedBy;
    }

    /**
     * Returns null when the field metadata has no keys. Otherwise it reads each key of the current
     * row in key order and resolves the encoded identifier against the request location.
     */
    String itemSelfLink(final ResultSet rs) throws SQLException {
        if (fields.hasKeys()) {
            List<Object> fields = new ArrayList<Object>(this.fields.keySize());
            // Named keys are read by column name. When there are none, the key column indices are
            // used instead, and only that branch also turns a ROWID into its string form.
            if (this.fields.keys().size() > 0) {
                for (String name : this.fields.keys()) {
                    Object value = rs.getObject(name);
                    DataType type = DataType.datatype(value);
                    // Numbers, booleans, text and nulls are kept as read. Timestamps are read
                    // again with getTimestamp, so the identifier encodes a java.sql.Timestamp. Any
                    // other type throws IllegalStateException.
                    switch (type) {
                    case NULL:
                    case NUMBER:
                    case BOOLEAN:
                    case TEXT:
                        break;
                    case TIMESTAMP:
                        value = rs.getTimestamp(name);
                        break;
                    default:
                        throw new IllegalStateException();
                    }
                    fields.add(value);
                }
            } else {
                for (int index : this.fields.keyIndices()) {
                    Object value = rs.getObject(index);
                    DataType type = DataType.datatype(value);
                    switch (type) {
                    case NULL:
                    case NUMBER:
                    case BOOLEAN:
                    case TEXT:
                        break;
                    case TIMESTAMP:
                        value = rs.getTimestamp(index);
                        break;
                    case ROWID:
                        value = rs.getString(index);
                        break;
                    default:
                        throw new IllegalStateException();
                    }
                    fields.add(value);
                }
            }
            String id = ids.encode(fields);
            return uri.resolveLocation(id);
        }
        return null;
    }

    /**
     * With an APIDescription the link comes from it. Otherwise it points into the
     * metadata-catalog, reusing the request path for a collection, or the base URI plus item for a
     * single row.
     */
    String metadata() {
        if (null != apiDescription) {
            return apiDocumentURI();
        }

        URI markupCatalog = URIs.resolve(uri.getContextPathURI(), "metadata-catalog/");
        String path = uri.getPathInfo().substring(1); //Skip over leading slash.
        if (!collection) {
            URI item = URIs.resolve(uri.getBaseURI(), "item");
            path = URIs.relativeTo(uri.getContextPathURI(), item);
        }
        return URIs.resolve(markupCatalog, path).toASCIIString();
    }

    /**
     * For the version this request targets, finds a metadata document whose name equals
     * describedBy and returns the first such document that has a non-null URI. With no
     * describedBy, or no match, it falls back to the API's catalog URI.
     */
    private String apiDocumentURI() {
        MetadataDocument md = null;
        APIVersion version;
        if (null != describedBy) {
            version = apiDescription.version(uri);
            for (MetadataDocument proposedMd : apiDescription.metadataDocuments(version)) {
                if (proposedMd.name().equals(describedBy)) {
                    md = proposedMd;
                    URI uri2 = apiDescription.metadataDocumentURI(uri, md);
                    if (null != uri2) {
                        return uri2.toASCIIString();
                    }
                }
            }
        }
        // Default to metadata catalog
        return apiDescription.metadataCatalogURI(uri).toASCIIString();
    }

    /**
     * Always builds the metadata-catalog link, even when an APIDescription is present, using the
     * same rules as the fallback in metadata.
     */
    String alternate_metadata() {
        URI markupCatalog = URIs.resolve(uri.getContextPathURI(), "metadata-catalog/");
        String path = uri.getPathInfo().substring(1); //Skip over leading slash.
        if (!collection) {
            URI item = URIs.resolve(uri.getBaseURI(), "item");
            path = URIs.relativeTo(uri.getContextPathURI(), item);
        }
        return URIs.resolve(markupCatalog, path).toASCIIString();
    }

    String self() {
        return uri.getAbsoluteLocation();
    }
}
