package oracle.dbtools.common.jdbc;

import java.sql.SQLException;

import oracle.jdbc.OracleBfile;

/**
 * Adapts a {@code}Bfile{@code} to a Java {@code}InputStream{@code} and sequences access to the {@code}Bfile{@code}.
 * 
 */
public class OracleBfileInputStream extends BlobInputStream {
	
	/**
	 * @param bfile
	 *            the {@code}Bfile{@code} to adapt and open
	 * 
	 * @throws SQLException
	 *             if we fail to open or otherwise access the {@code}Bfile{@code}
	 */
	public OracleBfileInputStream(final OracleBfile bfile, final Object... dependents) throws SQLException {
		// Length and stream are read from the Bfile before super runs, and the Bfile and its
		// dependents are handed to sequence, which governs access to it.
		super(bfile.getBinaryStream(), bfile.length(), sequence(bfile, dependents));
	}
	
}
