/*
 * Contract for plugins that each write one kind of value as JSON and may supply its text for
 * hyperlinks. Plugins reach the shared JSON writer, item writer and dependencies through a
 * Context.
 */
package oracle.dbtools.rest.resource.jdbc.writer;

import java.sql.SQLException;

import oracle.dbtools.plugin.api.json.JSONWriter;
import oracle.dbtools.rest.resource.jdbc.Dependencies;
import oracle.dbtools.rest.resource.jdbc.JSONItemWriter;

public interface JSONItemWriterPlugin {
  boolean isSupportedValue(Object value);

  void writeValue(Object value) throws SQLException;

  boolean isSupportedHyperlinkValue(Object value);

  String getHyperlinkValue(Object value);

  JSONItemWriterPlugin.Context getContext();

  /**
   * JSONTopLevelWriter builds every plugin it uses from the same context, so they all write to one
   * JSON output.
   */
  public interface Context {
    Dependencies getDependencies();

    JSONWriter getJSONWriter();

    JSONItemWriter getItemWriter();
  }
}
