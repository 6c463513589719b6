/*
 * Creates users in a realm backed by a file in a temporary folder, then checks most of them
 * through new realms opened on the same file, so those assertions read what was written rather
 * than what the first realm holds. Creating a user again replaces its password and roles while
 * other users stay.
 */
package oracle.dbtools.standalone;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The file of users the {@code user} command writes: passwords verify, roles are kept, and a
 * user created again replaces the first, as read back by another store on the same file.
 */
class FileCredentialsStoreTest {

    @Test
    void usersAreStoredWithTheirPasswordAndRoles(@TempDir final Path dir) throws Exception {
        final Path file = dir.resolve("conf/credentials");
        // The test does not create the conf folder itself; creating a user writes the file there.
        final Realm realm = FileCredentialsStore.realm("test", file);
        realm.createUser("ann", "s3cret".toCharArray(), "SQL Developer", "System Administrator");
        realm.createUser("bob", "pw".toCharArray());

        final User ann = FileCredentialsStore.realm("test", file).user("ann");
        assertTrue(ann.validate("s3cret".toCharArray()));
        // Passwords are compared case-sensitively.
        assertFalse(ann.validate("S3cret".toCharArray()));
        assertFalse(ann.validate("pw".toCharArray()), "another user's password");
        assertTrue(ann.isInRole("System Administrator"));
        assertFalse(ann.isInRole("Listener Administrator"));
        // bob was created with no roles, so not even the empty role name matches.
        assertFalse(FileCredentialsStore.realm("test", file).user("bob").isInRole(""), "no roles");
        // An unknown user gives null rather than an exception.
        assertNull(realm.user("carl"));

        // Recreates ann with a new password and only one role.
        realm.createUser("ann", "changed".toCharArray(), "SQL Developer");
        final User updated = FileCredentialsStore.realm("test", file).user("ann");
        assertTrue(updated.validate("changed".toCharArray()));
        assertFalse(updated.validate("s3cret".toCharArray()), "the old password no longer works");
        assertFalse(updated.isInRole("System Administrator"), "the roles are replaced too");
        // Read through the first realm, bob still validates after ann was rewritten.
        assertTrue(realm.user("bob").validate("pw".toCharArray()), "other users are kept");
    }
}
