/*
 * Contract that the servlet delegates to: provisioning a service instance, naming the static
 * catalog template and supplying catalog ids for a pool.
 */
package oracle.dbtools.dbapi.openservicebroker;

import java.util.Map;

import javax.servlet.http.HttpServletResponse;

import oracle.dbtools.http.errors.ServletResponseException;

public interface OpenServiceBrokerHandler {
	public void provision(ProvisioningRequest provisioningRequest, HttpServletResponse resp) throws ServletResponseException;

	public String staticCatalogPath();

	public Map<String, String> tokens(String encodedPoolIdentifier);
}
