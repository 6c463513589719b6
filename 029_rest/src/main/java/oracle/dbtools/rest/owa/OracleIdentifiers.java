/*
 * Quotes Oracle identifiers for SQL text through one shared instance. If a name is already wrapped
 * in quotes, enquoteName only checks that the inner quotes are doubled and returns it as given.
 * Otherwise it checks the raw name, wraps each dot-separated part in double quotes and passes the
 * result through Text.upper unless capitalization is turned off.
 */
package oracle.dbtools.rest.owa;

import oracle.dbtools.common.util.Text;

class OracleIdentifiers {
    private static final char DOUBLE_QUOTE = 34;

    private static final OracleIdentifiers _INSTANCE = new OracleIdentifiers();

    private OracleIdentifiers() {
    }

    /**
     * Capitalization is on by default.
     */
    public String enquoteName(final String identifier) {
        return enquoteName(identifier, true);
    }

    public String enquoteName(final String identifier, final boolean capitalize) throws IllegalArgumentException {
        // Null and empty input are returned unchanged without any check.
        if (null == identifier || identifier.isEmpty()) {
            return identifier;
        }

        int firstChar = identifier.charAt(0);
        int lastChar = identifier.charAt(identifier.length() - 1);

        // The length check stops a lone quote from counting as both the opening and the closing
        // quote. Such input falls through, and the check below rejects it because the quote is the
        // last character.
        if (DOUBLE_QUOTE == firstChar && DOUBLE_QUOTE == lastChar && identifier.length() > 1) {
            checkForIndividualDoubleQuotes(identifier.substring(1, identifier.length() - 1));
            return identifier;
        }

        checkForIndividualDoubleQuotes(identifier);

        return capitalize(doubleQuote(identifier), capitalize);
    }

    // every double quote inside the text must be escaped by a second double quote
    private void checkForIndividualDoubleQuotes(final String text) throws IllegalArgumentException {
        int start = 0;
        int doubleQuote = text.indexOf(DOUBLE_QUOTE, start);

        // Each quote must be followed at once by another, and the pair is skipped as a unit. For
        // example, a""b passes, while a"b or a trailing quote throws with the text as its message.
        while (-1 != doubleQuote) {
            if (doubleQuote == text.length() - 1) {
                throw new IllegalArgumentException(text);
            }

            int nextChar = text.charAt(doubleQuote + 1);
            if (DOUBLE_QUOTE != nextChar) {
                throw new IllegalArgumentException(text);
            }

            start = doubleQuote + 2;
            doubleQuote = text.indexOf(DOUBLE_QUOTE, start);
        }
    }

    private String doubleQuote(final String identifier) {
        // For example, a.b gives "a"."b". Split drops trailing empty parts, so a. gives "a".
        String[] components = identifier.split("\\.");
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < components.length; i++) {
            String component = components[i];
            b.append(DOUBLE_QUOTE);
            b.append(component);
            b.append(DOUBLE_QUOTE);
            if (i < components.length - 1) {
                b.append('.');
            }
        }
        return b.toString();
    }

    private String capitalize(final String identifier, final boolean capitalize) {
        if (capitalize) {
            return Text.upper(identifier);
        } else {
            return identifier;
        }
    }

    public static OracleIdentifiers getInstance() {
        return _INSTANCE;
    }
}
