package oracle.dbtools.common.headers;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Objects;
import java.util.Properties;

/**
 * The version of an HTTP entity, given by its {@code ETag} and {@code Last-Modified} headers. A
 * version can be stored in a folder, to tell later whether content staged there is still current.
 */
public final class HttpEntityVersion {

    private HttpEntityVersion(final String etag, final String lastModified) {
        this.etag = etag;
        this.lastModified = lastModified;
    }

    /**
     * The version given by the entity's {@code ETag} and {@code Last-Modified} header values, either
     * of which may be null; null when both are.
     */
    public static HttpEntityVersion of(final String etag, final String lastModified) {
        // Returning null rather than an empty version lets callers test for no known version with
        // one null check; read relies on this when the file holds neither key.
        return etag == null && lastModified == null ? null : new HttpEntityVersion(etag, lastModified);
    }

    public String etag() {
        return etag;
    }

    public String lastModified() {
        return lastModified;
    }

    /**
     * @return true when {@code other} is the same version
     */
    public boolean matches(final HttpEntityVersion other) {
        // Both values must be equal, nulls included: a version with only an ETag never matches one
        // that also has a Last-Modified.
        return equals(other);
    }

    /**
     * Read the version stored in the folder.
     *
     * @return the version, or null when none is stored there
     */
    public static HttpEntityVersion read(final Path folder) throws IOException {
        final Path file = folder.resolve(FILE_NAME);
        // A missing file, or a directory of that name, means no version is stored.
        if (!Files.isRegularFile(file)) {
            return null;
        }
        final Properties props = new Properties();
        try (InputStream in = Files.newInputStream(file)) {
            props.load(in);
        }
        // A file holding neither key reads as null, the same as a missing file.
        return of(props.getProperty(ETAG), props.getProperty(LAST_MODIFIED));
    }

    /**
     * Store this version in the folder.
     */
    public void write(final Path folder) throws IOException {
        final Properties props = new Properties();
        // Properties cannot hold null values, so an absent header is left out and reads back as
        // null.
        if (etag != null) {
            props.setProperty(ETAG, etag);
        }
        if (lastModified != null) {
            props.setProperty(LAST_MODIFIED, lastModified);
        }
        // The folder may not exist yet; createDirectories does nothing when it already does.
        Files.createDirectories(folder);
        // Replaces any version file stored there earlier.
        try (OutputStream out = Files.newOutputStream(folder.resolve(FILE_NAME))) {
            props.store(out, null);
        }
    }

    @Override
    public boolean equals(final Object obj) {
        if (!(obj instanceof HttpEntityVersion)) {
            return false;
        }
        final HttpEntityVersion other = (HttpEntityVersion) obj;
        return Objects.equals(etag, other.etag) && Objects.equals(lastModified, other.lastModified);
    }

    @Override
    public int hashCode() {
        return Objects.hash(etag, lastModified);
    }

    @Override
    public String toString() {
        return "HttpEntityVersion [etag=" + etag + ", lastModified=" + lastModified + "]";
    }

    private static final String FILE_NAME = ".entity-version";
    private static final String ETAG = "ETag";
    private static final String LAST_MODIFIED = "Last-Modified";

    private final String etag;
    private final String lastModified;
}
