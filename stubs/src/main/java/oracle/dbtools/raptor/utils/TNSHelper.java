/* Stand-in for the maker's SQL tools TNS helper: reads the aliases of a tnsnames.ora file. */
package oracle.dbtools.raptor.utils;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

public class TNSHelper {

    /** The entries of the file, in file order: each "ALIAS[,ALIAS] = (DESCRIPTION ...)". */
    public static List<TCPTNSEntry> parseTnsFile(File file) throws IOException {
        List<TCPTNSEntry> entries = new ArrayList<>();
        StringBuilder text = new StringBuilder();
        for (String line : Files.readAllLines(file.toPath())) {
            int hash = line.indexOf('#');
            text.append(hash >= 0 ? line.substring(0, hash) : line).append(' ');
        }
        int depth = 0;
        StringBuilder names = new StringBuilder();
        StringBuilder descriptor = new StringBuilder();
        for (char c : text.toString().toCharArray()) {
            if (depth == 0 && c != '(') {
                if (c != '=') {
                    names.append(c);
                }
                continue;
            }
            descriptor.append(c);
            depth += c == '(' ? 1 : c == ')' ? -1 : 0;
            if (depth == 0) {
                String d = descriptor.toString().replaceAll("\\s+", "");
                for (String name : names.toString().split(",")) {
                    if (!name.trim().isEmpty()) {
                        entries.add(new TCPTNSEntry(name.trim(), d));
                    }
                }
                names.setLength(0);
                descriptor.setLength(0);
            }
        }
        return entries;
    }
}
