/*
 * Rewrites each catalog row into a name and a "$canonical" link that points at the module's
 * OpenAPI document. It also replaces the canonical hyperlink with a copy whose media type is
 * OpenAPI JSON. No row is ever dropped.
 */
package oracle.dbtools.rest.metadata.catalog.swagger;

import java.util.Map;

import oracle.dbtools.common.hyperlinks.Hyperlink;
import oracle.dbtools.common.hyperlinks.HyperlinkSet;
import oracle.dbtools.common.immutables.Immutables;
import oracle.dbtools.common.mime.ContentTypes;
import oracle.dbtools.rest.metadata.catalog.CatalogHyperlinks;
import oracle.dbtools.rest.resource.jdbc.ItemFilter;

class SwaggerResource implements ItemFilter {
  private final CatalogHyperlinks links = new CatalogHyperlinks();

  @Override
  public Map<String, Object> filterColumns(Map<String, Object> columns) {
    // "base_path" is the alias given to uri_prefix or s.base_path in the catalog query.
    String basePath = (String) columns.get("base_path");
    String name = (String) columns.get("name");
    return Immutables.maps().builder().add("name", name).add("$canonical", links.openApiCatalog(basePath)).build();
  }

  @Override
  public HyperlinkSet filterLinks(HyperlinkSet links) {
    Hyperlink canonical = links.get("canonical");
    canonical = canonical.modify().mediaType(ContentTypes.OPEN_API_JSON.mediaType()).build();
    // The old link is removed before the modified copy is added, so only one canonical link
    // remains.
    return links.modify().remove("canonical").add(canonical).build();
  }

  @Override
  public boolean ignore(Map<String, Object> item) {
    return false;
  }

}
