/* Stand-in for the maker's JDBC driver RAW type: binary data, whose text form is upper-case hexadecimal. */
package oracle.sql;

public class RAW extends Datum {

    public RAW(final byte[] value) {
        super(value);
        this.bytes = value;
    }

    @Override
    public String stringValue() {
        final StringBuilder text = new StringBuilder();
        for (final byte b : bytes) {
            text.append(String.format("%02X", b));
        }
        return text.toString();
    }

    private final byte[] bytes;
}
