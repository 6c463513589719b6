/*
 * Holds the JSON error body that Jackson writes from two fields. "error" is the simple class name
 * of the thrown exception. "description" is the trimmed localized message of its direct cause, or
 * of the exception itself when there is no cause.
 */
package oracle.avdesigner;

import com.fasterxml.jackson.annotation.JsonProperty;

import oracle.dbtools.common.locale.LocalePreference;

public class AutoAVError {
    
    @JsonProperty("error")
    protected String error;
    
    @JsonProperty("description")
    protected String description;

    public static Object from(LocalePreference localePreference, Throwable cause) {
        AutoAVError autoAVError = new AutoAVError();

        autoAVError.error = cause.getClass().getSimpleName();

        StringBuilder description = new StringBuilder();
        
        // For AutoAV's BadRequestException wrapper, this picks the message of the wrapped failure.
        // A null message appends the text "null".
        Throwable parentCause = cause.getCause();

        if(parentCause != null)
            description.append(parentCause.getLocalizedMessage());
        else
            description.append(cause.getLocalizedMessage());

        autoAVError.description = description.toString().trim();
        
        return autoAVError;
    }

}
