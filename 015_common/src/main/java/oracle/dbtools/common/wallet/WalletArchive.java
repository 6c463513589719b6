package oracle.dbtools.common.wallet;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.AccessDeniedException;
import java.nio.file.Path;
import java.sql.SQLException;
import java.util.Base64;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import oracle.dbtools.common.headers.HttpEntityVersion;
import oracle.dbtools.common.immutables.Immutables;
import oracle.dbtools.common.util.Files;
import oracle.dbtools.common.util.IOStreamsProvider;
import oracle.dbtools.common.zip.MutatedZip;
import oracle.dbtools.common.zip.ZipArchive;
import oracle.dbtools.jdbc.DataSourceBuilder;
import oracle.dbtools.jdbc.DataSourceConfigurator;
import oracle.dbtools.jdbc.wallet.DatabaseToolsProperties;
import oracle.dbtools.jdbc.wallet.OracleWalletArchive;

/**
 * Provides a model for an Oracle Cloud wallet archive.
 */
public class WalletArchive implements DataSourceConfigurator {
    /*
     * Archive from which this wallet was loaded.
     */
    private final ZipArchive archive;
    /**
     * Oracle auto-login wallet.
     */
    private final Wallet wallet;
    /*
     * Oracle wallet archive for configuring a datasource
     */
    private final OracleWalletArchive walletArchive;
    /**
     * Wallet user name.
     * 
     * Default user name to use in the model.
     */
    public static final String DEFAULT_USER_NAME = "ORDS_PUBLIC_USER";
    /**
     * Auto-login wallet file name.
     */
    private static final String AUTO_LOGIN_WALLET = "cwallet.sso";
    /**
     * Oracle database tool specific properties.
     */
    private static final String DBTOOLS_PROPERTIES = "dbtools.properties";

    private WalletArchive(OracleWalletArchive walletArchive, Wallet wallet, ZipArchive archive) {
        this.walletArchive = walletArchive;
        this.wallet = wallet;
        this.archive = archive;
    }

    /**
     * The Oracle cloud wallet archive as a base 64 encoded string.
     * 
     * @return base 64 encoded string of the original archive
     */
    public String asBase64Text() throws IOException {
        return Base64.getEncoder().encodeToString(archive.bytes());
    }

    /**
     * The Oracle cloud wallet archive.
     * 
     * @return archive input stream
     */
    public InputStream asInputStream() throws IOException {
        return archive.toInputStream();
    }

    /*
     * Configures a data source builder using the information from this wallet.
     */
    @Override
    public void configure(DataSourceBuilder<?> dataSourceBuilder) throws SQLException, IOException {
        walletArchive.configure(dataSourceBuilder);
    }

    /**
     * Create diagnostics string.
     * 
     * @param out stream to which data is written
     * @throws IOException if writing fails
     */
    public void dump(Appendable out) throws IOException {
        final DatabaseToolsProperties props = walletArchive.getDatabaseToolsProperties();

        out.append("Archive entries:\n________________\n");
        out.append(archive.toString());
        out.append("\ndbtools.properties entries:\n___________________________\n");
        // dbtools.properties is optional in an archive, so a null value is reported as "missing"
        // rather than failing.
        out.append(props == null ? "missing" : props.toString());
        out.append("\n\ncwallet.sso entries:\n____________________\n");
        wallet.dump(out);
        out.append('\n');
    }

    @Override
    public String toString() {
        return null;
    }

    /**
     * Get credentials associated with service.
     * 
     * @param serviceAlias alias identifying service
     * @return credentials associated with given service
     */
    public ServiceCredentials getService(String serviceAlias) {
        return wallet.getService(serviceAlias);
    }

    /**
     * Create a builder from this wallet archive.
     * 
     * @return builder
     */
    public Builder modify() {
        try {
            // dbtools.properties is optional in an archive, so without it the builder starts from
            // empty properties (see dump).
            final DatabaseToolsProperties props = walletArchive.getDatabaseToolsProperties();
            return new Builder(wallet.modify(), props == null ? DatabaseToolsProperties.builder() : props.modify(), archive);
        }
        catch (WalletException e) {
            // WalletException is checked, but modify() declares none, so it is rethrown unchecked.
            throw new IllegalStateException(e);
        }
    }

