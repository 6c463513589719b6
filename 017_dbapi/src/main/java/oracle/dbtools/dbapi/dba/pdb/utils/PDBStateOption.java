/*
 * Maps each option to the keyword text that toString returns; for example, READ_ONLY gives "READ
 * ONLY".
 */
package oracle.dbtools.dbapi.dba.pdb.utils;

public enum PDBStateOption {
	IMMEDIATE("IMMEDIATE"),
	/**
	 * NORMAL returns an empty string and so adds no keyword.
	 */
	NORMAL(""),
	READ_ONLY("READ ONLY"),
	READ_WRITE("READ WRITE"),
	RESTRICTED("RESTRICTED"),
	READ_ONLY_RESTRICTED("READ ONLY RESTRICTED");
	
	private String returningValue = "";
	
	private PDBStateOption(String returningValue) {
		this.returningValue = returningValue;
	} 

	public String toString() {
		return this.returningValue;
	}
}
