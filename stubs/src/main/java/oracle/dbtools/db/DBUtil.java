/* Stand-in for the maker's SQL tools database utility: holds the product name it reports to the database. */
package oracle.dbtools.db;

/**
 * The product name sessions opened by the SQL tools report.
 */
public class DBUtil {

    private static volatile String productName;

    private DBUtil() {
    }

    public static void setProductName(final String name) {
        productName = name;
    }

    public static String getProductName() {
        return productName;
    }
}
