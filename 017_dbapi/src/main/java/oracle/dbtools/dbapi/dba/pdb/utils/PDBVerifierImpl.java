/*
 * Answers whether a name matches the container of the injected connection. It reads
 * SYS_CONTEXT('USERENV', 'CON_NAME') under the alias NAME and compares the result
 * case-insensitively with the given name.
 */
package oracle.dbtools.dbapi.dba.pdb.utils;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import javax.inject.Inject;

import oracle.dbtools.http.errors.InternalServerException;
import oracle.dbtools.http.errors.Reason;
import oracle.dbtools.plugin.api.di.annotations.Provides;

@Provides
public class PDBVerifierImpl implements PDBVerifier {

	private final String pdbNameColumn = "NAME";
	/**
	 * The alias built into this query must equal pdbNameColumn, because the result is read back by
	 * that column name.
	 */
	private final String rawStatement = "select SYS_CONTEXT('USERENV', 'CON_NAME') " + this.pdbNameColumn + " FROM DUAL";
	private final Connection conn;
	
	@Inject
	public PDBVerifierImpl(Connection conn) {
		this.conn = conn;
	}

	public boolean isCurrentPDB(String pdbName) throws InternalServerException {
		
		boolean isCurrentPDB = false;
		try (PreparedStatement stmt = this.conn.prepareStatement(rawStatement)) { 
			try (ResultSet rs = stmt.executeQuery()) {
				if (rs.next()) {
					String currentPDBName = rs.getString(this.pdbNameColumn);
					// A null name or a query with no rows leaves the result false; for example,
					// pdb1 matches PDB1.
					if (pdbName != null && pdbName.equalsIgnoreCase(currentPDBName) ) {
							isCurrentPDB = true;
					}
				}
			} 
		} 
		catch (SQLException e) {
			// Any SQL failure, whether while preparing or while executing, becomes an
			// InternalServerException wrapping the cause.
			throw new InternalServerException(e, new Reason[0]);
		}		
		return isCurrentPDB;
	}
	
}
