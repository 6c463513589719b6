/*
 * Serializes row maps as JSON objects, turning specially classified columns into inline JSON or
 * hyperlinks and writing the rest as plain properties. The constructor gets a writer plugin from
 * JSONWriterPluginFactory and passes it a context that exposes this writer, the shared JSONWriter
 * and the dependencies. Every value write and every type check then goes through that plugin.
 * writeItem filters the columns and sorts each one into inline JSON, a hyperlink, a title-source
 * column or a plain value. It then rebuilds an immutable map of the kept values and writes them
 * with appendItem, then the links with the hyperlink serializer, both into the same JSONWriter.
 */
package oracle.dbtools.rest.resource.jdbc;

import java.sql.SQLException;
import java.util.Map;
import java.util.ResourceBundle;

import oracle.dbtools.common.hyperlinks.HyperlinkSet;
import oracle.dbtools.common.immutables.ImmutableMap;
import oracle.dbtools.common.immutables.Immutables;
import oracle.dbtools.http.servlet.UriRequest;
import oracle.dbtools.plugin.api.json.JSONWriter;
import oracle.dbtools.plugin.api.logging.Log;
import oracle.dbtools.rest.resource.HyperlinkSerializer;
import oracle.dbtools.rest.resource.jdbc.writer.JSONItemWriterPlugin;
import oracle.dbtools.rest.resource.jdbc.writer.JSONWriterPluginFactory;

/**
 * ItemWriter for JSON format outputs
 */
public class JSONItemWriter {
    
    /**
     * Handed to the plugin through ContextImpl, and also the source of the log.
     */
    private final Dependencies deps;
    private final JSONWriter json;
    /**
     * Writes the assembled hyperlinks into the same JSONWriter, after the item's columns.
     */
    private final HyperlinkSerializer linksSerializer;
    private final Log log;
    /**
     * Plugin chosen by the factory; it decides which values are supported and how each one is
     * written or turned into a link.
     */
    private final JSONItemWriterPlugin topLevelWriter;
    /**
     * Used to translate literal link titles; it may be null, and then literals are returned
     * untranslated.
     */
    private final ResourceBundle resourceBundle;
    
    private static final String ALTERNATE_REL = "alternate"; //$NON-NLS-1$
    private static final String EXTENSION_SEPARATOR = "."; //$NON-NLS-1$
    private static final String JSON_EXTENSION = "json";
    private static final String YAML_EXTENSION = "yaml";
    private static final String JSON_OPENAPI_CONTENT_TYPE = "application/vnd.open-api+json";
    private static final String YAML_OPENAPI_CONTENT_TYPE = "application/vnd.open-api+yaml";

    public JSONItemWriter(Dependencies deps, UriRequest uri, JSONWriter json, ResourceBundle resourceBundle) {
        this.deps = deps;
        this.log = deps.log;
        this.json = json;
        this.linksSerializer = new JSONHyperlinkSerializer(uri, json);
        // deps and json are assigned above this call because ContextImpl reads them, so a plugin
        // that uses its context while it is being created finds them set.
        this.topLevelWriter = JSONWriterPluginFactory.getInstance().getJSONItemWriterPlugin(new ContextImpl());
        this.resourceBundle = resourceBundle;
    }
   
    /**
     * unconditionally append the item to the stream, using the json.propertyName() variant
     * to named columns.
     *
     * @param item the item to append
     * @throws SQLException 
     */
    public void appendItem(Map<String, Object> item) throws SQLException {
        // Nothing opens an object here, so the caller must already have an open JSON object;
        // entries are written in the map's iteration order.
        for (Map.Entry<String, Object> column : item.entrySet()) {
            json.propertyName(column.getKey());
            writeValue(column.getValue());
        }
    }
    
    /**
     * unconditionally write the columns of an item to the stream. IF the item
     * is already in an object then append will allow us to add hyperlinks to a
     * single row.
     *
     * @param item the item to append
     * @throws SQLException 
     */
    public void writeItem(Map<String, Object> item, HyperlinkSet links, ItemFilter itemFilter) throws SQLException {
        // Defaults to classifying columns and to opening and closing its own object.
        writeItem(item, links, itemFilter, true);
    }
    
    public void writeItem(Map<String, Object> item, HyperlinkSet links, ItemFilter itemFilter, boolean createHyperLinks) throws SQLException {
    	// Opens its own object; pass appendMode true to add to an object the caller has already
    	// started.
    	writeItem(item, links, itemFilter, createHyperLinks, false);
    }
    	
