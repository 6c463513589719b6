/*
 * Shared folder handling for the installer command lines. It asks for or accepts a folder path,
 * checks that the folder exists, creates it when it is missing, and returns the outcome as an
 * immutable string map. promptFolder runs the interactive loop through a CommandConsole, while
 * getFolder takes one path given up front and reports through a Log. Both call the same private
 * verifyFolderExists and validateFolder pair; their protected overloads pass null for the output
 * channel that is not used. In creation mode the map records FOLDER_STATUS as FOLDER_EXISTS or
 * FOLDER_NEW before any directory is made, so callers can tell an existing folder from one created
 * here.
 */
package oracle.dbtools.installer.cli;

import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Map;

import oracle.dbtools.cmdline.Prompt;
import oracle.dbtools.cmdline.io.CommandConsole;
import oracle.dbtools.common.immutables.ImmutableMap;
import oracle.dbtools.common.immutables.Immutables;
import oracle.dbtools.common.util.Files;
import oracle.dbtools.common.util.NullOrEmpty;
import oracle.dbtools.common.version.Version;
import oracle.dbtools.plugin.api.logging.Log;

public abstract class BaseCLI {

    /**
     * FOLDER_STATUS is the map key, and FOLDER_EXISTS and FOLDER_NEW are the only values stored
     * under it.
     */
    protected static final String FOLDER_EXISTS = "folder.exists";
    protected static final String FOLDER_NEW = "folder.new";
    protected static final String FOLDER_STATUS = "folder.status";

    /**
     * With 10, the tenth rejected or failing answer in promptFolder ends the loop with an
     * IOException.
     */
    protected static final int MAX_TRIES_FOLDER = 10;

    /**
     * Prompts until a usable folder is given. Both thrown exceptions and rejected answers count
     * toward MAX_TRIES_FOLDER; once it is reached an IOException is thrown.
     */
    protected Map<String,String> promptFolder(CommandConsole console, Log log, Prompt folderPrompt, String defaultValue, String folderNameKey, boolean createFolder) throws IOException {
        ImmutableMap.Builder<String,String> folderMap = Immutables.maps().builder();
        String folder = null;
        int tries = 0;
        boolean valid = false;
        while( !valid && tries < MAX_TRIES_FOLDER ) {
            try {
                folder = folderPrompt.prompt(console, defaultValue);
                if( createFolder ) {
                    // Existence is checked before validateFolder, which may create the folder, so
                    // the status shows the state before this call. showMsg is false because a
                    // missing folder is not an error here; it will be made.
                    boolean exists = verifyFolderExists(console, folder, false);
                    if( exists ) {
                        folderMap.add(FOLDER_STATUS, FOLDER_EXISTS);
                    } else {
                        folderMap.add(FOLDER_STATUS, FOLDER_NEW);
                    }
                    valid = validateFolder(console, folder);
                } else {
                    // Without creation the folder must already exist, and showMsg true prints
                    // ERR_FOLDER_NOT_EXIST to the console before the generic invalid message.
                    valid = verifyFolderExists(console, folder, true);
                }
                if( !valid ) {
                    console.println(InstallCommandLineMessages.from("ERR_FOLDER_INVALID", folder));
                    tries++;
                }
            } catch( Exception e ) {
                console.println(InstallCommandLineMessages.from("ERR_FOLDER_INVALID", folder));
                log.warning(e.getLocalizedMessage());
                // The pre-increment counts this failure before the check, so the exception path
                // throws as soon as the limit is reached instead of going round the loop again.
                if( ++tries >= MAX_TRIES_FOLDER ) {
                    throw new IOException(InstallCommandLineMessages.getString("ERR_MAX_TRIES_FOLDER"));
                }
            }
        }
        // Reached when the loop ran out through rejected answers rather than exceptions.
        if( !valid ) {
            throw new IOException(InstallCommandLineMessages.getString("ERR_MAX_TRIES_FOLDER"));
        }
        // The chosen path is stored under the caller's key, for example script-folder, next to the
        // status entry.
        folderMap.add(folderNameKey,folder);
        return folderMap.build();
    }

