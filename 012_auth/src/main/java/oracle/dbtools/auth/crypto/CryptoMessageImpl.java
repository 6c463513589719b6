/*
 * Pairs a message's encoded text with its decoded name/value pairs and never changes either.
 * Equality and the hash come from the pairs alone.
 */
package oracle.dbtools.auth.crypto;

import oracle.dbtools.common.util.MultiAssociativeArray;

final class CryptoMessageImpl implements CryptoMessage {

	@Override
	public int hashCode() {
		return values.hashCode();
	}


	/**
	 * We don't care what the ciphertext was, so equality can be established by
	 * comparing the values
	 */
	@Override
	public boolean equals( Object obj ) {
		// Any CryptoMessage implementation counts, so two encodings of the same pairs, which
		// differ through their random IVs, are equal.
		if ( obj instanceof CryptoMessage ) {
			return values.equals( ( (CryptoMessage) obj ).payload() );
		}
		return false;
	}


	CryptoMessageImpl( String ciphertext, MultiAssociativeArray<String, String> values ) {
		this.ciphertext = ciphertext;
		this.values = values;
	}


	/**
	 * Returns the encoded form produced by build or passed to decode, which can be decoded again.
	 */
	@Override
	public String toString() {
		return ciphertext;
	}


	@Override
	public MultiAssociativeArray<String, String> payload() {
		return values;
	}

	private final String ciphertext;

	private final MultiAssociativeArray<String, String> values;

}
