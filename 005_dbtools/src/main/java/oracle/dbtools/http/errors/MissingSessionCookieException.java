package oracle.dbtools.http.errors;

/**
 * Use when the session cookie is missing on the request
 */
public class MissingSessionCookieException extends BadRequestException
{
	public MissingSessionCookieException()
	{
		// Uses the 400 problem with the shared error message and TRACE logging.
		super();
	}
}
