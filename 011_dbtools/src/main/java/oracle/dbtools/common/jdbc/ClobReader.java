/*
 * Reads a Clob's characters and registers the Clob itself as a dependent that closes along with
 * the reader.
 */
package oracle.dbtools.common.jdbc;

import java.sql.Clob;
import java.sql.SQLException;

import oracle.dbtools.common.util.Closeables;

public class ClobReader extends Closeables.AlsoCloseReader {

	public ClobReader(Clob clob) throws SQLException {
		super(clob.getCharacterStream(), new Object[]{clob});
	}

}
