/*
 * Carries a failed remote host lookup. It is built either from an HTTP response with a non-200
 * status or from a request that timed out. The message is chosen from the status code or from the
 * timeout's own message, and the host is kept for logging. isNotFound lets the loader tell a
 * missing host from a real failure. tenantMappingLoadError reduces the outcome to a coarse loader
 * error, and log writes at warning level for a 404 and at severe level otherwise.
 */
package oracle.dbtools.jdbc.pools.remote;

import java.net.SocketTimeoutException;

import oracle.dbtools.plugin.api.logging.Log;
import oracle.dbtools.url.mapping.tenant.TenantMapping;
import oracle.dbtools.web.client.WebRequest;
import oracle.dbtools.web.client.WebRequestException;
import oracle.dbtools.web.client.WebResponse;

/**
 * An exception indicating something went wrong while attempting to map a host name
 * to a pool
 */
public class RemoteURLMappingException extends WebRequestException implements TenantMapping.Loader.ExceptionTrait {
	private final String host;
	private static final long serialVersionUID = 1006916856971208051L;

	protected RemoteURLMappingException(String host, WebResponse response) {
		super(message(host, response), response);
		this.host = host;
	}

	protected RemoteURLMappingException(String host, WebRequest request, SocketTimeoutException exception) {
		super(message(exception), request);
		this.host = host;
	}

	/**
	 * Whether this is a "404 not found" error.
	 * @return whether this is a "404 not found" error
	 */
	public boolean isNotFound() {
		// False whenever no response is present, so a timeout instance is never treated as
		// not-found.
		return (response() != null && response().status() == 404);
	}

	@Override
	public TenantMapping.LoaderError tenantMappingLoadError() {
		// A missing response, as when only a request was attached, is reported as unreachable.
		if (this.response() == null) {
			return TenantMapping.LoaderError.UNREACHABLE;
		}
		// Example: 503 and 502 give UNREACHABLE, 403 gives UNEXPECTED, and 401 is the only code
		// mapped to UNAUTHORIZED.
		switch(this.response().status()) {
		case 401:
			return TenantMapping.LoaderError.UNAUTHORIZED;
		case 500:
		case 503:
			return TenantMapping.LoaderError.UNREACHABLE;
		case 502:
		case 504:
			// Proxy cannot contact or got knocked back from server
			return TenantMapping.LoaderError.UNREACHABLE;
		default:
			return TenantMapping.LoaderError.UNEXPECTED;
		}
	}

	void log(Log log) {
		// A 404 logs the host and the exception as warnings; every other outcome logs the response
		// text and the exception as severe.
		if (this.response() != null && this.response().status() == 404) {
			log.warning("An attempt was made to map a host name that was not found: "+this.host);
			log.warning(this);
		}
		else {
			String webResponse = this.response().toString();
			log.severe(webResponse);
			log.severe(this);
		}
	}

	private static final String message(String host, WebResponse response) {
		// Codes 400, 401, 404, 500, 502, 503 and 504 get specific text, and any other code gets
		// the generic unexpected-status message; only the 404 text includes the host name.
		switch(response.status()) {
		case 400:
			return "Status Code: "+ response.status() + " The remote configuration server rejected this mapping request, indicating it was malformed";
		case 401:
			return "Status Code: "+ response.status() + " The remote configuration server rejected this mapping request due to incorrect or expired credentials. Check the correct credentials are present in the configuration wallet";
		case 404:
			return "Status Code: "+ response.status() + " Could not find any remote configuration for the host named: " + host + ".Check if this host name has been provisioned";
		case 500:
			return "Status Code: "+ response.status() + " The remote configuration server failed to process this mapping request due an internal server error. Check status of the remote configuration server";
		case 502:
		case 504:
			return "Status Code: "+ response.status() + " A load balancer/proxy sitting in front of the remote configuration server was not able to communicate with the remote configuration server. Check the status of the load balancer and the remote configuration server";
		case 503:
			return "Status Code: "+ response.status() + " The remote configuration server was temporarily unavailable. Check status of the remote configuration server";
		default:
			return "Status Code: "+ response.status() + " The remote configuration server responded with an unexpected HTTP status code";
		}
	}

	private static final String message(SocketTimeoutException exception) {
		// Embeds the timeout's own message so the log shows what the socket reported.
		return "Failed to connect to and read from the remote configuration server to resolve a mapping request. Got a SocketTimeoutException: " + exception.getMessage() + ". Check status of the remote configuration server";
	}

}
