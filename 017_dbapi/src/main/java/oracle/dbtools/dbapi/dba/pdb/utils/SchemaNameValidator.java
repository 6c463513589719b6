/*
 * Validates a schema name and keeps it for toString. Null or empty input is rejected first, then
 * the whole name must be free of whitespace and quote characters. Both failures throw the same
 * BadRequestException naming parameterName.
 */
package oracle.dbtools.dbapi.dba.pdb.utils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import oracle.dbtools.common.TranslatableMessage;
import oracle.dbtools.common.util.NullOrEmpty;
import oracle.dbtools.dbapi.DBAPIMessages;
import oracle.dbtools.http.errors.BadRequestException;
import oracle.dbtools.http.errors.Reason;

public class SchemaNameValidator {
	
	public SchemaNameValidator(String schemaName, String parameterName) throws BadRequestException {
		if (NullOrEmpty.nullOrEmpty(schemaName)) {
			throw new BadRequestException(new Reason[] { Reason.reason("request", new TranslatableMessage(DBAPIMessages.class, "InvalidParameter", "Invalid request parameters", new Object[]{parameterName }))});
		}
		Matcher matcher = PATTERN.matcher(schemaName);
		// For example, HR or my$schema pass, while "my schema" or a'b fail.
		if (matcher.find()) {
			this.name = schemaName;
		}
		else {
			throw new BadRequestException(new Reason[] { Reason.reason("request", new TranslatableMessage(DBAPIMessages.class, "InvalidParameter", "Invalid request parameters", new Object[]{parameterName }))});
		}
	}

	private static Pattern PATTERN = Pattern.compile("^[^\\s\"'\\n]+$");
	private String name;
	
	public String toString() {
		return this.name;
	}

}
