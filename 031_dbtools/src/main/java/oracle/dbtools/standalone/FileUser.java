/*
 * Holds one stored user and answers the two questions the login service asks: whether an offered
 * password matches, and whether the user belongs to a group. No password is kept, only the salt
 * and a hash that validate compares with SSHA.hash of the offered password.
 */
package oracle.dbtools.standalone;

import java.security.MessageDigest;
import java.util.Arrays;

/**
 * A user of a {@link FileCredentialsStore}: its name, the salted hash of its password and its groups.
 */
class FileUser implements User {

    FileUser(final String name, final byte[] salt, final byte[] hash, final String... groups) {
        this.name = name;
        this.salt = salt;
        this.hash = hash;
        this.groups = groups;
    }

    @Override
    public String getName() {
        return name;
    }

    byte[] getSalt() {
        return salt;
    }

    byte[] getHash() {
        return hash;
    }

    String[] getGroups() {
        return groups;
    }

    @Override
    public boolean isInRole(final String role) {
        // A user stored without groups is in no role.
        return groups != null && Arrays.asList(groups).contains(role);
    }

    @Override
    public boolean validate(final char[] credential) {
        // Hashes the offered password with the stored salt and compares the whole result with the
        // stored hash through MessageDigest.isEqual.
        return MessageDigest.isEqual(hash, SSHA.hash(credential, salt));
    }

    private final String name;
    private final byte[] salt;
    private final byte[] hash;
    private final String[] groups;

    private static final long serialVersionUID = -3360487425473627208L;
}
