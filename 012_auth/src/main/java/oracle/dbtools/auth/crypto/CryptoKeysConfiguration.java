/*
 * Supplies the application's CryptoKeys from two optional configuration values, each decoded as
 * Base64 key material. A value that is not set keeps the matching random key from
 * FallbackCryptoKeys. The superclass fields stay null, and the accessors, equals, hashCode,
 * modify, toString, cipher and mac all forward to the built delegate.
 */
package oracle.dbtools.auth.crypto;

import java.security.Key;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.NoSuchPaddingException;
import javax.inject.Inject;
import javax.inject.Named;

import oracle.dbtools.plugin.api.di.annotations.Optional;
import oracle.dbtools.plugin.api.di.annotations.Provides;

@Provides( CryptoKeys.class )
public class CryptoKeysConfiguration extends CryptoKeys {

    private final CryptoKeys delegate;

    @Inject
    CryptoKeysConfiguration( @Optional @Named( "security.crypto.enc.password" ) String encryptionKey, @Optional @Named( "security.crypto.mac.password" ) String macKey,
            FallbackCryptoKeys fallback ) {
        // The inherited fields stay null; nothing here reads them, because every accessor is
        // overridden.
        super( null, null );
        // Starting from the fallback keys means a missing setting falls back to that shared random
        // key rather than to null, which CryptoProvider would reject.
        CryptoKeys.Builder b = fallback.cryptoKeys().modify();
        if ( encryptionKey != null )
            b.encryptionKey( encryptionKey );
        if ( macKey != null )
            b.macKey( macKey );
        delegate = b.build();
    }


    public Key encryptionKey() {
        return delegate.encryptionKey();
    }


    public boolean equals( Object obj ) {
        return delegate.equals( obj );
    }


    public int hashCode() {
        return delegate.hashCode();
    }


    public Key macKey() {
        return delegate.macKey();
    }


    public Builder modify() {
        return delegate.modify();
    }


    public String toString() {
        return delegate.toString();
    }


    @Override
    Cipher cipher() throws NoSuchAlgorithmException, NoSuchPaddingException {
        return delegate.cipher();
    }


    @Override
    Mac mac() throws NoSuchAlgorithmException {
        return delegate.mac();
    }

}
