/*
 * Holds an AES encryption key and an HMAC-SHA512 key, and hands out fresh Cipher and Mac instances
 * for them. Instances never change; all changes go through Builder. builder() starts a Builder
 * with two random 16-byte keys, while modify() starts one from the current keys. derive turns a
 * tenant string into a new key pair by running PBKDF2 with each current key as the salt. equals
 * reads keys through the accessors, so subclasses that override them still compare correctly.
 */
package oracle.dbtools.auth.crypto;

import java.io.IOException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;
import java.util.Objects;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

import oracle.dbtools.common.util.Base64;

public class CryptoKeys {

	/**
	 * Ties each transformation string to its key type. Both generate and toKey build a
	 * SecretKeySpec named by the family, which is the part before any '/'.
	 */
	public enum KeyAlgorithm {

		ENCRYPTION( "AES/CBC/PKCS5Padding" ), MAC( "HmacSHA512" );

		private String algorithm;


		private KeyAlgorithm(String algorithm) {
			this.algorithm = algorithm;
		}


		public String algorithm() {
			return algorithm;
		}


		/**
		 * Each call draws KEY_SIZE (16) random bytes, a 128-bit key, from a new SecureRandom.
		 */
		public Key generate() {
			byte[] bytes = new byte[KEY_SIZE];
			new SecureRandom().nextBytes( bytes );
			return toKey( bytes );
		}


		/**
		 * The key's algorithm name is the family: "AES/CBC/PKCS5Padding" gives "AES", and
		 * "HmacSHA512" has no slash, so it is used whole.
		 */
		public Key toKey( byte[] keyMaterial ) {
			String algoFamily = family( algorithm );
			SecretKeySpec keySpec = new SecretKeySpec( keyMaterial, algoFamily );

			return keySpec;
		}

	}

	public static class Builder {

		private Key encryptionKey;

		private Key macKey;


		private Builder(Key encryptionKey, Key macKey) {
			this.encryptionKey = encryptionKey;
			this.macKey = macKey;
		}


		/**
		 * Starts from two freshly generated random keys, so any key not set later stays random
		 * rather than null.
		 */
		private Builder() {
			this( KeyAlgorithm.ENCRYPTION.generate(), KeyAlgorithm.MAC.generate() );
		}


		public CryptoKeys build() {
			return new CryptoKeys( encryptionKey, macKey );
		}


		/**
		 * The raw bytes become the key as given; a null array throws NullPointerException.
		 */
		public Builder encryptionKey( byte[] value ) {
			Objects.requireNonNull( value );
			this.encryptionKey = KeyAlgorithm.ENCRYPTION.toKey( value );
			return this;
		}


		/**
		 * A null string leaves the current key unchanged. Otherwise the string is decoded with the
		 * library's safe Base64 and passed to the byte[] overload.
		 */
		public Builder encryptionKey( String encryptionKey ) {
			if ( encryptionKey != null ) {
				byte[] bytes = Base64.safeBase64ToByteArray( encryptionKey );
				encryptionKey( bytes );
			}
			return this;
		}


        public Builder generateEncryptionKey() {
            this.encryptionKey = KeyAlgorithm.ENCRYPTION.generate();
            return this;
        }

        public Builder generateMacKey() {
            this.macKey = KeyAlgorithm.MAC.generate();
            return this;
        }

		public Builder macKey( byte[] value ) {
			Objects.requireNonNull( value );
			this.macKey = KeyAlgorithm.MAC.toKey( value );
			return this;
		}


		/**
		 * Same null handling as encryptionKey(String): null keeps the current MAC key.
		 */
		public Builder macKey( String macKey ) {
			if ( macKey != null ) {
				byte[] bytes = Base64.safeBase64ToByteArray( macKey );
				macKey( bytes );
			}
			return this;
		}

	}

	private final Key encryptionKey;

	private final Key macKey;

	private static final String ENC_ALGORITHM = "AES/CBC/PKCS5Padding";

	private static final String KEY_DERIVATION_ALGO = "PBKDF2WithHmacSHA1";

