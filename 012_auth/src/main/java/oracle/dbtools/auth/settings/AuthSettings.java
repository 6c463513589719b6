/*
 * Declares the keys of the authentication settings and pairs each with a private @Named
 * ConfigurationSetting field that sets its default and flags. Other code uses the public constants
 * to look values up.
 */
package oracle.dbtools.auth.settings;

import java.util.concurrent.TimeUnit;

import javax.inject.Named;

import oracle.dbtools.plugin.api.conf.ConfigurationSetting;
import oracle.dbtools.plugin.api.conf.TimeDuration;
import oracle.dbtools.plugin.api.di.annotations.Provides;

/**
 * The authentication and authorisation operation specific properties.
 */
@Provides
public abstract class AuthSettings {
	
	/**
	 * Together with abstract, this private constructor means the class is never instantiated; it
	 * only holds constants.
	 */
	private AuthSettings() {
		super();
	}
	
	/**
	 * Key for the encryption password, declared below as global and secure with no default.
	 */
	public static final String ENCRYPTION_KEY = "security.crypto.enc.password";
	/**
	 * The duration for which the credentials that have been locked shall remain
	 * locked out.
	 */
	public static final String LOCK_TIME = "security.credentials.lock.time";
	/**
	 * Key for the MAC password, declared like the encryption key.
	 */
	public static final String MAC_KEY = "security.crypto.mac.password";
	/**
	 * The number of attempts in trying to access the authority with credentials which are not correct.
	 */
	public static final String MAX_ATTEMPTS = "security.credentials.attempts";
    
    /**
     * Key for the credentials file setting, declared global with no default.
     */
    public static final String SECURITY_FILE_CREDENTIALS = "security.credentials.file";
    /**
     * Keys for the JWT public key, which has no default, and the allowed skew, which defaults to
     * zero seconds.
     */
    public static final String SECURITY_JWT_PUBLICKEY = "security.jwt.publicKey";
    public static final String SECURITY_JWT_ALLOWED_SKEW = "security.jwt.allowed.skew";
    
	@Named(ENCRYPTION_KEY)
	@SuppressWarnings("unused")
	private static final ConfigurationSetting _ENCRYPTION_KEY = ConfigurationSetting.setting()
			.global(true)
			.secure(true)
			.build();
	/**
	 * Default of 10 minutes; built with modify() and global(true), like the attempts limit.
	 */
	@Named(LOCK_TIME)
	@SuppressWarnings("unused")
	private static final ConfigurationSetting _LOCK_TIME = ConfigurationSetting.setting(new TimeDuration(10, TimeUnit.MINUTES))
			.modify()
			.global(true)
			.build();
	@Named(MAC_KEY)
	@SuppressWarnings("unused")
	private static final ConfigurationSetting _MAC_KEY = ConfigurationSetting.setting()
			.global(true)
			.secure(true)
			.build();
	/**
	 * Default of -1, built with modify() and global(true).
	 */
	@Named(MAX_ATTEMPTS)
	@SuppressWarnings("unused")
	private static final ConfigurationSetting _MAX_ATTEMPTS = ConfigurationSetting.setting(-1)
			.modify()
			.global(true)
			.build();
	@Named(SECURITY_FILE_CREDENTIALS)
	@SuppressWarnings("unused")
	private static final ConfigurationSetting _SECURITY_FILE_CREDENTIALS = ConfigurationSetting.setting()
			.global(true)
			.build();
	@Named(SECURITY_JWT_PUBLICKEY)
	@SuppressWarnings("unused")
	private static final ConfigurationSetting _SECURITY_JWT_PUBLICKEY = ConfigurationSetting.setting().build();
	@Named(SECURITY_JWT_ALLOWED_SKEW)
	@SuppressWarnings("unused")
	private static final ConfigurationSetting _SECURITY_JWT_ALLOWED_SKEW = ConfigurationSetting.setting(new TimeDuration(0, TimeUnit.SECONDS));

}
