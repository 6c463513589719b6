package oracle.dbtools.dbapi.dba.pdb.utils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import oracle.dbtools.common.TranslatableMessage;
import oracle.dbtools.common.util.FilePathSyntax;
import oracle.dbtools.dbapi.DBAPIMessages;
import oracle.dbtools.http.errors.BadRequestException;
import oracle.dbtools.http.errors.Reason;

public class ParameterValidateHelper {
    /**
     * Names must start with a letter and then hold only letters, digits and underscores. The
     * pattern is anchored, so find() tests the whole string: "PDB_1" passes, while "1PDB" and
     * "PDB-1" fail.
     */
    private final static Pattern pdbNamePattern = Pattern.compile("^[a-zA-Z][a-zA-Z0-9_]*$");
    private final static Pattern booleanPattern = Pattern.compile("true|false", Pattern.CASE_INSENSITIVE);
    /**
     * The whole value must be UNLIMITED, in upper case only, or digits with at most one unit
     * letter. "500M" and "1024" pass; "500MB", "10 G" and "unlimited" fail.
     */
    private final static Pattern storagePattern = Pattern.compile("^(UNLIMITED|(\\d+[KMGT]?))$");
    // the below pattern allow a directory path name consisting of any characters other than double quote, single quote and line break
    private final static Pattern filePathPattern = Pattern.compile("^[^\"'\\n]+$");
    // the below pattern allow directory path pair name, which consisting of any characters enclosed by single quotes inside parentheses.
    private final static Pattern fileNameConverstionPattern = Pattern.compile("^(?:(?:NONE)|(?:^\\((?:\\s*'[^'\\n\\$]+?'\\s*,\\s*'[^'\\n\\$]+?'\\s*)(?:,(?:\\s*'[^'\\n\\$]+?'\\s*,\\s*'[^'\\n \n\\$]+?'\\s*))*\\)))$");
	/**
	 * Accepts "every <digits> hours" or "every <digits> minutes" in any case, with one whitespace
	 * character between the words and trailing whitespace allowed, e.g. "EVERY 12 HOURS". The
	 * digit count is not limited here, so validateMode also parses the number.
	 */
	private final static Pattern snapshotModePattern = Pattern.compile("^every\\s([0-9]\\d*)\\s(hours|minutes)\\s*$",Pattern.CASE_INSENSITIVE);
    // a system change number is a non-negative integral value
    private final static Pattern scnPattern = Pattern.compile("^\\d+$");
    // a timestamp given as a single quoted literal, or as TO_TIMESTAMP/TO_DATE of quoted literals
    private final static Pattern timestampPattern = Pattern.compile(
            "^(?:'[^'\\n]*'|(?:TO_TIMESTAMP|TO_DATE)\\s*\\(\\s*'[^'\\n]*'(?:\\s*,\\s*'[^'\\n]*')*\\s*\\))$",
            Pattern.CASE_INSENSITIVE);

    /**
     * Validate a restricted name, which can contain only alphanumeric,
     * underscore(_)
     * 
     * @param name
     * @param label
     */
    public static void validateRestrictNames(String name, String label) throws BadRequestException {
        // A null value means the parameter was not supplied and passes. Callers that require a
        // value must check for null themselves, as PdbRequest.Builder.setPdbName does.
        if (name != null) {
            Matcher matcher = pdbNamePattern.matcher(name);
            if (!matcher.find()) {
                throw new BadRequestException(Reason.reason("request",
                        new TranslatableMessage(DBAPIMessages.class, "InvalidParameter",
                                "Invalid request parameters", label)));
            }
        }
    }
    
    /**
     * Validate if a value is in boolean
     * 
     * @param booleanValue
     * @param label
     */
    public static void validateBoolean(String booleanValue, String label) throws BadRequestException {
        // A null value passes. A value the pattern rejects ends the request with a bad request
        // error naming the label.
        if (booleanValue != null) {
            Matcher matcher = booleanPattern.matcher(booleanValue);
            if (!matcher.find()) {
                throw new BadRequestException(Reason.reason("request",
                        new TranslatableMessage(DBAPIMessages.class, "InvalidParameter",
                                "Invalid request parameters", label)));
            }
        }
    }

