/*
 * Converts text to a TenantIdentifier. Null gives null, and an existing identifier is returned
 * unchanged. Otherwise OCID parsing is tried, and text it rejects becomes an opaque identifier.
 */
package oracle.dbtools.common.identifiers;

import oracle.dbtools.common.ocid.OCID;

public abstract class TenantIdentifiers {
	
	public static TenantIdentifier valueOf(CharSequence text) {
		if (text == null) {
			return null;
		}
		if (text instanceof TenantIdentifier) {
			return (TenantIdentifier) text;
		}
		try {
			return OCID.valueOf(text);
		} catch (IllegalArgumentException e) {
			return OpaqueTenantIdentifier.valueOf(text);
		}
	}

}
