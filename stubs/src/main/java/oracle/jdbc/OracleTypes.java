/* Stand-in for the maker's JDBC driver type codes: the codes of its own SQL types the program uses. */
package oracle.jdbc;

public abstract class OracleTypes {

    private OracleTypes() {
    }

    /**
     * Only three of the driver's many type codes.
     */
    public static final int CURSOR = -10;
    public static final int BFILE = -13;
    public static final int JSON = 2016;
}
