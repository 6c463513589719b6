/* Stand-in for the maker's data modeler identifier generator: a small working replacement over java.util.UUID. */
package oracle.dbtools.crest.util;

import java.util.Locale;
import java.util.UUID;

/**
 * A new globally unique identifier, written as 32 upper-case hexadecimal digits.
 */
public class GUID {

    private final UUID uuid = UUID.randomUUID();

    @Override
    public String toString() {
        return uuid.toString().replace("-", "").toUpperCase(Locale.ROOT);
    }
}
