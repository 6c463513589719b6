package oracle.dbtools.auth.crypto;

public interface CryptoMessages {


	public CryptoMessage.Builder builder();


	/**
	 * Starts from a copy of the existing payload. build() then produces a new ciphertext for it.
	 */
	public CryptoMessage.Builder builder( CryptoMessage existing );


	/**
	 * Attempt to interpret the given <tt>ciphertext</tt>.
	 */
	public CryptoMessage decode( String ciphertext );

}
