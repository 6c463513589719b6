package oracle.dbtools.common.wallet;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;

/**
 * An auto-login wallet: named secrets, database credentials by connect string (service alias)
 * and credentials for HTTP hosts, read from and written to a {@code cwallet.sso} file.
 * <p>
 * The file is a properties document. As with any auto-login wallet no password is needed to open
 * it, so it is protected only by the permissions of the file.
 * </p>
 * <p>
 * Credentials are kept as secrets named in the manner of a client credential store:
 * {@code oracle.security.client.connect_string<n>}, {@code oracle.security.client.username<n>},
 * {@code oracle.security.client.password<n>}.
 * </p>
 */
public final class Wallet implements CredentialStore {

    /**
     * Builds a new wallet; a wallet itself never changes.
     */
    public static final class Builder {

        private Builder(final Map<String, String> secrets) {
            // Copies the map, so changes here never reach the wallet this builder came from.
            this.secrets = new LinkedHashMap<>(secrets);
        }

        public Wallet build() throws WalletException {
            return new Wallet(secrets);
        }

        /**
         * Set the named secret.
         */
        public Builder set(final String alias, final char[] secret) {
            // Replaces any secret of the same name.
            secrets.put(alias, new String(secret));
            return this;
        }

        /**
         * Set the credentials of the service (connect string) {@code serviceAlias}.
         */
        public Builder set(final String serviceAlias, final ServiceCredentials credentials) {
            // All entries for this connect string go first, whatever their user, so the service
            // keeps one credential.
            removeCredentials(serviceAlias, null);
            putCredentials(serviceAlias, credentials.user(), credentials.password());
            // Admin credentials are kept under the connect string plus #admin. With no admin user
            // given, any existing admin entry is left as it is.
            if (credentials.adminUser() != null) {
                removeCredentials(serviceAlias + ADMIN_SUFFIX, null);
                putCredentials(serviceAlias + ADMIN_SUFFIX, credentials.adminUser(), credentials.adminPassword());
            }
            if (credentials.cdbAdminUser() != null) {
                removeCredentials(serviceAlias + CDB_ADMIN_SUFFIX, null);
                putCredentials(serviceAlias + CDB_ADMIN_SUFFIX, credentials.cdbAdminUser(),
                        credentials.cdbAdminPassword());
            }
            return this;
        }

        /**
         * Set the password of {@code user} for the database.
         */
        public Builder set(final oracle.dbtools.common.ucp.DatabaseSpecifier database, final String user,
                final char[] password) {
            removeCredentials(database.connectString(), null);
            putCredentials(database.connectString(), user, password);
            return this;
        }

        public Builder remove(final String alias) {
            secrets.remove(alias);
            return this;
        }

        /**
         * Remove the credentials of {@code user} for the database.
         */
        public Builder remove(final oracle.dbtools.common.ucp.DatabaseSpecifier database, final String user) {
            // Only entries of this user, compared ignoring case, are removed; other users of the
            // database stay.
            removeCredentials(database.connectString(), user);
            return this;
        }

        /**
         * Set the user and password for HTTP basic authentication with the host.
         */
        public Builder setBasicCredentials(final String host, final String user, final char[] password) {
            secrets.put(BASIC_USERNAME + host, user);
            secrets.put(BASIC_PASSWORD + host, new String(password));
            return this;
        }

        /**
         * Set OAuth resource owner (password grant) credentials for the host.
         *
         * @param format the format of the token request payload, such as {@code json}
         */
        public Builder resourceOwnerCredentials(final String host, final String user, final char[] password,
                final URI tokenEndpoint, final String format) {
            secrets.put(OAUTH_TOKEN_ENDPOINT + host, tokenEndpoint.toString());
            secrets.put(OAUTH_GRANT_TYPE + host, "password");
            secrets.put(OAUTH_USERNAME + host, user);
            secrets.put(OAUTH_PASSWORD + host, new String(password));
            if (format != null) {
                secrets.put(OAUTH_REQUEST_FORMAT + host, format);
            }
            return this;
        }

        private void putCredentials(final String connectString, final String user, final char[] password) {
            // Takes the lowest free number from 1, so gaps are reused: with 1 and 3 in use, the
            // entry gets 2.
            int n = 1;
            while (secrets.containsKey(CONNECT_STRING + n)) {
                ++n;
            }
            secrets.put(CONNECT_STRING + n, connectString);
            // A null user or password leaves that key out.
            if (user != null) {
                secrets.put(USERNAME + n, user);
            }
            if (password != null) {
                secrets.put(PASSWORD + n, new String(password));
            }
        }