    /**
     * Validate if size has a valid format. Valid sizes should be UNLIMITED or
     * Number followed by K, M, G, or T
     * 
     * @param storageValue
     */
    public static void validateStorage(String storageValue, String label) throws BadRequestException {
        // A null value passes, so total and temp sizes stay optional.
        if (storageValue != null) {
            Matcher matcher = storagePattern.matcher(storageValue);
            if (!matcher.find()) {
                throw new BadRequestException(Reason.reason("request",
                        new TranslatableMessage(DBAPIMessages.class, "InvalidParameter",
                                "Invalid request parameters", label)));
            }
        }
    }

    /**
     * Validate if a value is a valid system change number
     * 
     * @param scn
     * @param label
     */
    public static void validateScn(String scn, String label) throws BadRequestException {
        // Only decimal digits are accepted, with no sign or spaces; "0" passes. The value is never
        // converted to a number, so a string of any length is accepted.
        if (scn != null) {
            Matcher matcher = scnPattern.matcher(scn);
            if (!matcher.find()) {
                throw new BadRequestException(Reason.reason("request",
                        new TranslatableMessage(DBAPIMessages.class, "InvalidParameter",
                                "Invalid request parameters", label)));
            }
        }
    }

    /**
     * Validate if a value is a valid snapshot timestamp
     * 
     * @param timestamp
     * @param label
     */
    public static void validateTimestamp(String timestamp, String label) throws BadRequestException {
        // Accepts a single quoted literal such as '2020-01-01 10:00:00', or TO_TIMESTAMP/TO_DATE
        // with one or more quoted arguments. A quote or line break inside a literal is rejected.
        if (timestamp != null) {
            Matcher matcher = timestampPattern.matcher(timestamp);
            if (!matcher.find()) {
                throw new BadRequestException(Reason.reason("request",
                        new TranslatableMessage(DBAPIMessages.class, "InvalidParameter",
                                "Invalid request parameters", label)));
            }
        }
    }

    /**
     * Validate if a path a valid sting for file path
     * 
     * @param filePath
     * @param label
     */
    public static void validateFilePath(String filePath, String label) throws BadRequestException {
        if (filePath != null) {
            // must match the pattern and, unless it is ".", be a valid path
            Matcher matcher = filePathPattern.matcher(filePath);
            // "." is exempt only from the FilePathSyntax check; it still has to match the pattern,
            // which it does.
            if (!matcher.find() || (!".".equals(filePath) && !FilePathSyntax.isValid(filePath, false))) {
                throw new BadRequestException(Reason.reason("request",
                        new TranslatableMessage(DBAPIMessages.class, "InvalidParameter",
                                "Invalid request parameters", label)));
            }
        }
    }

    /**
     * Validate if file_name_convestion has a valid format.
     * 
     * @param filePath
     * @param label
     */
    public static void validateFileNameConversion(String filePath, String label) throws BadRequestException {
        // Accepts NONE, or a parenthesised list of quoted pairs such as ('/u01/src/','/u02/dst/').
        // Quotes, line breaks and '$' are not allowed inside a name.
        if (filePath != null) {
            Matcher matcher = fileNameConverstionPattern.matcher(filePath);
            if (!matcher.find()) {
                throw new BadRequestException(Reason.reason("request",
                        new TranslatableMessage(DBAPIMessages.class, "InvalidParameter",
                                "Invalid request parameters", label)));
            }
        }
    }
    
    /**
     * Validate snapshot mode. Valid format: "NONE" or "MANUAL" or "EVERY <N>
     * HOURS" or "EVERY <N> MINUTES"
     * 
     * @param mode
     */
    public static void validateMode(String mode, String label) throws BadRequestException {
		if (mode != null) {
			// NONE and MANUAL are matched ignoring case and skip the pattern check.
			if (!"NONE".equalsIgnoreCase(mode) && !"MANUAL".equalsIgnoreCase(mode)) {
				Matcher matcher = snapshotModePattern.matcher(mode);
				if (!matcher.find()) {
					throw new BadRequestException(Reason.reason("request",
							new TranslatableMessage(DBAPIMessages.class, "ModeInvalid",
									"Invalid request parameters", label)));
				} else {
					// The pattern allows any number of digits, so this parse enforces the int
					// range. "every 99999999999 hours" matches the pattern but overflows int and
					// is rejected with ModeInvalid. trim() drops trailing whitespace, so token [1]
					// is always the number.
					try { 
						String[] splitStr = mode.trim().split("\\s+");
						//the second token should be an integral
						Integer.parseInt(splitStr[1]);
					}catch(Exception e) {
						throw new BadRequestException(Reason.reason("request",
								new TranslatableMessage(DBAPIMessages.class, "ModeInvalid",
										"Invalid request parameters", label)));
					}
				}
			}
		}
	}

}
