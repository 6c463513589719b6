/*
 * Accepts a PDB name only if it starts with a letter followed by letters, digits or underscores,
 * and keeps it for toString; otherwise the constructor throws.
 */
package oracle.dbtools.dbapi.dba.pdb.utils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import oracle.dbtools.common.TranslatableMessage;
import oracle.dbtools.dbapi.DBAPIMessages;
import oracle.dbtools.http.errors.BadRequestException;
import oracle.dbtools.http.errors.Reason;

public class PDBNameValidator {
	
	public PDBNameValidator(String pdbName, String parameterName) throws BadRequestException {
		Matcher matcher = PATTERN.matcher(pdbName);
		// For example, PDB_1 passes while 1PDB and my-pdb fail. The error carries parameterName,
		// so the caller can tell which input was rejected.
		if (matcher.find()) {
			this.name = pdbName;
		}
		else {
			throw new BadRequestException(new Reason[] { Reason.reason("request", new TranslatableMessage(DBAPIMessages.class, "InvalidParameter", "Invalid request parameters", new Object[]{parameterName }))});
		}
	}
	
	public String toString() {
		return this.name;
	}
	
	private static final Pattern PATTERN = Pattern.compile("^[a-zA-Z][a-zA-Z0-9_]*$");
	private String name;

}
