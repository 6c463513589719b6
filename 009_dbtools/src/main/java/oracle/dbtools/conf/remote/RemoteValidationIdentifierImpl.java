/*
 * Holds validation parameters and an ECID. Equality and hash use only the parameter map, so two
 * requests with equal parameters but different ECIDs compare equal, and matches is simply equals.
 * The map is kept by reference, so changing it later changes equality and hash.
 */
package oracle.dbtools.conf.remote;

import java.util.Map;
import java.util.Objects;

import oracle.dbtools.common.ecid.ECID;

public class RemoteValidationIdentifierImpl implements RemoteValidationIdentifier{
	
	private final Map<String, String> parameters;
	private final ECID ecid;
	
	public RemoteValidationIdentifierImpl(final Map<String, String> parameters, final ECID ecid) {
		this.parameters = parameters;
		this.ecid=ecid;
	}
	
	public boolean matches(RemoteValidationIdentifierImpl tenant) {
		if(this.equals(tenant)) return true;
		return false;
	}
	
	public Map<String, String> getKey(){
		return parameters;
	}

	@Override
	public int hashCode() {
		return Objects.hash(parameters);
	}

	@Override
	public boolean equals(final Object obj) {
		if (this == obj) {return true;}
		if (!(obj instanceof RemoteValidationIdentifierImpl)) {return false;}
		final RemoteValidationIdentifierImpl other = (RemoteValidationIdentifierImpl) obj;
		return Objects.equals(parameters, other.parameters);
	}
	
	public ECID getECID() {
		return ecid;
	}
}
