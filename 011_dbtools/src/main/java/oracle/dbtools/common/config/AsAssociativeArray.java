/*
 * Presents a Configuration as a read-only string-to-string AssociativeArray, answering lookups and
 * iteration from the configuration's property names.
 */
package oracle.dbtools.common.config;

import java.util.Iterator;

import oracle.dbtools.common.util.AssociativeArray;
import oracle.dbtools.common.util.AssociativeArrays;
import oracle.dbtools.common.util.Iterables;
import oracle.dbtools.plugin.api.conf.Configuration;

public final class AsAssociativeArray extends AssociativeArrays.Base<String, String> {

    private final Configuration conf;

    private AsAssociativeArray(final Configuration conf) {
        this.conf = conf;
    }

    @Override
    public String get(Object key) {
        return this.conf.get(key.toString());
    }

    @Override
    public Iterator<String> iterator() {
        return this.conf.propertyNames().iterator();
    }

    @Override
    public int size() {
        // Walks the property names on every call, so the cost grows with the number of properties.
        return Iterables.size(this.conf.propertyNames());
    }

    /**
     * Returns null for null input, and the same object, cast, when it already is an
     * AssociativeArray; only other configurations get a new wrapper.
     */
    public static AssociativeArray<String, String> asAssociativeArray(final Configuration conf) {
        AssociativeArray<String, String> values = null;
        if (conf != null) {
            if (!(conf instanceof AssociativeArray)) {
                return new AsAssociativeArray(conf);
            }

            values = (AssociativeArray<String, String>) conf;
        }

        return values;
    }

}
