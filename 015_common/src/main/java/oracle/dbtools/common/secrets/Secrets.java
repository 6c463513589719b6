package oracle.dbtools.common.secrets;

import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.inject.Inject;

import oracle.dbtools.plugin.api.di.annotations.Provides;

/**
 * Cryptographic support for secret values, such as passwords, that are kept in text: a secret is
 * turned into a protected form (AES-GCM, with a key tied to the operating system account running
 * the program) and back.
 */
@Provides
public class Secrets {

    @Inject
    public Secrets() {
        final String owner = System.getProperty("user.name", "") + '\n' + System.getProperty("user.home", "");
        try {
            key = new SecretKeySpec(MessageDigest.getInstance("SHA-256").digest(owner.getBytes(StandardCharsets.UTF_8)),
                    "AES");
        } catch (final GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    public static Secrets getInstance() {
        return INSTANCE;
    }

    /**
     * @return true when the text is in the protected form made by {@link #protect(char[])}
     */
    public boolean isProtected(final char[] text) {
        return text != null && text.length > PREFIX.length()
                && PREFIX.contentEquals(CharBuffer.wrap(text, 0, PREFIX.length()));
    }

    /**
     * @return the protected form of the secret
     */
    public char[] protect(final char[] secret) {
        if (secret == null) {
            return null;
        }
        final byte[] plain = bytes(secret);
        try {
            final byte[] iv = new byte[IV_LENGTH];
            RANDOM.nextBytes(iv);
            final Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.ENCRYPT_MODE, key, new GCMParameterSpec(TAG_BITS, iv));
            final byte[] encrypted = cipher.doFinal(plain);
            final byte[] all = ByteBuffer.allocate(iv.length + encrypted.length).put(iv).put(encrypted).array();
            return (PREFIX + Base64.getEncoder().encodeToString(all)).toCharArray();
        } catch (final GeneralSecurityException e) {
            throw new IllegalStateException(e);
        } finally {
            Arrays.fill(plain, (byte) 0);
        }
    }

    /**
     * @return the secret held by a protected form; text not in the protected form is returned as
     *         is
     * @throws IllegalArgumentException if the protected form cannot be read with this account's
     *         key
     */
    public char[] reveal(final char[] text) {
        if (!isProtected(text)) {
            return text;
        }
        try {
            final byte[] all = Base64.getDecoder().decode(new String(text, PREFIX.length(), text.length - PREFIX.length()));
            final Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.DECRYPT_MODE, key, new GCMParameterSpec(TAG_BITS, all, 0, IV_LENGTH));
            final byte[] plain = cipher.doFinal(all, IV_LENGTH, all.length - IV_LENGTH);
            final CharBuffer chars = StandardCharsets.UTF_8.decode(ByteBuffer.wrap(plain));
            Arrays.fill(plain, (byte) 0);
            return Arrays.copyOf(chars.array(), chars.limit());
        } catch (final GeneralSecurityException | IllegalArgumentException e) {
            throw new IllegalArgumentException("The protected value cannot be read", e);
        }
    }

    private static byte[] bytes(final char[] chars) {
        final ByteBuffer buffer = StandardCharsets.UTF_8.encode(CharBuffer.wrap(chars));
        return Arrays.copyOf(buffer.array(), buffer.limit());
    }

    private static final Secrets INSTANCE = new Secrets();
    private static final String PREFIX = "{AES}";
    private static final String TRANSFORMATION = "AES/GCM/NoPadding";
    private static final int IV_LENGTH = 12;
    private static final int TAG_BITS = 128;
    private static final SecureRandom RANDOM = new SecureRandom();

    private final SecretKeySpec key;
}
