/*
 * Hands every caller of get() the same SecureRandom, which draws and discards 64 bytes once at
 * class load.
 */
package oracle.dbtools.standalone;

import java.security.SecureRandom;

public final class SharedSecureRandom {
    public static final SecureRandom get() {
        return secureRandom;
    }

    private static final SecureRandom secureRandom = new SecureRandom();
    static {
        byte[] key = new byte[64];
        secureRandom.nextBytes(key);
    }
}
