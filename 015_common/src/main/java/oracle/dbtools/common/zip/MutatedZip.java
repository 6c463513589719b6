/*
 * Rebuilds a zip archive in memory with chosen entries replaced or added, and exposes the result
 * as a stream. Source entries are copied in their order, except that an entry whose name is a map
 * key takes the map's stream as its content. Keys not found in the source are appended afterwards,
 * in the map's iteration order. The whole archive is built in the constructor, before anything is
 * read.
 */
package oracle.dbtools.common.zip;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import oracle.dbtools.common.util.Maps;

public class MutatedZip extends FilterInputStream {

    public MutatedZip(final InputStream zip, final String entry, final InputStream content) throws IOException {
        super(mutate(zip, Maps.<String, InputStream>builder().add(entry, content).build()));
    }

    public MutatedZip(final InputStream zip, final Map<String, InputStream> modifiedEntries) throws IOException {
        super(mutate(zip, modifiedEntries));
    }

    private static InputStream mutate(final InputStream zip, final Map<String, InputStream> modifiedEntries) throws IOException {
        final ZipBuilder builder = ZipBuilder.builder();
        // Holds the keys still to append; each name matched in the source is removed, so that
        // entry is not written twice.
        final Set<String> newEntries = new LinkedHashSet<>(modifiedEntries.keySet());
        ZipEntry zipEntry = null;

        // A null source gives an archive that holds only the map's entries.
        if (zip != null) {
            try (final ZipInputStream compressed = new ZipInputStream(zip)) {
                for (zipEntry = compressed.getNextEntry(); zipEntry != null; zipEntry = compressed.getNextEntry()) {
                    final String name = zipEntry.getName();
                    final InputStream modified = modifiedEntries.get(name);
                    if (modified == null)
                        builder.addEntry(name, compressed);
                    else {
                        builder.addEntry(name, modified);
                        newEntries.remove(name);
                    }
                }
            }
        }

        for (final String entry : newEntries) {
            final InputStream content = modifiedEntries.get(entry);
            builder.addEntry(entry, content);
        }

        return builder.build();
    }
}
