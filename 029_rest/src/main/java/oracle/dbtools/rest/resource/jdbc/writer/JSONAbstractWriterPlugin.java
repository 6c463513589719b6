/*
 * Base class for the JSON item writer plugins. It keeps the context each plugin was built with and
 * offers helpers that hand a row map to the context's item writer, with or without hyperlinks and
 * an item filter.
 */
package oracle.dbtools.rest.resource.jdbc.writer;

import java.sql.SQLException;
import java.util.Map;

import oracle.dbtools.common.hyperlinks.HyperlinkSet;
import oracle.dbtools.common.hyperlinks.Hyperlinks;
import oracle.dbtools.rest.resource.jdbc.ItemFilter;

public abstract class JSONAbstractWriterPlugin
    implements JSONItemWriterPlugin {
  private final JSONItemWriterPlugin.Context context;
  /**
   * An empty hyperlink set, built once per plugin, for items written without links.
   */
  protected final HyperlinkSet NOLINKS;

  public JSONAbstractWriterPlugin(JSONItemWriterPlugin.Context context) {
    this.context = context;
    NOLINKS = Hyperlinks.setBuilder().build();
  }

  protected final void writeItem(Map<String, Object> item, HyperlinkSet links, ItemFilter itemFilter)
      throws SQLException {
    context.getItemWriter().writeItem(item, links, itemFilter);
  }

  protected final void writeItem(Map<String, Object> item)
      throws SQLException {
    // Passes NOLINKS and a null filter, so the row is written with no hyperlinks.
    // JSONDefaultWriter uses this for each result-set row.
    context.getItemWriter().writeItem(item, NOLINKS, null);
  }

  @Override
  public final JSONItemWriterPlugin.Context getContext() {
    return context;
  }
}
