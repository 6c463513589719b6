/*
 * Cache loader that, on a miss, builds a validate request from the identifier's key, tags it with
 * a fresh random ECID and calls the remote validation service. A 200 reply is parsed into a
 * RemoteValidation and wrapped in a RemoteValidationConstraint, which is returned, and so cached,
 * whether valid or not; a rejection is also logged at info. Any other status throws
 * RemoteValidationException. Log messages put the client request's ECID in single angle brackets
 * and the outgoing call's ECID in double ones.
 */
package oracle.dbtools.http.remote.validate;

import com.google.common.cache.CacheLoader;

import java.io.InputStream;

import oracle.dbtools.common.ecid.ECID;
import oracle.dbtools.common.util.Identifiers;
import oracle.dbtools.conf.remote.RemoteConfiguration;
import oracle.dbtools.conf.remote.RemoteValidationIdentifier;
import oracle.dbtools.plugin.api.logging.Log;
import oracle.dbtools.web.client.WebRequest;
import oracle.dbtools.web.client.WebResponse;

public class RemoteValidationCacheLoader  extends CacheLoader<RemoteValidationIdentifier,RemoteValidationConstraint> {

	public static final String ERROR_MSG = "ORDS made a request to the Remote Validation(Broker) service and a non HTTP 200 response was returned to ORDS. The client request will not proceed as the client request has not been validated.";
	public static final String FAILURE_MSG = "ORDS made a request to the Remote Validation(Broker) service and the Remote Validation services deemed the client request not valid.  The client request will not proceed as the Remote Validation service rejected it."; 

	
	final RemoteConfiguration remoteConfiguration;
	
	final Log log; 
	
	RemoteValidationCacheLoader(RemoteConfiguration remoteConfiguration, Log log) {
		this.remoteConfiguration = remoteConfiguration;
		this.log = log;
	}
	
	@Override
	public RemoteValidationConstraint load(RemoteValidationIdentifier key) throws Exception {	
		final WebRequest validateRequest = remoteConfiguration.validate(key.getKey());
		// Each outgoing call gets its own ECID, separate from the client request's ECID.
		String ecid = Identifiers.randomIdentifier(); 
		WebRequest withECID = validateRequest.modify().ecid(ecid).build();
		WebResponse response = withECID.call();
		if (response.status() == 200) {
			// try-with-resources closes the body stream even if parsing throws.
			try (InputStream content = response.body()) {
				RemoteValidationReader reader = new RemoteValidationReader();
				RemoteValidation remoteValidate = reader.readResult(content);
				if (!remoteValidate.valid) {
					log.info(createMessage(key.getECID(), withECID, null, FAILURE_MSG));
				}
				RemoteValidationConstraint remoteValidationConstraint = new RemoteValidationConstraint(remoteValidate);
				return remoteValidationConstraint;
				
			}
		} else {
			// Any status other than 200, including other 2xx codes such as 204, counts as a
			// failure.
			throw new RemoteValidationException(createMessage(key.getECID(), withECID, response, ERROR_MSG));						
		}
	}
	
	/**
	 * Example: with both ECIDs, a request and a response, the message reads
	 * <client-ecid><<call-ecid>>text [method uri][response]; each null part is left out.
	 */
	private String createMessage(ECID requestECID, WebRequest webRequest, WebResponse webResponse, String textMsg) {
		StringBuilder msg = new StringBuilder();		
		if (requestECID != null) {
			msg.append(createRequestECIDMsg(requestECID));			
		}
		if (webRequest != null) {
			msg.append(createBrokerECIDMsg(webRequest.ecid()));
		}
		msg.append(textMsg);
		if (webRequest != null) {
			msg.append(" [");
			msg.append(webRequest.method());
			if (webRequest.requestUri() != null) {
				msg.append(" ");
				msg.append(webRequest.requestUri().toString());
			}
			msg.append("]");
		}
		if (webResponse != null) {
			msg.append("[");
			msg.append(removeNewLines(webResponse.toString()));
			msg.append("]");
		}
		return msg.toString();
	}
	
	private Object removeNewLines(String string) {
		if (string != null) {
			// \R matches any line-break sequence, so a multi-line response description stays on
			// one log line.
			return string.replaceAll("\\R", " ");
		}
		return string;
	}

	private String createRequestECIDMsg(ECID ecid) {
		return "<" + ecid + ">";
	}
	
	private String createBrokerECIDMsg(String ecid) {
		return "<<" + ecid + ">>";
	}
}
