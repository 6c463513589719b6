package oracle.dbtools.web.client;

/**
 * OAuth credentials of an HTTP client.
 */
public class OAuthCredential {

    /**
     * How the token request carries its parameters: as an HTML form or as a JSON object.
     */
    public enum RequestPayloadFormat {
        FORM, JSON;

        /**
         * Reads a format name, in any case; null or empty gives {@link #FORM}.
         */
        public static RequestPayloadFormat parse(String text) {
            if (text == null || text.isEmpty()) {
                return FORM;
            }
            // Locale.ROOT keeps upper-casing independent of the default locale, so "json" gives
            // JSON. An unknown name throws IllegalArgumentException.
            return valueOf(text.trim().toUpperCase(java.util.Locale.ROOT));
        }
    }
}
