package oracle.dbtools.common.util;

import java.io.IOException;
import java.io.InputStream;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import oracle.dbtools.common.UnrecoverableException;

/**
 * SHA-256 digests of text (in the default character set), bytes and streams.
 */
public final class Digests {

	private Digests() {
	}

	/**
	 * Accumulates a digest over several values.
	 */
	public static final class Builder {
		private Builder() {
			this.digest = newDigest();
		}

		public Builder digest(final CharSequence text) {
			if (text != null) {
				// Values are appended with no separator, so "ab" then "c" digests the same as
				// "abc".
				digest.update(text.toString().getBytes(Text.defaultCharset()));
			}
			return this;
		}

		public Builder digest(final byte[] bytes) {
			if (bytes != null) {
				digest.update(bytes);
			}
			return this;
		}

		/**
		 * A stream that adds everything read through it to the digest.
		 */
		public InputStream stream(final InputStream in) {
			return new DigestInputStream(in, digest);
		}

		public byte[] build() {
			// MessageDigest.digest() also resets the digest, so after build the builder starts
			// again from nothing.
			return digest.digest();
		}

		private final MessageDigest digest;
	}

	public static Builder builder() {
		return new Builder();
	}

	public static byte[] digest(final CharSequence text) throws IOException {
		return builder().digest(text).build();
	}

	public static byte[] digest(final byte[] bytes) {
		return builder().digest(bytes).build();
	}

	/**
	 * The digest of the whole stream, which is closed.
	 */
	public static byte[] digest(final InputStream in) throws IOException {
		final Builder b = builder();
		// Closing the digest stream also closes the given stream.
		try (InputStream s = b.stream(in)) {
			s.transferTo(java.io.OutputStream.nullOutputStream());
		}
		return b.build();
	}

	private static MessageDigest newDigest() {
		try {
			return MessageDigest.getInstance("SHA-256");
		} catch (final NoSuchAlgorithmException e) {
			// Every Java platform must support SHA-256, so this is not expected to happen.
			throw UnrecoverableException.unrecoverable(e);
		}
	}
}
