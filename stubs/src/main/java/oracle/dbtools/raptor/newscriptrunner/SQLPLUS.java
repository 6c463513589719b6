/* Stand-in for the maker's SQL tools command-line settings: the product name its banners and messages show. */
package oracle.dbtools.raptor.newscriptrunner;

/**
 * The product name the script runner reports.
 */
public class SQLPLUS {

    private static volatile String productName;

    private SQLPLUS() {
    }

    public static void setProductName(final String name) {
        productName = name;
    }

    public static String getProductName() {
        return productName;
    }
}
