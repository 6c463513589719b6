/*
 * Holds a whole zip file as a byte array read once from a stream. It hands out a fresh stream over
 * those bytes on every request, so the archive can be read any number of times.
 */
package oracle.dbtools.zip;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * A zip archive held in memory.
 */
public final class ZipArchive {

	private ZipArchive(final byte[] bytes) {
		this.bytes = bytes;
	}

	/**
	 * Reads the archive from the stream, which is closed.
	 */
	public static ZipArchive from(final InputStream contents) throws IOException {
		try (InputStream in = contents) {
			return new ZipArchive(in.readAllBytes());
		}
	}

	public byte[] bytes() {
		// Returns a copy, so callers cannot change the archive's bytes.
		return bytes.clone();
	}

	public InputStream toInputStream() {
		// Wraps the stored array without copying it; the stream only reads from it.
		return new ByteArrayInputStream(bytes);
	}

	public ZipInputStream toZipInputStream() {
		return new ZipInputStream(toInputStream());
	}

	/**
	 * The names of the entries.
	 */
	@Override
	public String toString() {
		final List<String> names = new ArrayList<String>();
		try (ZipInputStream zip = toZipInputStream()) {
			for (ZipEntry e; (e = zip.getNextEntry()) != null;) {
				names.add(e.getName());
			}
		} catch (final IOException e) {
			// A read error is listed after the names read so far, since toString cannot throw
			// IOException.
			names.add(e.toString());
		}
		return "ZipArchive " + names;
	}

	private final byte[] bytes;
}
