/* Stand-in for the maker's SQL tools result set formatter settings: the most rows and lines a formatted result shows. */
package oracle.dbtools.db;

/**
 * Limits that apply to every formatted result.
 */
public class ResultSetFormatter {

    private static volatile int maxRows = 5000;

    private static volatile int maxLines = 5000;

    private ResultSetFormatter() {
    }

    public static void setMaxRows(final int rows) {
        maxRows = rows;
    }

    public static int getMaxRows() {
        return maxRows;
    }

    public static void setMaxLines(final int lines) {
        maxLines = lines;
    }

    public static int getMaxLines() {
        return maxLines;
    }
}
