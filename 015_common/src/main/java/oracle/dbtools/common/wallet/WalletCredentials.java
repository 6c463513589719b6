package oracle.dbtools.common.wallet;

/**
 * Credentials associated with a service.
 * 
 * A service has a user and password and may have additional
 * administration credentials (Container database and database).
 * 
 */
public class WalletCredentials implements ServiceCredentials {
    private String adminPassword;
    private String adminUser;
    private String cdbAdminPassword;
    private String cdbAdminUser;
    private String password;
    private String user;

    /**
     * Passwords are stored as Strings. Each getter returns a new char array, so callers may clear
     * the array they receive without affecting this object.
     */
    private WalletCredentials(String user, char[] password, String adminUser, char[] adminPassword, String cdbAdminUser,
            char[] cdbAdminPassword) {
        user(user);
        adminUser(adminUser);
        cdbAdminUser(cdbAdminUser);
        password(password);
        adminPassword(adminPassword);
        cdbAdminPassword(cdbAdminPassword);
    }

    @Override
    public char[] adminPassword() {
        return adminPassword == null ? null : adminPassword.toCharArray();
    }

    @Override
    public String adminUser() {
        return adminUser;
    }

    @Override
    public char[] cdbAdminPassword() {
        return cdbAdminPassword == null ? null : cdbAdminPassword.toCharArray();
    }

    @Override
    public String cdbAdminUser() {
        return cdbAdminUser;
    }

    @Override
    public char[] password() {
        return password == null ? null : password.toCharArray();
    }

    @Override
    public String user() {
        return user;
    }

    WalletCredentials adminPassword(char[] adminPassword) {
        // A null array stays null rather than becoming an empty string, so "no password" remains
        // distinguishable from an empty one.
        this.adminPassword = adminPassword == null ? null : new String(adminPassword);
        return this;
    }

    WalletCredentials adminUser(String adminUser) {
        this.adminUser = adminUser;
        return this;
    }

    WalletCredentials cdbAdminPassword(char[] cdbAdminPassword) {
        this.cdbAdminPassword = cdbAdminPassword == null ? null : new String(cdbAdminPassword);
        return this;
    }

    WalletCredentials cdbAdminUser(String cdbAdminUser) {
        this.cdbAdminUser = cdbAdminUser;
        return this;
    }

    /**
     * Package private, so only code in this package can change credentials after creation. The
     * Builder relies on this to apply password and user changes.
     */
    WalletCredentials password(char[] password) {
        this.password = password == null ? null : new String(password);
        return this;
    }

    WalletCredentials user(String user) {
        this.user = user;
        return this;
    }

    /**
     * Create a credential with only user and password.
     * 
     * @param user identifies user
     * @param password secret associated with {@code user}
     * @return credentials with {@code user} and {@code password}
     */
    public static WalletCredentials credentials(String user, char[] password) {
        // The admin and CDB admin fields are left null.
        return credentials(user, password, null, null);
    }

    /**
     * Create a credential with user, password, and database administration credentials.
     * 
     * @param user identifies user
     * @param password secret associated with {@code user}
     * @param adminUser administration user
     * @param adminPassword secret associated with {@code adminUser}
     * @return credentials with overridden values
     */
    public static WalletCredentials credentials(String user, char[] password, String adminUser, char[] adminPassword) {
        return credentials(user, password, adminUser, adminPassword, null, null);
    }

    /**
     * Create a credential with user, password, CDB administration credentials and database administration credentials.
     * 
     * @param user identifies user
     * @param password secret associated with {@code user}
     * @param adminUser administration user
     * @param adminPassword secret associated with {@code adminUser}
     * @param cdbAdminUser container database administration user
     * @param cdbAdminPassword secret associated with {@code cdbAdminUser}
     * @return credentials with overridden values
     */
    public static WalletCredentials credentials(String user, char[] password, String adminUser, char[] adminPassword,
            String cdbAdminUser, char[] cdbAdminPassword) {
        return new WalletCredentials(user, password, adminUser, adminPassword, cdbAdminUser, cdbAdminPassword);
    }

    /**
     * Builds an independent copy. The password arrays obtained from the source getters are
     * converted back into new Strings here.
     */
    static WalletCredentials credentials(ServiceCredentials credentials) {
        return credentials(credentials.user(), credentials.password(), credentials.adminUser(),
                credentials.adminPassword(), credentials.cdbAdminUser(), credentials.cdbAdminPassword());
    }
}
