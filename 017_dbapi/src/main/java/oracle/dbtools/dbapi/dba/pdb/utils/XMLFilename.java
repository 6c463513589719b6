/*
 * Adds to the Path checks a rule that the name must end in .xml.
 */
package oracle.dbtools.dbapi.dba.pdb.utils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import oracle.dbtools.http.errors.BadRequestException;
import oracle.dbtools.http.errors.Reason;

public class XMLFilename extends Path {
	
	public XMLFilename(String path) throws BadRequestException {
		super(path);
		// The super call runs first, so null and empty input is rejected before this matcher sees
		// it.
		Matcher matcher = PATTERN.matcher(path);
		if (!matcher.find()) {
			throw new BadRequestException(new Reason[0]);
		}
		
	}
	
	public String toString() {
		return super.toString();
	}

	/**
	 * The only dot allowed is the one before xml, so pdb.xml passes while /u01/my.dir/pdb.xml and
	 * pdb.XML fail.
	 */
	private static final Pattern PATTERN = Pattern.compile("^[^.]*\\.xml$");
}
