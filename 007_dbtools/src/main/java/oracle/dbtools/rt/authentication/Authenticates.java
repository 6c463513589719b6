package oracle.dbtools.rt.authentication;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Application of this annotation allows an instance of this class to be
 * registered as an authentication hanlder.
 */
@Retention(RetentionPolicy.RUNTIME)
public @interface Authenticates {

	/**
	 * Realm the annotated RealmAuthenticator serves; classes without this annotation are not
	 * registered.
	 */
	public abstract AuthenticationRealm value();
}
