/* Stand-in for the maker's SQL tools TNS entry class: one alias of a tnsnames.ora file with its connect descriptor. */
package oracle.dbtools.raptor.utils;

public class TCPTNSEntry {

    private final String name;

    private final String descriptor;

    TCPTNSEntry(String name, String descriptor) {
        this.name = name;
        this.descriptor = descriptor;
    }

    public String getName() {
        return name;
    }

    /** The thin driver URL that connects through this entry's descriptor. */
    public String getJDBCUrl() {
        return "jdbc:oracle:thin:@" + descriptor;
    }
}
