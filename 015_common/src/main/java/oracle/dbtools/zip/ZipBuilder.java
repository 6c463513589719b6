package oracle.dbtools.zip;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.CRC32;
import java.util.zip.Deflater;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Writes a zip archive to an output stream, one entry at a time.
 */
public class ZipBuilder {

	/**
	 * How entries are stored.
	 */
	public enum StorageMethod {
		/** Compressed. */
		DEFLATED,
		/** As is, uncompressed. */
		STORED
	}

	protected ZipBuilder(final OutputStream out) {
		this.out = out;
		this.zip = new ZipOutputStream(out);
	}

	/**
	 * Adds an entry with the content of the stream, which is read to its end.
	 */
	public ZipBuilder addEntry(final String name, final InputStream content) throws IOException {
		// Not closed here: a caller may pass the current entry of a zip it is still reading.
		final byte[] bytes = content == null ? new byte[0] : content.readAllBytes();
		final ZipEntry entry = new ZipEntry(name);
		// A STORED entry needs its size, compressed size and CRC set before putNextEntry, or
		// ZipOutputStream throws. That is why the whole content is read first.
		if (StorageMethod.STORED == storageMethod) {
			final CRC32 crc = new CRC32();
			crc.update(bytes);
			entry.setMethod(ZipEntry.STORED);
			entry.setSize(bytes.length);
			entry.setCompressedSize(bytes.length);
			entry.setCrc(crc.getValue());
		} else {
			entry.setMethod(ZipEntry.DEFLATED);
		}
		// A name already added makes putNextEntry throw ZipException.
		zip.putNextEntry(entry);
		zip.write(bytes);
		zip.closeEntry();
		// Names are kept only for toString.
		names.add(name);
		return this;
	}

	/**
	 * Finishes the archive and returns the stream it was written to.
	 */
	public OutputStream build() throws IOException {
		// finish writes the central directory but does not close out, so the caller can still use
		// it.
		zip.finish();
		zip.flush();
		return out;
	}

	public ZipBuilder compressionLevel(final int level) {
		// Any negative level means the default. Levels above 9 reach setLevel as given, and it
		// rejects them.
		zip.setLevel(level < 0 ? Deflater.DEFAULT_COMPRESSION : level);
		return this;
	}

	public ZipBuilder storageMethod(final StorageMethod storageMethod) {
		// Null means DEFLATED. The method applies only to entries added afterwards.
		this.storageMethod = storageMethod == null ? StorageMethod.DEFLATED : storageMethod;
		return this;
	}

	@Override
	public String toString() {
		return "ZipBuilder " + names;
	}

	private final OutputStream out;
	private final ZipOutputStream zip;
	private final List<String> names = new ArrayList<String>();
	private StorageMethod storageMethod = StorageMethod.DEFLATED;
}
