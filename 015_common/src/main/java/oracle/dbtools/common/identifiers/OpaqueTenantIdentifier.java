package oracle.dbtools.common.identifiers;

import oracle.dbtools.common.util.CharSequenceMixin;

/**
 * Represents a tenant-id that does not conform to OCID syntax.
 */
class OpaqueTenantIdentifier extends CharSequenceMixin implements TenantIdentifier {
	
	/**
	 * Generated serial version UID
	 */
	private static final long serialVersionUID = 5301315179721628061L;

	/**
	 * Only reachable through valueOf, so callers go through TenantIdentifiers, which tries OCID
	 * syntax first.
	 */
	private OpaqueTenantIdentifier(CharSequence text) {
		super(text);
	}
	
	/**
	 * Wraps the text as given; no syntax check is made here.
	 */
	static OpaqueTenantIdentifier valueOf(CharSequence text) {
		return new OpaqueTenantIdentifier(text);
	}

}
