/*
 * Identifies a request by the parameters sent to the validate link and carries that request's
 * ECID.
 */
package oracle.dbtools.conf.remote;

import java.util.Map;

import oracle.dbtools.common.ecid.ECID;

public interface RemoteValidationIdentifier {

	@Override
	boolean equals(final Object obj);

	@Override
	int hashCode();

	Map<String, String> getKey();
	
	public ECID getECID();

	
}
