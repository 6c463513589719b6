package oracle.dbtools.standalone;

import java.io.IOException;

/**
 * A named set of users that can be looked up and added to.
 */
interface Realm {

    /** Add, or replace, the user with the given password and groups. */
    void createUser(String name, char[] credentials, String... groups) throws IOException;

    /** The realm's name. */
    String name();

    /** The named user, or null if there is none. */
    User user(String name);
}
