/*
 * Contract for checking whether a given PDB name is the container the session is currently in.
 */
package oracle.dbtools.dbapi.dba.pdb.utils;

import oracle.dbtools.http.errors.InternalServerException;

public interface PDBVerifier {
	public boolean isCurrentPDB(String pdbName) throws InternalServerException;
}
