package oracle.dbtools.cmdline;

import static oracle.dbtools.common.util.NullOrEmpty.nullOrEmpty;

import oracle.dbtools.common.util.Console;

/**
 * A generic prompt for reading user input from a Console.
 * 
 * A prompt allows for setting the default value and for answers to be restricted to a set of legal
 * values. If a default is supplied, any blank line will result in the default being provided.
 *
 */
class PromptLegacy {

    private final String defaultValue;
    private final String messageKey;
    private final String[] legalValues;

    private PromptLegacy(String messageKey, String defaultValue, String[] legalValues) {
        this.defaultValue = defaultValue;
        this.messageKey = messageKey;
        this.legalValues = legalValues;
    }

    String prompt(Console console, String... messageArguments) {
        StringBuilder text = new StringBuilder();
        String prompt = CommandMessages.format(messageKey, (Object[])messageArguments);
        boolean hasDefault = defaultValue != null;
        text.append(prompt);
        if (hasDefault) {
            text.append(" [");
            text.append(defaultValue);
            text.append("]");
        }
        // The default is shown in brackets before the colon, for example "Name [abc]:".
        text.append(":");
        String value = null;
        // A blank line takes the default when there is one; otherwise the user is asked again
        // until a non-blank, legal answer is given.
        while (nullOrEmpty(value)) {
            value = console.readLine(text.toString());
            if (value == null && !hasDefault) {
                // end of input: no answer can be read
                return null;
            }
            if (nullOrEmpty(value) && hasDefault) {
                value = defaultValue;
            } else {
                // Answers are checked only when legal values were supplied; the match is exact and
                // case-sensitive, and the default is never checked.
                if (!nullOrEmpty(legalValues) && !isLegalValue(value)) {
                        println(console, CommandMessages.format("ERR_INVALID_VALUE"));
                    // set to null to continue
                    value = null;
                }
            }
        }
    
        return value;
    }
    
    /**
     * Checks to see if value exists in supplied array of values.
     * @param value
     * @return true if the value is one of the legal values
     */
    private boolean isLegalValue(String value) {
        boolean valid = false;
        for (String s: this.legalValues) {
            if (value.equals(s)) {
                valid = true;
                break;
            }
        }
        return valid;
    }
   
    /**
     * Does nothing when the console is null.
     */
    private void println(Console c, String text) {
        if (c != null) {
            c.format(text);
            c.format("%n");
        }
    }
    
    
    static PromptLegacy prompt(String messageKey, String defaultValue) {
        return new PromptLegacy(messageKey, defaultValue, null);
    }
    
    
    static PromptLegacy prompt(String messageKey, String defaultValue, String... legalValues) {
        return new PromptLegacy(messageKey, defaultValue, legalValues);
    }

}
