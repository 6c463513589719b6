/*
 * Creates message builders and decodes encoded messages, using one CryptoProvider and the string
 * serializer. decode reverses CryptoMessageBuilder.build: it splits on DELIMITER, Base64-decodes
 * both parts, checks the HMAC, then decrypts and deserializes. Encryption is turned on in both
 * constructors.
 */
package oracle.dbtools.auth.crypto;

import java.io.ByteArrayInputStream;

import javax.inject.Inject;

import oracle.dbtools.common.util.Base64;
import oracle.dbtools.common.util.MultiAssociativeArray;
import oracle.dbtools.common.util.MultiAssociativeArrays;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.logging.Log;

@Provides
public class CryptoMessagesProvider implements CryptoMessages {

	@Inject
	CryptoMessagesProvider( Log log, CryptoProvider crypto ) {
		super();
		this.log = log;
		this.crypto = crypto;
		this.encrypt = true;
	}


	/**
	 * Builds its own CryptoProvider, which throws IllegalArgumentException if either key is null.
	 */
	public CryptoMessagesProvider (Log log, CryptoKeys keys) {
		this( log, new CryptoProvider( keys ) );
	}


	@Override
	public CryptoMessage.Builder builder() {
		return new CryptoMessageBuilder( serializer, encrypt, crypto );
	}


	/**
	 * Copies the existing pairs into a new builder, so building again yields new ciphertext with a
	 * fresh IV.
	 */
	@Override
	public CryptoMessage.Builder builder( CryptoMessage existing ) {
		CryptoMessage.Builder builder = builder();
		builder.add( existing.payload() );
		return builder;
	}


	@Override
	public CryptoMessage decode( String ciphertext ) {
		// "~" has no special meaning in a regular expression, so split treats it literally; a text
		// with no delimiter, or more than one, gives other than two parts and is rejected.
		String[] sections = ciphertext.split( CryptoMessageBuilder.DELIMITER );
		if ( sections.length == 2 ) {

			byte[] payload = Base64.safeBase64ToByteArray( sections[0] );
			byte[] hmac = Base64.safeBase64ToByteArray( sections[1] );
			// The MAC is checked before decryption, so altered bytes never reach the cipher or the
			// serializer; a mismatch leads to a null return.
			if ( crypto.verify( payload, hmac ) ) {
				try {
					byte[] plaintext = encrypt ? crypto.decrypt( payload ) : payload;
					MultiAssociativeArray<String, String> values = serializer
							.read( new ByteArrayInputStream( plaintext ) );
					return new CryptoMessageImpl( ciphertext, values );
				} catch ( Throwable t ) {
					throw new CryptoMessageException( t );
				}
			} else {
				log.fine( "failed to verify the ciphertext's hmac" );
			}
		} else {
			log.fine( "ciphertext missing ~ delimiter, could not decode" );
		}

		// Null means the text was malformed or failed verification.
		return null;
	}

	private final CryptoProvider crypto;

	private final boolean encrypt;

	private final Log log;

	private final MultiAssociativeArrays.Serializer<String, String> serializer = MultiAssociativeArrays
			.stringSerializer();

}
