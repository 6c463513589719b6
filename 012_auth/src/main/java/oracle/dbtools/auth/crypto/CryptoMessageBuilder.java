/*
 * Collects name/value pairs and turns them into a CryptoMessage. build serializes the pairs,
 * encrypts the bytes when asked to, and computes an HMAC over the resulting bytes. It then joins
 * the payload and the HMAC as Base64 text around DELIMITER and keeps the plain pairs alongside.
 */
package oracle.dbtools.auth.crypto;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import oracle.dbtools.common.util.Base64;
import oracle.dbtools.common.util.MultiAssociativeArray;
import oracle.dbtools.common.util.MultiAssociativeArrays;

class CryptoMessageBuilder implements CryptoMessage.Builder {

	private final boolean encrypt;

	private final transient CryptoProvider crypto;

	private final transient MultiAssociativeArrays.Serializer<String, String> serializer;


	CryptoMessageBuilder( MultiAssociativeArrays.Serializer<String, String> serializer, boolean encrypt, CryptoProvider crypto ) {
		super();
		this.encrypt = encrypt;
		this.serializer = serializer;
		this.crypto = crypto;
	}


	@Override
	public CryptoMessage.Builder add( MultiAssociativeArray<String, String> values ) {
		this.values.add( values );
		return this;
	}


	@Override
	public CryptoMessage.Builder add( String name, String value ) {
		values.add( name, value );
		return this;
	}


	@Override
	public CryptoMessage build() {
		MultiAssociativeArray<String, String> values = this.values.build();
		byte[] payload = encrypt( values );
		// The MAC covers the encrypted bytes, so decode can check it before decrypting anything.
		byte[] mac = crypto.mac( payload );

		StringBuilder b = new StringBuilder();
		b.append( Base64.byteArrayToSafeBase64( payload ) );
		b.append( DELIMITER );
		b.append( Base64.byteArrayToSafeBase64( mac ) );
		String ciphertext = b.toString();
		return new CryptoMessageImpl( ciphertext, values );
	}


	/**
	 * Serializer IO errors are rethrown as CryptoMessageException.
	 */
	private byte[] encode( MultiAssociativeArray<String, String> values ) {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try {
			serializer.write( bytes, values );
		} catch ( IOException e ) {
			throw new CryptoMessageException( e );
		}

		return bytes.toByteArray();
	}


	/**
	 * With encrypt false, the serialized bytes go out unchanged but are still covered by the MAC.
	 */
	private byte[] encrypt( MultiAssociativeArray<String, String> values ) {
		byte[] plaintext = encode( values );
		if ( encrypt ) {
			byte[] ciphertext = crypto.encrypt( plaintext );
			return ciphertext;
		}
		return plaintext;
	}

	/**
	 * Field initializers run before the constructor body, so this is ready although it is declared
	 * last.
	 */
	private final MultiAssociativeArrays.Builder<String, String> values = MultiAssociativeArrays.builder();

	/**
	 * CryptoMessagesProvider.decode splits on this and expects exactly two parts.
	 */
	final static String DELIMITER = "~";

}
