package oracle.dbtools.dbapi.dba.pdb.utils;

/**
 * Checks which PDB the session is currently in.
 */
public interface PDBVerifier {
	public boolean isCurrentPDB(String pdbName);
}
