/*
 * Presents a wrapped configuration's values together with passwords kept in a CredentialStore,
 * limited to a fixed set of secret names. Plain reads go straight to the wrapped configuration.
 * getPassword rejects names outside the set, reads the store, and, when the secret is missing and
 * the store is refreshable, refreshes once and reads again. propertyNames merges the wrapped names
 * with those secret names the store currently holds. Instances are made only through the static
 * from factories.
 */
package oracle.dbtools.conf;

import java.io.IOException;
import java.util.Set;
import java.util.TreeSet;

import oracle.dbtools.common.di.FallbackLog;
import oracle.dbtools.common.util.Iterables;
import oracle.dbtools.common.util.RefreshableResource;
import oracle.dbtools.common.wallet.CredentialStore;
import oracle.dbtools.common.wallet.WalletException;
import oracle.dbtools.plugin.api.conf.Configuration;

public class CredentialConfiguration implements Configuration {

    private final Configuration conf;
    private final Set<String> secretNames;
    private final CredentialStore secrets;

    private CredentialConfiguration(CredentialStore secrets, Configuration conf,
                                    Iterable<String> secretNames) {
        this.secrets = secrets;
        this.conf = conf;
        // Copies the names into a sorted set, dropping duplicates and keeping no reference to the
        // caller's iterable.
        this.secretNames = new TreeSet<>();
        Iterables.add(this.secretNames, secretNames);
    }

    @Override
    public boolean equals(Object obj) {
        // Equality and hashing go through the ConfigurationBase helpers, which work from the
        // Configuration contents.
        return ConfigurationBase.equals(this, obj);
    }

    @Override
    public String get(String name) {
        return conf.get(name);
    }

    @Override
    public String getPassword(String name) throws IllegalArgumentException {
        // A name not declared secret fails at once with the name as message, instead of falling
        // back to the wrapped configuration.
        if (!isSecret(name))
            throw new IllegalArgumentException(name);
        final String existing = secret(name);
        if (existing == null) {
            // The refresh is tried only when the secret is missing. An IOException is logged at
            // finest level and the second lookup still runs, so the result can still be null.
            if (secrets instanceof RefreshableResource) {
                try {
                    ((RefreshableResource) secrets).refresh();
                } catch (IOException e) {
                    FallbackLog.log().finest(e);
                }
                String refreshed = secret(name);
                return refreshed;
            }
        }
        return existing;
    }

    @Override
    public int hashCode() {
        return ConfigurationBase.hashCode(this);
    }

    public boolean isSecret(String name) {
        return secretNames.contains(name);
    }

    @Override
    public Iterable<String> propertyNames() {
        // A fresh sorted set is built on each call, and a secret name appears only while the store
        // holds it.
        Set<String> propertyNames = new TreeSet<>();
        Iterables.add(propertyNames, conf.propertyNames());
        for (String secretName : secretNames)
            if (secrets.contains(secretName))
                propertyNames.add(secretName);
        return propertyNames;
    }

    private String secret(String name) {
        try {
            // Checking contains first makes an absent secret return null, while a WalletException
            // becomes an unchecked IllegalStateException.
            if (!secrets.contains(name))
                return null;
            char[] secret = secrets.getSecret(name);
            return new String(secret);
        }
        catch (WalletException e) {
            throw new IllegalStateException(e);
        }
    }

    public static CredentialConfiguration from(Configuration conf,
                                               CredentialStore secrets, Iterable<String> secretNames) {
        return new CredentialConfiguration(secrets, conf, secretNames);
    }

    public static CredentialConfiguration from(Configuration conf,
                                               CredentialStore secrets, String... secretNames) {
        // The varargs form wraps the array as an iterable and defers to the other factory.
        return from(conf, secrets, Iterables.iterable(secretNames));
    }

}
