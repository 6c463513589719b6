/*
 * A User known only by its name: it belongs to no role, and validate returns false for every
 * credential.
 */
package oracle.dbtools.standalone;

class ExternalUser implements User {

    @Override
    public String getName() {
        return name;
    }

    @Override
    public boolean isInRole(final String role) {
        return false;
    }

    @Override
    public boolean validate(final char[] credential) {
        return false;
    }

    ExternalUser(final String name) {
        this.name = name;
    }

    private final String name;

    private static final long serialVersionUID = 2020807004745732275L;

}
