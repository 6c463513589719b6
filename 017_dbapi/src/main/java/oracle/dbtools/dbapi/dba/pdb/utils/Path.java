/*
 * Base validation for path-like request values, used by Filename and XMLFilename through super.
 * The constructor rejects null or empty input and any double quote, single quote or newline. Apart
 * from ".", it also rejects any path that FilePathSyntax.isValid(path, false) refuses, throwing
 * BadRequestException with no reasons.
 */
package oracle.dbtools.dbapi.dba.pdb.utils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import oracle.dbtools.common.util.FilePathSyntax;
import oracle.dbtools.common.util.NullOrEmpty;
import oracle.dbtools.http.errors.BadRequestException;
import oracle.dbtools.http.errors.Reason;

public class Path {

	protected String path;
	
	public Path(String path) throws BadRequestException {
		if (NullOrEmpty.nullOrEmpty(path)) {
			throw new BadRequestException(new Reason[0]);
		}
		Matcher matcher = PATTERN.matcher(path);
		// A path equal to "." is accepted without consulting FilePathSyntax.
		if (matcher.find() && ("".equals(path) || ".".equals(path) || FilePathSyntax.isValid(path, false))) {
			this.path = path;
		}
		else {
			throw new BadRequestException(new Reason[0]);
		}
	}
	public static Pattern PATTERN = Pattern.compile("^[^\"'\\n]+$");
	
	public String toString() {
		return this.path;
	}
}
