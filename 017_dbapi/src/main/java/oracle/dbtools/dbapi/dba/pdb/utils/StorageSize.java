/*
 * Validates a storage size string and keeps it for toString. Null, empty or malformed input throws
 * a BadRequestException with the StorageRequired message.
 */
package oracle.dbtools.dbapi.dba.pdb.utils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import oracle.dbtools.common.TranslatableMessage;
import oracle.dbtools.common.util.NullOrEmpty;
import oracle.dbtools.dbapi.DBAPIMessages;
import oracle.dbtools.http.errors.BadRequestException;
import oracle.dbtools.http.errors.Reason;

public class StorageSize {
	
	public StorageSize(String storageSize) throws BadRequestException {
		if (NullOrEmpty.nullOrEmpty(storageSize)) {
			throw new BadRequestException(new Reason[] { Reason.reason("request", new TranslatableMessage(DBAPIMessages.class, "StorageRequired", "Invalid request parameters"))});
		}
		Matcher matcher = PATTERN.matcher(storageSize);
		if (matcher.find()) {
			this.storage = storageSize;
		}
		else {
			throw new BadRequestException(new Reason[] { Reason.reason("request", new TranslatableMessage(DBAPIMessages.class, "StorageRequired", "Invalid request parameters"))});
		}
	}

	/**
	 * Accepts UNLIMITED, or digits with an optional uppercase K, M, G or T suffix. So 500, 10G and
	 * UNLIMITED pass, while 10g, 1.5G and unlimited fail.
	 */
	private static Pattern PATTERN = Pattern.compile("^(UNLIMITED|(\\d+[KMGT]?))$");
	private String storage;
	
	public String toString() {
		return this.storage;
	}

}
