/*
 * Values come from up to three sources, tried in turn until one gives a non-null result. The
 * database credentials are fetched from the wallet again on each call. Wallet secrets are copied
 * into strings and the char arrays are then zeroed, and getPassword also decodes secrets marked
 * with a leading '@'. Property names are fixed at construction, and from returns the configuration
 * unwrapped when there is no wallet.
 */
package oracle.dbtools.conf;

import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

import oracle.dbtools.common.ucp.DatabaseSpecifier;
import oracle.dbtools.common.util.Iterables;
import oracle.dbtools.common.util.Passwords;
import oracle.dbtools.common.wallet.ServiceCredentials;
import oracle.dbtools.common.wallet.Wallet;
import oracle.dbtools.common.wallet.WalletException;
import oracle.dbtools.plugin.api.conf.Configuration;
import oracle.dbtools.plugin.api.logging.Log;

/**
 * Lens onto wallet credentials.
 * 
 * Values are looked up in the credentials of the database specified by the
 * configuration, then in the wallet's secrets, and finally in the delegate
 * configuration.
 * 
 *
 */
public final class WalletAdaptor extends ConfigurationBase {

    private final DatabaseSpecifier databaseSpecifier;
    private final Configuration delegate;
    private final Log log;
    private final Set<String> propertyNames;
    private final Wallet wallet;

    private WalletAdaptor(Log log, Wallet wallet, DatabaseSpecifier databaseSpecifier,
                          Configuration delegate) {
        this.log = log;
        this.wallet = wallet;
        this.databaseSpecifier = databaseSpecifier;
        // Names are computed once: wallet secrets first, then the delegate's names, then the
        // credential property names. The LinkedHashSet drops duplicates and keeps first-seen
        // order, and later changes to the wallet or delegate are not reflected.
        Set<String> propertyNames = new LinkedHashSet<>(wallet.secrets());
        Iterables.add(propertyNames, delegate.propertyNames());
        Iterables.add(propertyNames, ServiceCredentials.PROPERTY_NAMES);
        this.propertyNames = Collections.unmodifiableSet(propertyNames);
        this.delegate = delegate;
    }

    public Configuration delegate() {
        return delegate;
    }

    @Override
    public String get(String name) {
        String value = null;
        // A null specifier or null credentials skip straight to the wallet secrets.
        if (databaseSpecifier != null) {
            ServiceCredentials creds = databaseSpecifier.getCredentials(wallet);
            if (creds != null)
                value = creds.get(name);
        }
        if (value == null && wallet.contains(name)) {
            // Starts as an empty array so the finally block can zero it even when getSecret
            // throws.
            char[] secret = new char[0];
            try {
                secret = wallet.getSecret(name);
                value = new String(secret);
            }
            catch (WalletException e) {
                // A failed wallet read is logged at fine level and the lookup falls through to the
                // delegate.
                log.fine(e);
            }
            finally {
                // Zeroing clears the secret's chars from the array; the String already made from
                // them is a separate copy.
                Arrays.fill(secret, (char) 0);
            }
        }
        if (value == null)
            value = delegate.get(name);
        return value;
    }

    @Override
    public String getPassword(String name) {
        String value = null;
        if (databaseSpecifier != null) {
            ServiceCredentials creds = databaseSpecifier.getCredentials(wallet);
            if (creds != null) {
                value = creds.getPassword(name);
            }
        }
        if (value == null && wallet.contains(name)) {
            char[] secret = new char[0];
            try {
                secret = wallet.getSecret(name);

                // A leading '@' marks an encoded password, which is decoded
                // without the '@'; otherwise the secret is used as is
                if (secret.length > 0 && '@' == secret[0]) {
                    value = Passwords.comingIn(new String(secret, 1, secret.length - 1));
                }
                else {
                    value = new String(secret);
                }
            }
            catch (WalletException e) {
                log.fine(e);
            }
            finally {
                Arrays.fill(secret, (char) 0);
            }
        }
        if (value == null) {
            // The delegate is asked last, only when neither credentials nor wallet gave a value.
            value = delegate.getPassword(name);
        }
        return value;
    }

    @Override
    public Set<String> propertyNames() {
        return propertyNames;
    }

    public static Configuration from(Log log, Configuration conf, Wallet wallet) {
        // With no wallet there is nothing to layer, so the given configuration is returned as is.
        if (wallet == null) {
            return conf;
        }
        else {
            DatabaseSpecifier specifier = DatabaseSpecifier.from(conf);
            return new WalletAdaptor(log, wallet, specifier, conf);
        }
    }

}
