/*
 * Abstract base that holds a resource's rendering settings: editability, metadata flag, key and
 * ignored fields, item filter, links flag, parent location and resource bundle name. They are
 * fixed at construction and exposed to subclasses through protected accessors. It also derives the
 * parent link for a request URI, loads a resource bundle for the locale chosen from a request, and
 * reads the dispatch score stored on the request to reach its API description. toString reports
 * only the editability, metadata and field settings.
 */
package oracle.dbtools.rest.resource.jdbc;

import java.net.URI;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;

import oracle.dbtools.common.locale.Localization;
import oracle.dbtools.common.util.URIs;
import oracle.dbtools.http.dispatch.HasCommonMetaData;
import oracle.dbtools.http.servlet.UriRequest;
import oracle.dbtools.http.versioning.APIDescription;

abstract class JDBCResourceImpl {
    private final boolean editable;
    private final boolean hasMetadata;
    private final Set<String> ignoreFields;
    private final boolean includeKeyFields;
    private final boolean includeLinks;
    private final ItemFilter itemFilter;
    private final Set<String> keyFields;
    private final String parent;
    private final String resourceBundle;

    JDBCResourceImpl(boolean editable, boolean hasMetadata, boolean includeKeyFields, Set<String> keyFields, Set<String> ignoreFields, ItemFilter itemFilter, boolean includeLinks, String parent, String resourceBundle) {
        this.editable = editable;
        this.hasMetadata = hasMetadata;
        this.includeKeyFields = includeKeyFields;
        this.ignoreFields = ignoreFields;
        this.keyFields = keyFields;
        this.itemFilter = itemFilter;
        this.includeLinks = includeLinks;
        this.parent = parent;
        this.resourceBundle = resourceBundle;
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("JDBCResourceImpl [editable=");
        builder.append(editable);
        builder.append(", hasMetadata=");
        builder.append(hasMetadata);
        builder.append(", ignoreFields=");
        builder.append(ignoreFields);
        builder.append(", includeKeyFields=");
        builder.append(includeKeyFields);
        builder.append(", keyFields=");
        builder.append(keyFields);
        builder.append("]");
        return builder.toString();
    }

    protected boolean editable() {
        return editable;
    }

    protected FieldMetadata fieldMetadata(ResultSet rs) throws SQLException {
        // A new FieldMetadata is built from the key and ignore settings and the given result set
        // on each call, and nothing is cached between calls.
        return new FieldMetadata(keyFields, ignoreFields, includeKeyFields, rs);
    }

    protected boolean hasMetadata() {
        return hasMetadata;
    }

    protected Set<String> ignoreFields() {
        return ignoreFields;
    }

    protected boolean includeKeyFields() {
        return includeKeyFields;
    }

    protected ItemFilter itemFilter() {
        return itemFilter;
    }

    protected boolean includeLinks() {
        return includeLinks;
    }

    protected Set<String> keyFields() {
        return keyFields;
    }

    protected String parent(UriRequest uri) {
        // With no configured parent, the parent is derived from the request path; a configured
        // parent is resolved against the request location instead.
        if (parent == null) {
            String path = uri.getPathInfo();
            // The root path has no parent, so callers get null here.
            if ("/".equals(path)) {
                return null;
            }
            // A path ending in a slash names a collection, whose parent is one level above the
            // base, reached by resolving "..". Any other path uses the base URI itself.
            boolean collection = uri.getPathInfo().endsWith("/");
            URI base = uri.getBaseURI();
            if (collection) {
                base = URIs.resolve(base, "..");
            }
            return base.toASCIIString();
        }
        return uri.resolveLocation(parent);
    }

    protected String resourceBundle() {
        return resourceBundle;
    }

    protected ResourceBundle resourceBundle(HttpServletRequest request) {
        // The locale is chosen from the request before the bundle lookup.
        Localization l8n = Localization.choose(request);
        return resourceBundle(l8n.locale());
    }

    protected ResourceBundle resourceBundle(Locale locale) {
        // With no bundle name configured, callers receive null and must handle it.
        if (resourceBundle() == null) {
            return null;
        }

        try {
            return ResourceBundle.getBundle(resourceBundle(), locale);
        } catch (MissingResourceException mrex) {
            return null;
         }
    }

    protected HasCommonMetaData score(HttpServletRequest request) {
        // Reads the score stored under this request attribute; an absent value or one of another
        // type gives null.
        Object score = request.getAttribute("oracle.dbtools.http.servlet.dispatch.score");
        if (score instanceof HasCommonMetaData) {
            return (HasCommonMetaData) score;
        }
        return null;
  }

  protected APIDescription apiDescription(HttpServletRequest request) {
      HasCommonMetaData score = score(request);
      // Without a score there is no common metadata to ask, so the description is null.
      if (null != score) {
          return score.common().apiDescription();
      }
      return null;
  }
}
