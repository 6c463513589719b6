/*
 * Contract for turning binds into a map keyed by bind name.
 */
package oracle.dbtools.restsql.util.binds;

import java.util.Map;

@SuppressWarnings("hiding")
public interface BindConverter<E> {

    public Map<String, E> convertToMap();
}
