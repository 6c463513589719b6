package oracle.schema.analysis.readers;

/**
 * One row delivered by a spreadsheet or delimited-file reader, with the cell counts and positions
 * that the row statistics collect.
 */
public interface ReaderRow {

	int getNumberOfHeaderFields();

	int getNumberOfFields();

	int getFirstCellNum();

	int getLastCellNum();

	/**
	 * Returned as long, while the cell positions above are int.
	 */
	long getRowNum();
}
