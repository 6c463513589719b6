package oracle.dbtools.rt.authorization;

import java.security.Principal;

/**
 * Policy to determine principal access rights.
 *
 * @param <T> identity type, e.g., {@linkplain TenantIdentifier}
 */
public interface AuthorizationPolicy<T> {

	Access authorize(Principal principal, T id);

	public enum Access {
		NONE,
		
		READ,
		
		READ_WRITE,
		
		/**
		 * Returned when the principal cannot be inspected by the policy.
		 */
		PRINCIPAL_UNKNOWN;
		
		public static boolean readAccess(Access self) {
			// READ_WRITE implies read access; NONE and PRINCIPAL_UNKNOWN grant neither.
			return READ == self || writeAccess(self);
		}
		
		public static boolean writeAccess(Access self) {
			return READ_WRITE == self;
		}
	}
}