        private void removeCredentials(final String connectString, final String user) {
            // The numbers are read into an array first, so entries can be removed inside the loop.
            for (final int n : indexes(secrets)) {
                // The connect string must match exactly; a null user matches any user.
                if (connectString.equals(secrets.get(CONNECT_STRING + n))
                        && (user == null || user.equalsIgnoreCase(secrets.get(USERNAME + n)))) {
                    secrets.remove(CONNECT_STRING + n);
                    secrets.remove(USERNAME + n);
                    secrets.remove(PASSWORD + n);
                }
            }
        }

        private final Map<String, String> secrets;
    }

    private Wallet(final Map<String, String> secrets) {
        // Another copy, read-only, so the builder can go on changing its own map after build.
        this.secrets = Collections.unmodifiableMap(new LinkedHashMap<>(secrets));
    }

    public static Builder builder() {
        return new Builder(Collections.emptyMap());
    }

    public Builder modify() throws WalletException {
        return new Builder(secrets);
    }

    /**
     * Read the wallet held in the content of a {@code cwallet.sso} file.
     */
    public static Wallet from(final byte[] content) throws WalletException {
        try {
            // A wallet error passes through as is; other I/O errors are wrapped.
            return read(new ByteArrayInputStream(content));
        } catch (final WalletException e) {
            throw e;
        } catch (final IOException e) {
            throw WalletException.from(e);
        }
    }

    /**
     * Read the wallet from a {@code cwallet.sso} file, or from the {@code cwallet.sso} file of a
     * folder.
     */
    public static Wallet read(final Path path) throws WalletException {
        // A folder means the cwallet.sso file inside it.
        final Path file = Files.isDirectory(path) ? path.resolve(AUTO_LOGIN_WALLET) : path;
        try (InputStream in = Files.newInputStream(file)) {
            return read(in);
        } catch (final WalletException e) {
            throw e;
        } catch (final IOException e) {
            throw WalletException.from(e);
        }
    }

    public static Wallet read(final InputStream in) throws IOException {
        final Properties props = new Properties();
        try {
            // Read as UTF-8 rather than the ISO-8859-1 of Properties.load(InputStream). A
            // malformed unicode escape throws IllegalArgumentException, which is reported as a
            // wallet error.
            props.load(new InputStreamReader(in, StandardCharsets.UTF_8));
        } catch (final IllegalArgumentException e) {
            throw WalletException.from(e);
        }
        final Map<String, String> secrets = new LinkedHashMap<>();
        // Names are sorted so that entry order does not depend on the file. The order is by text,
        // so connect_string10 comes before connect_string2.
        for (final String name : new TreeSet<>(props.stringPropertyNames())) {
            secrets.put(name, props.getProperty(name));
        }
        return new Wallet(secrets);
    }

    public void write(final OutputStream out) throws IOException {
        final Properties props = new Properties();
        props.putAll(secrets);
        final Writer writer = new OutputStreamWriter(out, StandardCharsets.UTF_8);
        props.store(writer, HEADER);
        // Flushed but not closed: the caller owns out, and the writer buffers.
        writer.flush();
    }

    public InputStream asInputStream() throws IOException {
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        write(out);
        return new ByteArrayInputStream(out.toByteArray());
    }

    @Override
    public boolean contains(final String alias) {
        return secrets.containsKey(alias);
    }

    @Override
    public char[] getSecret(final String alias) throws WalletException {
        final String secret = secrets.get(alias);
        // A missing name throws. A fresh array is returned on each call, so the caller may clear
        // it.
        if (secret == null) {
            throw WalletException.from(new IllegalArgumentException("No secret in wallet: " + alias));
        }
        return secret.toCharArray();
    }

    /**
     * @return the names of the secrets other than credentials
     */
    public Set<String> secrets() {
        final Set<String> names = new LinkedHashSet<>();
        for (final String name : secrets.keySet()) {
            // Credential entries are left out; basic: and oauth: entries lack that prefix, so they
            // are listed.
            if (!name.startsWith(CREDENTIAL_PREFIX)) {
                names.add(name);
            }
        }
        return names;
    }

