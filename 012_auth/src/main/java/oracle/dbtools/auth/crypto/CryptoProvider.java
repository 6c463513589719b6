/*
 * Encrypts, decrypts, signs and verifies byte arrays with the keys from a CryptoKeys, getting
 * fresh Cipher and Mac objects from it on each call. Encrypted output is a random 16-byte IV
 * followed by AES-CBC ciphertext, and decrypt expects exactly that layout. Security failures are
 * rethrown as unchecked RuntimeException.
 */
package oracle.dbtools.auth.crypto;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.inject.Inject;

import oracle.dbtools.plugin.api.di.annotations.Provides;

@Provides
public class CryptoProvider {

	@Inject
	CryptoProvider( CryptoKeys keys ) {
		super();
		// Both keys must be present at construction, so later calls never initialize with a null
		// key.
		if ( keys.encryptionKey() == null || keys.macKey() == null ) {
			throw new IllegalArgumentException();
		}
		this.keys = keys;
		this.initializationVector = new SecureRandom();
	}


	/**
	 * The first 16 bytes are the IV and the rest is ciphertext: a 48-byte input gives a 16-byte IV
	 * and 32 bytes to decrypt.
	 */
	byte[] decrypt( byte[] ciphertext ) {
		byte[] iv = Arrays.copyOfRange( ciphertext, 0, IV_KEY_SIZE );
		IvParameterSpec ivParameterSpec = new IvParameterSpec( iv );

		try {
			Cipher cipher = keys.cipher();
			cipher.init( Cipher.DECRYPT_MODE, keys.encryptionKey(), ivParameterSpec );
			byte[] plaintext = cipher.doFinal( ciphertext, IV_KEY_SIZE, ciphertext.length - IV_KEY_SIZE );
			return plaintext;
		} catch ( GeneralSecurityException e ) {
			throw wrap( e );
		}
	}


	/**
	 * A fresh random IV on each call means equal plaintexts encrypt differently. With PKCS5
	 * padding, a 20-byte plaintext pads to 32 bytes, so the result is 48 bytes.
	 */
	byte[] encrypt( byte[] plaintext ) {

		ByteArrayOutputStream ciphertext = new ByteArrayOutputStream();
		byte[] iv = new byte[IV_KEY_SIZE];
		initializationVector.nextBytes( iv );
		IvParameterSpec ivParameterSpec = new IvParameterSpec( iv );

		try {
			Cipher cipher = keys.cipher();
			Key encryptionKey = keys.encryptionKey();
			cipher.init( Cipher.ENCRYPT_MODE, encryptionKey, ivParameterSpec );
			ciphertext.write( iv );
			ciphertext.write( cipher.doFinal( plaintext ) );

			return ciphertext.toByteArray();

		} catch ( GeneralSecurityException e ) {
			throw wrap( e );
		} catch ( IOException e ) {
			throw wrap( e );
		}

	}


	byte[] mac( byte[] content ) {
		try {
			Mac mac = keys.mac();
			Key macKey = keys.macKey();
			mac.init( macKey );
			byte[] digest = mac.doFinal( content );
			return digest;
		} catch ( GeneralSecurityException e ) {
			throw wrap( e );
		}
	}


	/**
	 * Recomputes the HMAC-SHA512 over content and compares it with MessageDigest.isEqual; a digest
	 * of the wrong length returns false.
	 */
	boolean verify( byte[] content, byte[] digest ) {
		try {
			Mac mac = keys.mac();
			Key macKey = keys.macKey();
			mac.init( macKey );
			byte[] expected = mac.doFinal( content );
			return MessageDigest.isEqual( expected, digest );

		} catch ( GeneralSecurityException e ) {
			throw wrap( e );
		}

	}


	private RuntimeException wrap( Throwable e ) {
		return new RuntimeException( e );
	}

	/**
	 * One SecureRandom is kept and reused for every IV.
	 */
	private final SecureRandom initializationVector;

	private final CryptoKeys keys;

	/**
	 * Matches the AES block size, which CBC requires for the IV.
	 */
	static final int IV_KEY_SIZE = 16;

}