    /**
     * The Oracle Database tool service alias.
     * 
     * @return service alias
     */
    public String serviceAlias() {
        // Null when the archive lacks dbtools.properties.
        final DatabaseToolsProperties props = walletArchive.getDatabaseToolsProperties();
        return props == null ? null : props.serviceAlias();
    }

    /**
     * Extract information from this wallet archive to the given directory.
     * 
     * @param stagingFolder directory to which contents will be extracted
     * @return path to the extracted auto-login file
     * @throws IOException if an error occurs writing the extracted files
     */
    public Path stage(Path stagingFolder) throws IOException {
        return stage(stagingFolder, null);
    }

    /**
     * Extract information from this wallet archive to the given directory.
     * 
     * @param stagingFolder directory to which contents will be extracted
     * @param resourceVersion resource version used to validate existing content
     * @return path to the extracted auto-login file
     * @throws IOException if an error occurs writing the extracted files
     */
    public Path stage(Path stagingFolder, HttpEntityVersion resourceVersion) throws IOException {
        final HttpEntityVersion existingVersion = HttpEntityVersion.read(stagingFolder);

        // Extraction is skipped only when a version file already exists and matches the requested
        // version. A null resourceVersion therefore re-extracts whenever existingVersion does not
        // match null.
        if (existingVersion == null || !existingVersion.matches(resourceVersion)) {
            Files.mkdirs(stagingFolder);

            try {
                // The version is written before the entries are extracted. If extraction then
                // fails, the catch deletes the whole folder, so no version file is left to vouch
                // for partial content.
                if (resourceVersion != null)
                    resourceVersion.write(stagingFolder);

                try (ZipInputStream zip = archive.toZipInputStream()) {
                    for (ZipEntry entry = zip.getNextEntry(); entry != null; entry = zip.getNextEntry()) {
                        // Normalizing after resolve collapses ".." segments, so an entry such as
                        // "../x" lands outside the folder and fails the startsWith check below.
                        final Path path = stagingFolder.resolve(entry.getName()).normalize();

                        // reject entries that would escape the staging folder
                        if (!path.startsWith(stagingFolder.normalize())) throw new AccessDeniedException(entry.getName());

                        if (entry.isDirectory()) {
                            Files.mkdirs(path);
                        }
                        else {
                            try (OutputStream out = Files.outputStream(path)) {
                                IOStreamsProvider.getInstance().copy(zip, out);
                            }
                        }
                        // Closing the entry positions the stream at the next entry. The copy above
                        // reads only up to the end of the current entry.
                        zip.closeEntry();
                    }
                }
            }
            catch (IOException e) {
                // Removes everything staged so far, including the version file, so the next call
                // starts from scratch instead of trusting a half-written folder.
                Files.delete(stagingFolder);
                throw e;
            }
        }
        // The returned path is built from the fixed file name whether or not the archive actually
        // held that entry.
        final Path walletPath = stagingFolder.resolve(AUTO_LOGIN_WALLET);

        return walletPath;
    }
    
    /**
     * Builder for wallet archives.
     * 
     * Allows for the modification of the wallet, including providing credentials and aliases.
     */
    public static class Builder {
        private final ZipArchive archive;
        private final WalletCredentials credentials;
        private final DatabaseToolsProperties.Builder props;
        private final Wallet.Builder walletBuilder;

        Builder(Wallet.Builder walletBuilder, DatabaseToolsProperties.Builder propsBuilder, ZipArchive archive) {
            this.walletBuilder = walletBuilder;
            this.props = propsBuilder;
            this.archive = archive;

            // Starts with the default user and no password. This is replaced below when the
            // current service alias already has credentials in the wallet.
            WalletCredentials credentials = WalletCredentials.credentials(DEFAULT_USER_NAME, null);
            final String serviceAlias = propsBuilder.build().serviceAlias();

            if (serviceAlias != null) {
                try {
                    // The wallet builder is built here only to look up existing credentials. The
                    // builder itself is not changed by this lookup.
                    final ServiceCredentials existingCredentials = walletBuilder.build().getService(serviceAlias);

                    if (existingCredentials != null) credentials = WalletCredentials.credentials(existingCredentials);
                }
                catch (WalletException e) {
                    throw new IllegalStateException(e);
                }
            }
            this.credentials = credentials;
        }

