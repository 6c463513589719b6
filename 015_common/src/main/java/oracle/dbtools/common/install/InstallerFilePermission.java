package oracle.dbtools.common.install;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFileAttributeView;
import java.nio.file.attribute.PosixFilePermissions;

/**
 * Restricts access to files the installer writes, since they can hold passwords.
 */
public abstract class InstallerFilePermission {

    private InstallerFilePermission() {
        // Utility class
    }

    /**
     * Make the parameter file readable and writable by its owner only.
     */
    public static void parameterFilePermision(final Path file) throws IOException {
        // On a POSIX file system the owner-only mode rw------- (600) is set directly.
        if (Files.getFileAttributeView(file, PosixFileAttributeView.class) != null) {
            Files.setPosixFilePermissions(file, PosixFilePermissions.fromString("rw-------"));
        } else {
            final File f = file.toFile();
            // Read and write are cleared for everyone, then granted back to the owner only. In the
            // reverse order the clearing would also take them from the owner.
            f.setReadable(false, false);
            f.setWritable(false, false);
            f.setReadable(true, true);
            f.setWritable(true, true);
        }
    }
}
