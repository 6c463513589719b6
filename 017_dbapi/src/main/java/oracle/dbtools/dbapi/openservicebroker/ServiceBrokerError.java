package oracle.dbtools.dbapi.openservicebroker;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Iterator;

import oracle.dbtools.common.errors.Reason;
import oracle.dbtools.common.locale.LocalePreference;
import oracle.dbtools.common.util.NullOrEmpty;
import oracle.dbtools.http.errors.HasReasons;

/**
 * Represents a Service Broker error.
 */
public class ServiceBrokerError
{
  /**
   * The name of the error. This will be displayed in a JSON key in the response.
   */
  @JsonProperty("error")
  protected String error;

  /**
   * The information (gathered from a Throwable) to describe the error. This will
   * be displayed in a JSON key in the response.
   */
  @JsonProperty("description")
  protected String description;

  /**
   * Creates a new Service Broker error response that can be sent back from a
   * REST API call.
   * 
   * @param localePreference
   *          the user's locale preference
   * @param cause
   *          The {@link Throwable} that caused the error.
   * @return a new Service Broker error/JSON response.
   */
  public static Object from(LocalePreference localePreference, Throwable cause)
  {
    // The returned object is always a ServiceBrokerError; its fields serialize as the "error" and
    // "description" JSON keys.
    ServiceBrokerError serviceBrokerError = new ServiceBrokerError();
    serviceBrokerError.error = cause.getClass().getSimpleName();
    if (cause instanceof HasReasons)
    {
      StringBuilder description = new StringBuilder();
      // Each reason becomes one sentence. The text is trimmed, ends in '.', '!' or '?', and is
      // followed by one space, so "Bad name" and "Too long!" give "Bad name. Too long!".
      for (Iterator<? extends Reason> reasons = ((HasReasons) cause).reasons().iterator(); reasons.hasNext();)
      {
        Reason reason = reasons.next();
        String error = reason.target();
        // Reasons with a null or empty target are left out of the description entirely.
        if (!NullOrEmpty.nullOrEmpty(error))
        {
          description.append(reason.toString(localePreference).trim());
          // This reads the last character right after appending the reason. It throws if the
          // trimmed reason text is empty and nothing was appended before it.
          char lastChar = description.charAt(description.length() - 1);
          if (lastChar != '.' && lastChar != '!' && lastChar != '?')
          {
            description.append(".");
          }
          description.append(" ");
        }
      }
      // The trim drops the space after the last sentence. If no reason had a target, the
      // description is the empty string rather than null.
      serviceBrokerError.description = description.toString().trim();
    }
    else
    {
      // This may be null when the cause carries no message.
      serviceBrokerError.description = cause.getLocalizedMessage();
    }
    return serviceBrokerError;
  }
}
