/*
 * A not-found error for a request with no mapping; it passes AUDIT to the base along with a
 * request reason whose message is URL_MAPPING_NOT_FOUND formatted with the identifier text.
 */
package oracle.dbtools.url.mapping.tenant;

import oracle.dbtools.http.errors.NotFoundException;
import oracle.dbtools.http.errors.Reason;
import oracle.dbtools.url.mapping.URLMappingMessages;

public class TenantMappingNotFoundException extends NotFoundException {

	private static final long serialVersionUID = -8935705299884614749L;

	public TenantMappingNotFoundException(String id) {
		this(id, null);
	}

	public TenantMappingNotFoundException(String id, Throwable cause) {
		super(AUDIT, cause, reason(id));
	}

	private static Reason reason(String id) {
		return Reason.reason("request",
				URLMappingMessages.from(URLMappingMessages.URL_MAPPING_NOT_FOUND, id));
	}

}