    /**
     * Counterpart of promptFolder for a path that is already supplied: one check, no retry. In
     * creation mode a rejected path throws IOException with ERR_FOLDER_INVALID, and the path is
     * stored under folderNameKey. Without creation, the map holds only the FOLDER_STATUS entry
     * when the folder exists, and is empty otherwise.
     */
    protected Map<String,String> getFolder(Log log, String folder, String folderNameKey, boolean createFolder) throws IOException {
        ImmutableMap.Builder<String,String> folderMap = Immutables.maps().builder();
        boolean valid = false;
        if( createFolder ) {
            boolean exists = verifyFolderExists(log, folder, false);
            if( exists ) {
                folderMap.add(FOLDER_STATUS, FOLDER_EXISTS);
            } else {
                folderMap.add(FOLDER_STATUS, FOLDER_NEW);
            }
            valid = validateFolder(log, folder);
            if( !valid ) {
                throw new IOException(InstallCommandLineMessages.format("ERR_FOLDER_INVALID", folder));
            }
            folderMap.add(folderNameKey,folder);
        } else {
            valid = verifyFolderExists(log, folder, true);
            if( valid ) {
                folderMap.add(FOLDER_STATUS, FOLDER_EXISTS);
            }
        }
        return folderMap.build();
    }

    protected boolean verifyFolderExists(final Log log, final String fldr, final boolean showMsg) throws IOException {
        return verifyFolderExists(null,log,fldr,showMsg);
    }

    protected boolean verifyFolderExists(final CommandConsole console, final String fldr, final boolean showMsg) throws IOException {
        return verifyFolderExists(console,null,fldr,showMsg);
    }

    /**
     * Returns true only for an existing directory. Null or empty input returns false with no
     * message. Any message goes to the console when one is given, otherwise to the log.
     */
    private boolean verifyFolderExists(final CommandConsole console, final Log log, final String fldr, final boolean showMsg) throws IOException {
        if( NullOrEmpty.nullOrEmpty(fldr) ) {
            return false;
        }
        Path folder = Paths.get(fldr);
        boolean isDirectory = Files.isDirectory(folder);
        if( Files.exists(folder) && isDirectory ) {
            return true;
        }
        if( showMsg ) {
            if (console != null) {
                console.println(InstallCommandLineMessages.from("ERR_FOLDER_NOT_EXIST", folder.toAbsolutePath()));
            } else {
                log.info(InstallCommandLineMessages.format("ERR_FOLDER_NOT_EXIST", folder.toAbsolutePath()));
            }
        }

        return false;
    }

    protected boolean validateFolder(final Log log, final String fldr) throws IOException {
        return validateFolder(null,log,fldr);
    }

    protected boolean validateFolder(final CommandConsole console, final String fldr) throws IOException {
        return validateFolder(console,null,fldr);
    }

    /**
     * Accepts an existing, writable directory. An existing non-directory or read-only directory is
     * rejected with its own message. A missing path is created with its parents, announced, and
     * counted as valid. Null or empty input returns false silently.
     */
    private boolean validateFolder(final CommandConsole console, final Log log, final String fldr) throws IOException {
        if( NullOrEmpty.nullOrEmpty(fldr) ) {
            return false;
        }
        Path folder = Paths.get(fldr);
        boolean isDirectory = Files.isDirectory(folder);
        // Fully qualified because the imported Files is the project utility class, which is not
        // the java.nio one.
        boolean canWrite = java.nio.file.Files.isWritable(folder);
        if( Files.exists(folder) ) {
            if (isDirectory && canWrite) {
                return true;
            } else {
                if (!isDirectory) {
                    if (console != null) {
                        console.println(InstallCommandLineMessages.from("ERR_FOLDER_INVALID", folder.toAbsolutePath()));
                    } else {
                        log.info(InstallCommandLineMessages.format("ERR_FOLDER_INVALID", folder.toAbsolutePath()));
                    }
                } else if (!canWrite) {
                    if (console != null) {
                        console.println(InstallCommandLineMessages.from("ERR_FOLDER_NOT_WRITABLE", folder.toAbsolutePath()));
                    } else {
                        log.info(InstallCommandLineMessages.format("ERR_FOLDER_NOT_WRITABLE", folder.toAbsolutePath()));
                    }
                }
                return false;
            }
        } else {
            // Creation failures propagate as IOException to the caller, so promptFolder counts
            // them as a failed try.
            Files.mkdirs(folder);
            if (console != null) {
                console.println(InstallCommandLineMessages.from("INFO_FOLDER_CREATED", folder.toAbsolutePath()));
            } else {
                log.info(InstallCommandLineMessages.format("INFO_FOLDER_CREATED", folder.toAbsolutePath()));
            }
        }
        return true;
    }

    /**
     * Product name and version joined by one space, used in the extract titles.
     */
    protected String getProductNameVersion() {
            Version version = Version.INSTANCE;
            return version.getProductName() + " " + version.getVersion();
    }
}