    /**
     * PBKDF2 parameters for derive: 65536 iterations and a 256-bit output, so derived keys are 32
     * bytes, twice KEY_SIZE.
     */
    private static final int KEY_DERIVATION_ITERATIONS = 65536;
    private static final int KEY_DERIVATION_LENGTH = 256;
	private static final int KEY_SIZE = 16;

	private static final String MAC_ALGORITHM = "HmacSHA512";


	/**
	 * Keys may be null here; CryptoKeysConfiguration passes null for both and overrides the
	 * accessors.
	 */
	protected CryptoKeys(Key encryptionKey, Key macKey) {
		this.encryptionKey = encryptionKey;
		this.macKey = macKey;
	}


	/**
	 * Both new keys come from concat, with tenantKey as the password and the current key's bytes
	 * as the salt, so the same keys and tenant always give the same result. Checked exceptions
	 * become IllegalStateException, and a null tenantKey throws NullPointerException.
	 */
	public final CryptoKeys derive( String tenantKey ) {
		try {
			return modify()
								   .encryptionKey(
												   concat( encryptionKey(), tenantKey ) )
								   .macKey( concat( macKey(), tenantKey ) )
								   .build();
		} catch ( IOException | NoSuchAlgorithmException | InvalidKeySpecException e ) {
			throw new IllegalStateException( e );
		}
	}


	public Key encryptionKey() {
		return encryptionKey;
	}


	/**
	 * Reads the other object through encryptionKey() and macKey() rather than its fields, so a
	 * delegating subclass whose own fields are null still compares by its real keys.
	 */
	@Override
	public boolean equals( Object obj ) {
		if ( this == obj )
			return true;
		if ( obj == null )
			return false;
		if ( !( obj instanceof CryptoKeys ) )
			return false;
		CryptoKeys other = (CryptoKeys) obj;
		if ( encryptionKey == null ) {
			if ( other.encryptionKey() != null )
				return false;
		} else if ( !encryptionKey.equals( other.encryptionKey() ) )
			return false;
		if ( macKey == null ) {
			if ( other.macKey() != null )
				return false;
		} else if ( !macKey.equals( other.macKey() ) )
			return false;
		return true;
	}


	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ( ( encryptionKey == null ) ? 0 : encryptionKey.hashCode() );
		result = prime * result + ( ( macKey == null ) ? 0 : macKey.hashCode() );
		return result;
	}


	public Key macKey() {
		return macKey;
	}


	/**
	 * Building the returned builder without changes yields an object equal to this one.
	 */
	public Builder modify() {
		return new Builder( encryptionKey, macKey );
	}


	/**
	 * Returns a new Cipher on each call, so callers never share its init state.
	 */
	Cipher cipher() throws NoSuchAlgorithmException, NoSuchPaddingException {
		String algo = KeyAlgorithm.ENCRYPTION.algorithm();
		return Cipher.getInstance( algo );
	}


	Mac mac() throws NoSuchAlgorithmException {
        String algo = KeyAlgorithm.MAC.algorithm();
		return Mac.getInstance( algo );
	}


	/**
	 * Runs PBKDF2WithHmacSHA1 over text, with the key's encoded bytes as the salt, and returns the
	 * 32 derived bytes.
	 */
	private final byte[] concat( Key key, String text ) throws IOException, NoSuchAlgorithmException, InvalidKeySpecException {
		KeySpec spec = new PBEKeySpec( text.toCharArray(), key.getEncoded(), KEY_DERIVATION_ITERATIONS,
				KEY_DERIVATION_LENGTH );
		SecretKeyFactory f = SecretKeyFactory.getInstance( KEY_DERIVATION_ALGO );
		return f.generateSecret( spec ).getEncoded();
	}


	public static Builder builder() {
		return new Builder();
	}


	/**
	 * Returns everything before the first '/', or the whole string when there is none.
	 */
	private static String family(String algo) {
		int slash = algo.indexOf( '/' );
		if ( slash == -1 )
			return algo;
		return algo.substring( 0, slash );
	}

}
