/*
 * Hands out a composite plugin that combines the default, DataValue and inline JSON writers behind
 * one JSONItemWriterPlugin. For each query the plugins are asked in a fixed order, and the first
 * one that accepts the value answers. The factory is a stateless singleton reached through
 * getInstance.
 */
package oracle.dbtools.rest.resource.jdbc.writer;

import java.sql.SQLException;

import oracle.dbtools.common.util.Iterables;

public class JSONWriterPluginFactory {
  private JSONWriterPluginFactory() {
  }

  public JSONItemWriterPlugin getJSONItemWriterPlugin(JSONItemWriterPlugin.Context context) {
    return new JSONTopLevelWriter(context);
  }

  public static JSONWriterPluginFactory getInstance() {
    return INSTANCE;
  }

  private static final JSONWriterPluginFactory INSTANCE = new JSONWriterPluginFactory();

  private class JSONTopLevelWriter
      extends JSONAbstractWriterPlugin {
    private final JSONItemWriterPlugin defaultPlugin;
    private final Iterable<JSONItemWriterPlugin> plugins;

    JSONTopLevelWriter(Context context) {
      super(context);
      defaultPlugin = new JSONDefaultWriter(context);
      JSONDataValueWriter dataValueWriter = new JSONDataValueWriter(context);
      InlineJSONWriter inlineJSONWriter = new InlineJSONWriter(context);
      // Order matters. The default writer is consulted first, so a value it accepts never reaches
      // the DataValue or inline writers.
      plugins = Iterables.iterable(defaultPlugin, dataValueWriter, inlineJSONWriter);
    }

    @Override
    public String getHyperlinkValue(Object value) {
      for (JSONItemWriterPlugin plugin : plugins) {
        if (plugin.isSupportedHyperlinkValue(value)) {
          return plugin.getHyperlinkValue(value);
        }
      }
      // When no plugin accepts the value, the default writer is asked about null instead of the
      // original value.
      return defaultPlugin.getHyperlinkValue(null);
    }

    @Override
    public boolean isSupportedHyperlinkValue(Object value) {
      for (JSONItemWriterPlugin plugin : plugins) {
        if (plugin.isSupportedHyperlinkValue(value)) {
          return true;
        }
      }
      return false;
    }

    @Override
    public boolean isSupportedValue(Object value) {
      for (JSONItemWriterPlugin plugin : plugins) {
        if (plugin.isSupportedValue(value)) {
          return true;
        }
      }
      return false;
    }

    @Override
    public void writeValue(Object value) throws SQLException {
      // Only the first plugin whose isSupportedValue is true writes the value; later plugins are
      // not tried.
      for (JSONItemWriterPlugin plugin : plugins) {
        if (plugin.isSupportedValue(value)) {
          plugin.writeValue(value);
          return;
        }
      }
      // When nothing accepts the value, the default writer is given null rather than the value, so
      // an unsupported value does not cause an error here.
      defaultPlugin.writeValue(null);
    }
  }
}
