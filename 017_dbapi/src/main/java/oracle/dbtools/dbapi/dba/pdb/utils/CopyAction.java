/*
 * Three plain constants, COPY, NOCOPY and MOVE, with no fields or behavior.
 */
package oracle.dbtools.dbapi.dba.pdb.utils;

public enum CopyAction {
	COPY,
	NOCOPY,
	MOVE
}
