/*
 * Reads and checks the JSON body of a session extension request. The constructor parses the body
 * once and requires its csrf_token to equal the token passed in by the caller. It then settles the
 * session duration in seconds, capped at the first-party token default. Afterwards both values are
 * only read through the getters. Any failure becomes a BadRequestException, except a token
 * mismatch, which is an UnauthorizedException.
 */
package oracle.dbtools.http.cookies.refresh;

import java.io.Reader;
import java.util.concurrent.TimeUnit;

import javax.servlet.http.HttpServletRequest;

import oracle.dbtools.auth.sessions.SecurityTokens;
import oracle.dbtools.common.TranslatableMessage;
import oracle.dbtools.common.util.PrimitiveTypes;
import oracle.dbtools.http.HttpHeader;
import oracle.dbtools.http.HttpMessages;
import oracle.dbtools.http.errors.BadRequestException;
import oracle.dbtools.http.errors.Reason;
import oracle.dbtools.http.errors.UnauthorizedException;
import oracle.dbtools.plugin.api.conf.TimeDuration;
import oracle.dbtools.plugin.api.json.objects.JSONObject;
import oracle.dbtools.plugin.api.json.objects.JSONObjects;
import oracle.dbtools.plugin.api.logging.Log;

public class SessionCookieRequest extends SessionCookie {
	
	private final String csrfToken;
	
	private final TimeDuration duration;
	
	private static final String CRSF_TOKEN_MISSMATCH_MESSAGE = "The crsf_token in the request does not match the session crsf_token";
	
	private static final String CRSF_TOKEN_MISSING_MESSAGE = "The crsf_token is missing from the request";
	
	@SuppressWarnings("resource")
	public SessionCookieRequest(Log log, HttpServletRequest request, JSONObjects jsonObjects, SecurityTokens securityTokens, String csrfToken) throws BadRequestException, UnauthorizedException {
		try (Reader reader = request.getReader()) {
			// A body whose top level is not a JSON object fails this cast and, like any other read
			// error, ends in the last catch as a bad request.
			final JSONObject jsonObject = (JSONObject) jsonObjects.read(reader);
			
			this.csrfToken = (String)jsonObject.get(CSRF_TOKEN);
			
			if (null == this.csrfToken) {
				log.info(CRSF_TOKEN_MISSING_MESSAGE);
				throw new BadRequestException(Reason.reason(HttpHeader.CONTENT_TYPE.text(), new TranslatableMessage(HttpMessages.class, "CSRFError", null, new Object[0])));
			}
			if (!this.csrfToken.equals(csrfToken)) {
				log.warning(CRSF_TOKEN_MISSMATCH_MESSAGE);
				throw new UnauthorizedException(null, null);
			}
			
			// The default is taken as seconds, since it is wrapped with TimeUnit.SECONDS; it is
			// both the value used when duration is absent and the upper limit for a requested one.
			final long defaultDuration = securityTokens.tokens(null).firstPartyToken().duration();
			final TimeDuration defaultTimeDuration = new TimeDuration(defaultDuration, TimeUnit.SECONDS);
			final Object durationValue = jsonObject.get(DURATION);
			if (durationValue != null) {
				if (!(durationValue instanceof Number)) {
					throw new BadRequestException(Reason.reason(HttpHeader.CONTENT_TYPE.text(), new TranslatableMessage(HttpMessages.class, "InvalidContent", null, new Object[0])));
				}
				final long durationValueLong = Long.class.cast(PrimitiveTypes.valueOf(durationValue, Long.TYPE));
				TimeDuration specifiedDuration = new TimeDuration(durationValueLong, TimeUnit.SECONDS);
				if (specifiedDuration.duration() <= 0) {
					throw new BadRequestException(Reason.reason(HttpHeader.CONTENT_TYPE.text(), new TranslatableMessage(HttpMessages.class, "InvalidContent", null, new Object[0])));
				}
				// Example: with a default of 3600 seconds, a requested 86400 becomes 3600 and a
				// requested 600 stays 600; zero or a negative number was already rejected above.
				if (defaultTimeDuration.compareTo(specifiedDuration) < 0) {
					// If the duration specified in the request is too high adjust it to the default
					this.duration = defaultTimeDuration;
				} else {
					this.duration = specifiedDuration;
				}
			} else {
				this.duration = defaultTimeDuration;
			}
		} catch (UnauthorizedException | BadRequestException e) {
			throw e;
		} catch (Throwable t) {
			throw new BadRequestException(Reason.reason(HttpHeader.CONTENT_TYPE.text(), new TranslatableMessage(HttpMessages.class, "InvalidContent", null, new Object[0])));
		}
	}
	
	public String getCSRFToken() {
		return csrfToken;
	}
	
	public TimeDuration getDuration() {
		return duration;
	}

}