    /**
     * @return the connect strings (service aliases) having credentials
     */
    public Set<String> serviceAliases() {
        final Set<String> aliases = new LinkedHashSet<>();
        for (final int n : indexes(secrets)) {
            final String alias = secrets.get(CONNECT_STRING + n);
            // Connect strings ending in #admin or #cdbadmin hold the admin credentials of another
            // alias.
            if (!alias.endsWith(ADMIN_SUFFIX) && !alias.endsWith(CDB_ADMIN_SUFFIX)) {
                aliases.add(alias);
            }
        }
        return aliases;
    }

    /**
     * @return the credentials of the service, or null when the wallet has none
     */
    public ServiceCredentials getService(final String serviceAlias) {
        final String[] user = credentials(serviceAlias);
        // No user entry means no credentials, even when admin entries exist.
        if (user == null) {
            return null;
        }
        final String[] admin = credentials(serviceAlias + ADMIN_SUFFIX);
        final String[] cdbAdmin = credentials(serviceAlias + CDB_ADMIN_SUFFIX);
        return WalletCredentials.credentials(user[0], chars(user[1]), admin == null ? null : admin[0],
                admin == null ? null : chars(admin[1]), cdbAdmin == null ? null : cdbAdmin[0],
                cdbAdmin == null ? null : chars(cdbAdmin[1]));
    }

    /**
     * @return the HTTP basic authentication credentials for the host of the URI, or null
     */
    public WalletCredentials getBasicCredentials(final URI uri) {
        final String host = uri == null ? null : uri.getHost();
        final String user = secrets.get(BASIC_USERNAME + host);
        final String password = secrets.get(BASIC_PASSWORD + host);
        // Both the user and the password must be present.
        return user == null || password == null ? null : WalletCredentials.credentials(user, password.toCharArray());
    }

    /**
     * @return true when an OAuth token endpoint is set for the host of the URI
     */
    public boolean hasOAuthCredentials(final URI uri) {
        // Only the token endpoint is checked, not the other OAuth entries.
        return uri != null && secrets.containsKey(OAUTH_TOKEN_ENDPOINT + uri.getHost());
    }

    /**
     * Write the names of the entries (not their values).
     */
    public void dump(final Appendable out) throws IOException {
        // Names only, so secret values never reach the output.
        for (final String name : secrets.keySet()) {
            out.append(name).append('\n');
        }
    }

    @Override
    public String toString() {
        return "Wallet " + secrets.keySet();
    }

    private String[] credentials(final String connectString) {
        // With several entries for one connect string, the lowest number wins.
        for (final int n : indexes(secrets)) {
            if (connectString.equals(secrets.get(CONNECT_STRING + n))) {
                return new String[] { secrets.get(USERNAME + n), secrets.get(PASSWORD + n) };
            }
        }
        return null;
    }

    private static char[] chars(final String text) {
        return text == null ? null : text.toCharArray();
    }

    /**
     * The numbers {@code n} of the credentials, in order.
     */
    private static int[] indexes(final Map<String, String> secrets) {
        // Suffixes that are not all digits are skipped. The numbers sort numerically, so 2 comes
        // before 10.
        return secrets.keySet().stream().filter(k -> k.startsWith(CONNECT_STRING))
                .map(k -> k.substring(CONNECT_STRING.length())).filter(n -> n.matches("[0-9]+"))
                .mapToInt(Integer::parseInt).sorted().toArray();
    }

    private final Map<String, String> secrets;

    private static final String AUTO_LOGIN_WALLET = "cwallet.sso";
    private static final String HEADER = "auto-login wallet";
    private static final String CREDENTIAL_PREFIX = "oracle.security.client.";
    private static final String CONNECT_STRING = CREDENTIAL_PREFIX + "connect_string";
    private static final String USERNAME = CREDENTIAL_PREFIX + "username";
    private static final String PASSWORD = CREDENTIAL_PREFIX + "password";
    /**
     * Appended to a connect string to store a service's admin credentials as an entry of their
     * own.
     */
    private static final String ADMIN_SUFFIX = "#admin";
    private static final String CDB_ADMIN_SUFFIX = "#cdbadmin";
    private static final String BASIC_USERNAME = "basic:username:";
    private static final String BASIC_PASSWORD = "basic:password:";
    private static final String OAUTH_TOKEN_ENDPOINT = "oath:token_endpoint:";
    private static final String OAUTH_GRANT_TYPE = "oauth:grant_type:";
    private static final String OAUTH_USERNAME = "oauth:username:";
    private static final String OAUTH_PASSWORD = "oauth:password:";
    private static final String OAUTH_REQUEST_FORMAT = "oauth:request_format:";
}
