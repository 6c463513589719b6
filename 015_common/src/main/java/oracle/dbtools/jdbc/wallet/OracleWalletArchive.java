/*
 * Reads a wallet zip once into memory and keeps three things: the bytes of cwallet.sso, the
 * connect descriptors parsed from tnsnames.ora, and the optional dbtools.properties. read goes
 * through the entries, matching each by its file name with any folder path removed, and fails if
 * no wallet entry was found. configure later takes the alias named in dbtools.properties, looks it
 * up among the parsed services and sets the data source URL from the result.
 */
package oracle.dbtools.jdbc.wallet;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.sql.SQLException;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import oracle.dbtools.jdbc.DataSourceBuilder;
import oracle.dbtools.jdbc.DataSourceConfigurator;

/**
 * The content of a cloud wallet archive (zip): the auto-login wallet {@code cwallet.sso}, the
 * service descriptors of {@code tnsnames.ora} and the optional {@code dbtools.properties}.
 */
public final class OracleWalletArchive implements DataSourceConfigurator {

    public static final class Builder {

        private Builder(final InputStream content) {
            this.content = content;
        }

        /**
         * All reading happens here, so build consumes the stream given to builder and closes it.
         */
        public OracleWalletArchive build() throws IOException {
            return read(content);
        }

        private final InputStream content;
    }

    private OracleWalletArchive(final byte[] autoLoginWallet, final Map<String, String> services,
            final DatabaseToolsProperties properties) {
        this.autoLoginWallet = autoLoginWallet;
        this.services = services;
        this.properties = properties;
    }

    public static Builder builder(final InputStream content) {
        return new Builder(content);
    }

    public static OracleWalletArchive read(final InputStream content) throws IOException {
        byte[] wallet = null;
        String tnsnames = null;
        DatabaseToolsProperties props = null;
        try (ZipInputStream zip = new ZipInputStream(content)) {
            for (ZipEntry entry = zip.getNextEntry(); entry != null; entry = zip.getNextEntry()) {
                final String name = entry.getName();
                // Matches on the last path segment, so both wallet/tnsnames.ora and tnsnames.ora
                // count; if several folders hold the same name, the entry read last wins.
                final String base = name.substring(name.lastIndexOf('/') + 1);
                if (entry.isDirectory()) {
                    continue;
                }
                switch (base) {
                case "cwallet.sso":
                    // bytes stops at the end of the current entry, because ZipInputStream reports
                    // end of stream at each entry's end.
                    wallet = bytes(zip);
                    break;
                case "tnsnames.ora":
                    tnsnames = new String(bytes(zip), StandardCharsets.UTF_8);
                    break;
                case "dbtools.properties":
                    props = DatabaseToolsProperties.read(new ByteArrayInputStream(bytes(zip)));
                    break;
                default:
                    break;
                }
            }
        }
        if (wallet == null) {
            throw new IOException("The wallet archive has no cwallet.sso entry");
        }
        // Without tnsnames.ora the service map is empty, so configure uses the bare alias.
        return new OracleWalletArchive(wallet, tnsnames == null ? new LinkedHashMap<>() : services(tnsnames), props);
    }

    /**
     * @return the content of the archive's {@code cwallet.sso}
     */
    public byte[] getAutoLoginWallet() {
        // Returns a copy, so callers cannot change the stored wallet.
        return autoLoginWallet.clone();
    }

    /**
     * @return the archive's {@code dbtools.properties}, or null when it has none
     */
    public DatabaseToolsProperties getDatabaseToolsProperties() {
        return properties;
    }

    /**
     * @return the connect descriptors of {@code tnsnames.ora} by alias (in lower case)
     */
    public Map<String, String> services() {
        return services;
    }

    /**
     * Point the data source at the service named by {@code dbtools.properties}, using its connect
     * descriptor.
     */
    @Override
    public void configure(final DataSourceBuilder<?> dataSourceBuilder) throws SQLException, IOException {
        final String alias = properties == null ? null : properties.serviceAlias();
        if (alias != null) {
            // Keys are stored in lower case, so the alias is lowered too: serviceAlias MyDb_High
            // finds the key mydb_high.
            final String descriptor = services.get(alias.toLowerCase(Locale.ROOT));
            // An alias not found in the map is used as it stands, e.g.
            // jdbc:oracle:thin:@mydb_high.
            dataSourceBuilder.url("jdbc:oracle:thin:@" + (descriptor == null ? alias : descriptor));
        }
    }

    /**
     * Parses {@code alias = (DESCRIPTION=...)} entries; comments start with {@code #}.
     */
    private static Map<String, String> services(final String text) {
        final Map<String, String> services = new LinkedHashMap<>();
        // Cuts each line at its first # and joins the lines with spaces, so a descriptor spread
        // over several lines becomes one string.
        final StringBuilder clean = new StringBuilder();
        for (final String line : text.split("\r?\n")) {
            final int hash = line.indexOf('#');
            clean.append(hash < 0 ? line : line.substring(0, hash)).append(' ');
        }
        final String s = clean.toString();
        int i = 0;
        // Each pass takes the text from i up to the next = as the alias list, then the balanced
        // parenthesised block after that = as the descriptor. For example, "db_high =
        // (DESCRIPTION=(A=1)) db_low=(D=2)" gives db_high, then db_low.
        while (i < s.length()) {
            final int eq = s.indexOf('=', i);
            if (eq < 0) {
                break;
            }
            final String alias = s.substring(i, eq).trim();
            int start = s.indexOf('(', eq);
            if (start < 0) {
                break;
            }
            // Counting depth from the first ( means the = signs nested inside a descriptor are
            // never taken as alias separators; with unbalanced parentheses the block runs to the
            // end of the text.
            int depth = 0;
            int end = start;
            for (; end < s.length(); ++end) {
                final char c = s.charAt(end);
                if (c == '(') {
                    ++depth;
                } else if (c == ')' && --depth == 0) {
                    break;
                }
            }
            // Removes all whitespace, so "(DESCRIPTION = (A = 1))" is stored as
            // "(DESCRIPTION=(A=1))".
            final String descriptor = s.substring(start, Math.min(end + 1, s.length())).replaceAll("\\s+", "");
            // A list such as "a, b = (...)" maps both a and b to the same descriptor.
            for (final String name : alias.split(",")) {
                if (!name.trim().isEmpty()) {
                    services.put(name.trim().toLowerCase(Locale.ROOT), descriptor);
                }
            }
            // Resumes just past the closing parenthesis, where the next alias text starts.
            i = end + 1;
        }
        return services;
    }

    private static byte[] bytes(final InputStream in) throws IOException {
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        final byte[] buffer = new byte[8192];
        for (int n = in.read(buffer); n >= 0; n = in.read(buffer)) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    private final byte[] autoLoginWallet;
    private final Map<String, String> services;
    private final DatabaseToolsProperties properties;
}
