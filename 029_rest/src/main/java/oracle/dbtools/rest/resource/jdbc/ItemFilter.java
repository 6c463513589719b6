/*
 * Hooks that let a caller skip an item's row, trim its columns, or trim its links.
 */
package oracle.dbtools.rest.resource.jdbc;

import java.util.Map;

import oracle.dbtools.common.hyperlinks.HyperlinkSet;

public interface ItemFilter {
    
    boolean ignore(Map<String, Object> columns);

    Map<String, Object> filterColumns(Map<String, Object> columns);
    
    HyperlinkSet filterLinks(HyperlinkSet links);
    
    
}
