/*
 * Two plain constants, OPEN and CLOSE, with no fields or behavior.
 */
package oracle.dbtools.dbapi.dba.pdb.utils;

public enum PDBState {
	OPEN,
	CLOSE
}
