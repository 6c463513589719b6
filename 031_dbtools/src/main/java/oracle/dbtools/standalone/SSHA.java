package oracle.dbtools.standalone;

import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Base64;

/**
 * Salted SHA-512 password hashes, written as the Base64 text of the hash followed by the salt.
 */
final class SSHA {

    static final Charset UTF8 = StandardCharsets.UTF_8;

    /** Hash the password with a new random salt: returns {salt, hash}. */
    static byte[][] encode(final char[] credentials) {
        final byte[] salt = new byte[SALT_LENGTH];
        SharedSecureRandom.get().nextBytes(salt);
        return new byte[][] { salt, hash(credentials, salt) };
    }

    /** The text of a salt and hash. */
    static String encode(final byte[] salt, final byte[] hash) {
        final byte[] both = Arrays.copyOf(hash, hash.length + salt.length);
        System.arraycopy(salt, 0, both, hash.length, salt.length);
        return Base64.getEncoder().encodeToString(both);
    }

    /** Read the text of a salt and hash: the hash goes to <tt>hash</tt>, the salt is returned. */
    static byte[] decode(final String ssha, final byte[] hash) {
        final byte[] both = Base64.getDecoder().decode(ssha.trim());
        System.arraycopy(both, 0, hash, 0, hash.length);
        return Arrays.copyOfRange(both, hash.length, both.length);
    }

    /** The SHA-512 hash of the password (UTF-8) followed by the salt. */
    static byte[] hash(final char[] credentials, final byte[] salt) {
        final ByteBuffer bytes = UTF8.encode(CharBuffer.wrap(credentials));
        try {
            final MessageDigest digest = MessageDigest.getInstance("SHA-512");
            digest.update(bytes);
            digest.update(salt);
            return digest.digest();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        } finally {
            Arrays.fill(bytes.array(), (byte) 0);
        }
    }

    private SSHA() {
    }

    private static final int SALT_LENGTH = 16;
}
