package oracle.dbtools.standalone;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.concurrent.ConcurrentHashMap;

import oracle.dbtools.common.util.Files;

/**
 * Maintains realm of users and authenticates users against this realm. Data is stored as a single
 * line of {@code name;ssha-hash;group(s)} for each user in a file.
 * <ul>
 * <li>{@code name} - user's name</li>
 * <li>{@code ssha-hash} - salt and hash of the password, encoded by {@link SSHA}</li>
 * <li>{@code group(s)} - optional comma separated list of groups to which user belongs</li>
 * </ul>
 */
class FileCredentialsStore implements Realm {

    /*
     * (non-Javadoc)
     * @see
     * oracle.dbtools.standalone.Realm#createUser(java.lang.String, char[], java.lang.String[])
     */
    @Override
    public void createUser(final String name, final char[] credentials, final String... groups)
        throws IOException {
        // Reads the file again before writing, so users added to it since the last load are kept.
        // The whole file is then rewritten from allUsers.
        synchronized (this) {
            if (Files.exists(file)) {
                read();
            }
            else {
                // create the file
                final Path parent = file.toAbsolutePath().getParent();
                Files.mkdirs(parent);
                Files.createFile(file);
            }

            // A user with the same name replaces the existing entry instead of adding a second
            // line.
            final FileUser user = user(name, credentials, groups);
            allUsers.put(name, user);

            // Truncates the file and writes every user in UTF-8, one per line. Lines follow the
            // map's iteration order, not the order users were added.
            try (OutputStream out = new BufferedOutputStream(Files.outputStream(file))) {
                try (OutputStreamWriter writer = new OutputStreamWriter(out, SSHA.UTF8)) {
                    for (final FileUser u : allUsers.values()) {
                        write(writer, u);
                    }
                }
            }
        }
    }

    /**
     * Writes {@code user} using {@code writer}
     *
     * @param writer
     * @param user
     * @throws IOException
     */
    @SuppressWarnings("boxing")
    protected void write(final OutputStreamWriter writer, final FileUser user) throws IOException {
        // The line format is name;ssha;groups, e.g. name;<ssha>;admin,dev. With no groups the line
        // still ends with the separator, as name;<ssha>;
        writer.append(user.getName());
        writer.append(FIELD_SEP);

        final String ssha = SSHA.encode(user.getSalt(), user.getHash());
        writer.append(ssha);
        writer.append(FIELD_SEP);

        final String[] grps = user.getGroups();
        if (grps != null) {
            for (int grp = 0; grp < grps.length; grp++) {
                if (grp > 0) {
                    writer.append(GROUP_SEP);
                }
                writer.append(grps[grp]);
            }
        }
        writer.append("\n");
    }

    /**
     * Returns a new user given credentials
     *
     * @param name
     * @param credentials
     * @param groups
     * @return user created from specified information
     */
    protected FileUser user(final String name, final char[] credentials, final String... groups) {
        // SSHA.encode returns the salt at index 0 and the hash at index 1.
        final byte[][] saltAndHash = SSHA.encode(credentials);
        final byte[] salt = saltAndHash[0];
        final byte[] hash = saltAndHash[1];
        final FileUser user = new FileUser(name, salt, hash, groups);
        return user;
    }

    /*
     * (non-Javadoc)
     * @see oracle.dbtools.standalone.Realm#name()
     */
    @Override
    public String name() {
        return name;
    }

    /*
     * (non-Javadoc)
     * @see oracle.dbtools.standalone.Realm#user(java.lang.String)
     */
    @Override
    public User user(final String name) {
        // On a miss the whole file is reloaded, so users added to the file by another process are
        // found. An unknown name costs one file read per call and returns null.
        User user = null;
        synchronized (this) {
            user = allUsers.get(name);
            if (user == null) {
                read();
                user = allUsers.get(name);
            }
        }
        return user;
    }

    /**
     * Read user data from {@link #file}
     */
    private void read() {
        if (Files.exists(file)) {
            try (InputStream in = new BufferedInputStream(Files.inputStream(file))) {
                try (BufferedReader reader = new BufferedReader(new InputStreamReader(in, SSHA.UTF8))) {
                    final HashMap<String, FileUser> users = new HashMap<>();

                    String line = reader.readLine();
                    while (null != line) {
                        if (!line.matches(COMMENT)) {
                            final String[] parts = line.split(FIELD_SEP);
                            // Lines with fewer than two fields are skipped without an error.
                            if (parts.length >= 2) { // need at least name and password
                                final String name = parts[0];
                                // decode fills this 64-byte buffer with the hash and returns the
                                // salt.
                                final byte[] hash = new byte[64];
                                final byte[] salt = SSHA.decode(parts[1], hash);

                                // A line with no group field gives an empty array, never null.
                                String[] groups = new String[0];
                                if (parts.length > 2) {
                                    groups = parts[2].split(GROUP_SEP);
                                }
                                users.put(name, new FileUser(name, salt, hash, groups));
                            }
                        }
                        line = reader.readLine();
                    }

                    // The map is replaced only after the whole file has parsed, so an IOException
                    // partway through keeps the previous users.
                    allUsers.clear();
                    allUsers.putAll(users);
                }
            }
            catch (final IOException e) {
                // unreadable file: keep the users already loaded
            }
        }
    }

    /**
     * Create a {@link Realm} storing data in file specified.
     *
     * @param name
     * @param file
     * @return Realm storing data in {@code file}
     */
    public static Realm realm(final String name, final Path file) {
        // Users are loaded lazily, on the first lookup or createUser.
        return new FileCredentialsStore(name, file);
    }

    /**
     * @param name
     * @param file
     */
    private FileCredentialsStore(final String name, final Path file) {
        this.file = file;
        this.name = name;
    }

    private static void close(final Closeable... closeables) {
        for (final Closeable closeable : closeables) {
            if (closeable != null) {
                try {
                    closeable.close();
                }
                catch (final IOException e) {
                }
            }
        }
    }

    private final ConcurrentHashMap<String, FileUser> allUsers = new ConcurrentHashMap<>();
    private final Path file;
    private final String name;
    private static final String COMMENT = "^\\s#.*$";
    private static final String FIELD_SEP = ";";
    private static final String GROUP_SEP = ",";
}
