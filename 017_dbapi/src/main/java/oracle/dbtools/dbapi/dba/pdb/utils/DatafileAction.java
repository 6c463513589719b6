/*
 * Two plain constants, INCLUDING and KEEP, with no fields or behavior.
 */
package oracle.dbtools.dbapi.dba.pdb.utils;

public enum DatafileAction {
	INCLUDING,
	KEEP
}
