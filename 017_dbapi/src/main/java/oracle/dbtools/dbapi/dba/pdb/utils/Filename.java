package oracle.dbtools.dbapi.dba.pdb.utils;

/**
 * A Path with no further checks.
 */
public class Filename extends Path {

	public Filename(String path) {
		super(path);
	}
	
	public String toString() {
		return super.toString();
	}
}
