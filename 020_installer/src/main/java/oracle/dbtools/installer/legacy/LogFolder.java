package oracle.dbtools.installer.legacy;

import java.io.File;
import java.io.IOException;

import oracle.dbtools.common.util.NullOrEmpty;
import oracle.dbtools.installer.InstallerMessages;

public class LogFolder {
	
	/**
	 * Return a writable log directory.
	 * 
	 * Use folder logs next to the source war for the logs from install or upgrade.
	 * If not writable then use the users home directory
	 * 
	 * @param war source of the files to install or upgrade
	 * @return the log directory
	 * @throws IOException if no writable log directory is found
	 */
    static String getLogFolder(File war) throws Exception {
        String folder = war.getParent()+File.separator+"logs";
        if (canWriteFolder(folder)) {
        	return folder;
        } else {
        	folder = System.getProperty("user.home");
        	if (canWriteFolder(folder)) {
        		return folder;
        	} else {
        		// The message names user.home, the last folder tried.
        		throw new IOException (InstallerMessages.format("ERRORWRITELOGFILE", folder));
        	}
        }
    }
    
    /**
     * Create the log directory if missing and then return it
     * 
     * @param folder the log directory
     * @return the log directory
     * @throws IOException if the directory is not writable or cannot be created
     */
    static String getLogFolder(String folder) throws Exception {
    	File logDir = new File(folder);
    	if (logDir.exists()) {
    		if (canWriteFolder(folder)) {
	    		return folder;
    		} else {
        		throw new IOException (InstallerMessages.format("ERRORWRITELOGFILE", folder));
    		}
    	} else {
    		if (logDir.mkdirs()) {
    			return folder;
    		} else {
    			throw new IOException (InstallerMessages.format("ERRORLOGDIR", logDir.getPath()));
    		}
    	} 
    }
    
    /**
     * Null or empty paths, regular files and read-only directories all give false.
     */
    static boolean canWriteFolder(String folder) {
    	if (!NullOrEmpty.nullOrEmpty(folder)) {
    		File dir = new File(folder);
    		if (dir.isDirectory() && dir.canWrite()) {
    			return true;
    		}
    	}
    	return false;
    }

}