        /**
         * Construct the {@code WalletArchive}
         * 
         * @return wallet archive
         * @throws IOException if an error occurs reading the wallet archive
         */
        public WalletArchive build() throws IOException {
            final DatabaseToolsProperties props = this.props.build();
            final String serviceAlias = props.serviceAlias();

            // The credentials are stored under the alias current at build time, so a later
            // serviceAlias() call before build() redirects them. With no alias, the credentials
            // are not written to the wallet.
            if (serviceAlias != null) walletBuilder.set(serviceAlias, credentials);

            final Wallet wallet = walletBuilder.build();

            // Only these two entries are replaced. Every other entry of the original archive is
            // carried over by MutatedZip.
            final Map<String, InputStream> modified = Immutables.<String, InputStream>maps().builder()
                                                                .add(AUTO_LOGIN_WALLET, wallet.asInputStream())
                                                                .add(DBTOOLS_PROPERTIES, props.asInputStream())
                                                                .build();
            final MutatedZip modifiedArchive = new MutatedZip(this.archive.toInputStream(), modified);
            final ZipArchive archive = ZipArchive.from(modifiedArchive);
            // The result is re-read from the rebuilt archive, so the returned model reflects
            // exactly the bytes that were written.
            final OracleWalletArchive walletArchive = OracleWalletArchive.builder(archive.toInputStream()).build();

            return new WalletArchive(walletArchive, wallet, archive);
        }

        /**
         * Set password to associate with user name.
         * 
         * @param password wallet password
         * @return this builder
         */
        public Builder password(char[] password) {
            // Mutates the credentials picked in the constructor, which may be a copy of the ones
            // already in the wallet.
            credentials.password(password);
            return this;
        }

        /**
         * Set service alias to associate with user credentials.
         * 
         * @param serviceAlias new service alias
         * @return this builder
         */
        public Builder serviceAlias(String serviceAlias) {
            props.serviceAlias(serviceAlias);
            return this;
        }

        /**
         * Set user name to associate with password and service alias.
         * 
         * @param userName user name associated with {@link #password(char[])}
         * @return this builder
         */
        public Builder userName(String userName) {
            credentials.user(userName);
            return this;
        }
    }

    /**
     * Reads the content of an Oracle cloud wallet archive.
     * 
     * @param content wallet archive content to read
     * @return the wallet archive model
     * @throws IOException if an error occurs reading the archive
     */
    public static WalletArchive read(InputStream content) throws IOException {
        // The stream is buffered into a ZipArchive first, because it is then read again by
        // OracleWalletArchive and later re-served by asInputStream and stage.
        final ZipArchive archive = ZipArchive.from(content);
        final OracleWalletArchive walletArchive = OracleWalletArchive.read(archive.toInputStream());
        // The auto-login wallet is parsed once here, and lookups through getService read this
        // parsed copy.
        final Wallet wallet = Wallet.from(walletArchive.getAutoLoginWallet());

        return new WalletArchive(walletArchive, wallet, archive);
    }

    /**
     * Read content of Oracle cloud wallet archive.
     * 
     * @param zipPath path to wallet archive contents
     * @return the wallet archive model
     * @throws IOException if an error occurs reading the archive
     */
    public static WalletArchive read(Path zipPath) throws IOException {
        // The file stream is closed here, which is possible because read(InputStream) copies the
        // content into a ZipArchive.
        try (InputStream content = Files.inputStream(zipPath)) {
            return read(content);
        }
    }

    /**
     * Read content of an Oracle cloud wallet archive encoded in base 64.
     * 
     * @param base64EncodedBytes base 64 encoded cloud wallet archive
     * @return the wallet archive model
     * @throws IOException if an error occurs reading the archive
     */
    public static WalletArchive read(String base64EncodedBytes) throws IOException {
        // Throws IllegalArgumentException from the decoder if the text is not valid base 64,
        // before any archive reading happens.
        return read(IOStreamsProvider.getInstance().asInputStream(Base64.getDecoder().decode(base64EncodedBytes)));
    }
}