    public void writeItem(Map<String, Object> item, HyperlinkSet links, ItemFilter itemFilter, boolean createHyperLinks, boolean appendMode) throws SQLException {
        // A null result from filterColumns keeps the unfiltered item rather than dropping every
        // column.
        if (itemFilter != null) {
            Map<String, Object> filteredItem = itemFilter.filterColumns(item);
            if (filteredItem != null) {
                item = filteredItem;
            }
        }
        ImmutableMap.Builder<String, Object> columns = Immutables.maps().builder();
        // Starts from the links passed in, so the caller's links and the links derived from
        // columns end up in one set.
        HyperlinkSet.Builder hyperlinks = links.modify();
        if (!appendMode) {
        	json.startObject();
        }
        for (Map.Entry<String, Object> column : item.entrySet()) {
            String name = column.getKey();
            Object value = column.getValue();
            // With createHyperLinks false every column is classified NONE, so no column is read as
            // inline JSON, a link or a title source.
            ColumnClassification columnType = createHyperLinks ? ColumnClassification.classify(name) : ColumnClassification.NONE;
            if (columnType.isJson()) {
                // inline JSON
                InlineJSONValue inlineJSON = new InlineJSONValue(columnType.name(), value);
                if (inlineJSON.isSupportedValue()) {
                    // The inline JSON is stored under the classification's name, not under the raw
                    // column name.
                    columns.add(columnType.name(), inlineJSON);
                } else {
                    log.fine("Column:" + columnType + "cannot be used as inline JSON - incompatible value");
                }
            } else if (columnType.isHyperlink()){
                // hyperlink relative or not
                String relPath = isSupportedHyperlinkValue(value) ? getHyperlinkValue(value) : null;
                if (relPath != null) {
                	// The title comes from a sibling column tied to the same target attribute; see
                	// title().
                	String title = columnType.hasTargetAttributes() ? title(columnType.targetAttributeIdentifier(), item) : null;
                    hyperlinks.add(columnType.name(), relPath, columnType.isTemplated(), title);   
                } else {
                    log.fine("Column:" + columnType + "cannot be used as a hyperlink - incompatible value");
                }
            } else if (columnType.isTargetAttribute()) {
            	// OK, the column is reference to a target attribute. It is used if there is a hyperlink descriptor referencing this column
            	log.finest("Target attribute column: " + name + " found. It will be used if there is a corresponding link relation.");
            } else if (isSupportedValue(value)) {
                // default is the column value
                columns.add(name, value);
            } else {
                // no known representation of the value type in JSON
                log.fine("Ignoring column: " + name + " of unsupported type: " + value.getClass().getName());
            }
        }
        // Only kept values survive: rejected, link and title-source columns are absent from the
        // rebuilt map that appendItem writes.
        item = columns.build();
        links = hyperlinks.build();
        if (itemFilter != null) {
            // Links are filtered only after building, so filterLinks also sees the links derived
            // from columns; a null result keeps them all.
            HyperlinkSet filteredLinks = itemFilter.filterLinks(links);
            if (filteredLinks != null) {
                links = filteredLinks;
            }
        }
        appendItem(item);
        // Links follow the columns inside the same object.
        linksSerializer.write(links);
        if (!appendMode) {
        	json.endObject();
        }
    }
    
    /**
     * Looks for a title column named from the identifier, in two forms. For example, identifier
     * name tries $title[name] first, and that value's toString is the title. Otherwise it tries
     * ^title[name] and uses that value as a resource bundle key; with no bundle or a failed lookup
     * the key itself is returned. The result is null when the identifier is null, neither column
     * exists, or the column found holds null.
     */
    private String title(String targetAttributeIdentifier, Map<String, Object> item) {
    	if (targetAttributeIdentifier != null) {
    		StringBuilder titleColumnNameBuilder = new StringBuilder();
    		titleColumnNameBuilder.append("$"); //$NON-NLS-1$
    		titleColumnNameBuilder.append("title"); //$NON-NLS-1$
    		titleColumnNameBuilder.append("["); //$NON-NLS-1$
    		titleColumnNameBuilder.append(targetAttributeIdentifier);
    		titleColumnNameBuilder.append("]"); //$NON-NLS-1$
    		if (item.containsKey(titleColumnNameBuilder.toString())) {
    			Object titleValue = item.get(titleColumnNameBuilder.toString());
    			return titleValue != null ? titleValue.toString() : null;
    		}
    		
    		// Swaps the leading $ for ^, which gives the literal-key form of the same column name.
    		titleColumnNameBuilder.replace(0, 1, "^"); //$NON-NLS-1$
    		if (item.containsKey(titleColumnNameBuilder.toString())) {
    			Object literalValue = item.get(titleColumnNameBuilder.toString());
    			if (literalValue == null) {
    				return null;
    			}
    			String literal = literalValue.toString();
    			if (resourceBundle() == null) {
            		log.info("No resource bundle defined. Can not translate a literal: " + literal); //$NON-NLS-1$
            		return literal;
            	}
    			try {
    				return resourceBundle().getString(literal);
    			} catch (Throwable e) {
    				log.info("Could not translate a literal: " + literal + ". Exception occurred: " + e.getMessage()); //$NON-NLS-1$ //$NON-NLS-2$
    				return literal;
    			}
    		}
    	}
    	return null;
    }
    
    private ResourceBundle resourceBundle() {
    	return resourceBundle;
    }
    
    /**
     * Write a value to the stream using the top level writer plugin.
     * @param value a query column
     * @throws SQLException
     */
    public void writeValue(Object value) throws SQLException {
        // Delegates entirely to the plugin, which chooses the JSON form of the value.
        topLevelWriter.writeValue(value);
    }
    
    private String getHyperlinkValue(Object value) {
        return topLevelWriter.getHyperlinkValue(value);
    }
    
    private boolean isSupportedHyperlinkValue(Object value) {
        boolean supported = topLevelWriter.isSupportedHyperlinkValue(value);
        if (!supported) {
            // Names the value's class in the log, or null when there is no value.
            String className = value != null ? value.getClass().getName() : "null";
            log.fine("Values of type: " + className + " cannot be used as a hyperlink");
        }
        return supported;
    }
    
    private boolean isSupportedValue(Object value) {
        return topLevelWriter.isSupportedValue(value);
    }
    
    /**
     * Gives the plugin this writer's dependencies, the writer itself and its JSONWriter; as an
     * inner class it reads the outer fields directly.
     */
    private class ContextImpl implements JSONItemWriterPlugin.Context {

        @Override
        public Dependencies getDependencies() {
            return deps;
        }

        @Override
        public JSONItemWriter getItemWriter() {
            return JSONItemWriter.this;
        }

        @Override
        public JSONWriter getJSONWriter() {
            return json;
        }
        
    }

}
