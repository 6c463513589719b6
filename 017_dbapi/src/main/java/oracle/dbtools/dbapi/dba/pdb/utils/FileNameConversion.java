/*
 * Validates a file name conversion setting and splits it into directory entries. The constructor
 * stores a value that matches PATTERN, stores NONE when given null, and throws BadRequestException
 * otherwise. getDirectories and toString then read only that stored text.
 */
package oracle.dbtools.dbapi.dba.pdb.utils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import oracle.dbtools.common.TranslatableMessage;
import oracle.dbtools.dbapi.DBAPIMessages;
import oracle.dbtools.http.errors.BadRequestException;
import oracle.dbtools.http.errors.Reason;

public class FileNameConversion {

    /**
     * A null argument means no conversion. Any other value must match PATTERN as a whole, either
     * NONE or a parenthesised list of quoted pairs.
     */
    public FileNameConversion(String fileName) throws BadRequestException {
        if (null != fileName) {
            Matcher matcher = PATTERN.matcher(fileName);
            if (matcher.find()) {
            	filenameConversion = fileName;
        	} 
        	else {
        		throw new BadRequestException(new Reason[] { Reason.reason("request", new TranslatableMessage(DBAPIMessages.class, "FileNameConversionsInvalid", "Invalid request parameters"))}); 
        	}
        }
        else {
        	filenameConversion = "NONE";
        }
    }
    
    public String toString() {
    	return filenameConversion;
    }
    
    /**
     * Strips parentheses and single quotes, then splits on commas. For example, "('/a/','/b/')"
     * gives ["/a/", "/b/"]. Spaces around commas survive the split, and the default NONE yields
     * the one-element array ["NONE"].
     */
    public String[] getDirectories() {
    	String[] dirs = null;
    	if (this.filenameConversion != null) {
    		String strippedOut = filenameConversion.replace("(", "").replace(")", "").replaceAll("'", "");
    		dirs = strippedOut.split(",");
    	}
    	return dirs;
    }
	
    // Either NONE or a parenthesised list of quoted name pairs
    private static final Pattern PATTERN = Pattern.compile("^(?:(?:NONE)|(?:^\\((?:\\s*'[^'\\n\\$]+?'\\s*,\\s*'[^'\\n\\$]+?'\\s*)(?:,(?:\\s*'[^'\\n\\$]+?'\\s*,\\s*'[^'\\n \n\\$]+?'\\s*))*\\)))$");
    
    private String filenameConversion;
}
