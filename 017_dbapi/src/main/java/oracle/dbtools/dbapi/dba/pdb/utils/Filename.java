/*
 * Wraps a file name that has passed the Path checks, adding no rules of its own.
 */
package oracle.dbtools.dbapi.dba.pdb.utils;

import oracle.dbtools.http.errors.BadRequestException;

public class Filename extends Path {

	public Filename(String path) throws BadRequestException {
		super(path);
	}
	
	public String toString() {
		return super.toString();
	}
}
