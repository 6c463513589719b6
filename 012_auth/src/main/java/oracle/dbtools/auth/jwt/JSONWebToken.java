package oracle.dbtools.auth.jwt;

import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.Signature;
import java.security.SignatureException;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;
import java.time.Clock;
import java.util.Base64;

import javax.json.JsonObject;
import javax.json.JsonReader;
import javax.json.JsonValue;
import javax.json.spi.JsonProvider;
import javax.json.stream.JsonParsingException;

import oracle.dbtools.plugin.api.conf.TimeDuration;
import oracle.dbtools.plugin.api.logging.Log;

/**
 * Reads JSON Web Tokens.
 *
 * The implementation uses the {@link JsonProvider} returned by
 * {@link JsonProvider#provider()}, so a JSON-P implementation must be
 * available at runtime.
 *
 * The public key is decoded with the basic Base64 decoder
 * ({@link java.util.Base64#getDecoder()}), while the token sections are
 * decoded with the <i>URL and Filename Safe Base<b>64</b> Alphabet</i>
 * decoder ({@link java.util.Base64#getUrlDecoder()}).
 */
public class JSONWebToken {

    /**
     * The provider that handles JSON structures for all operations on a given
     * token.
     */
    private final JsonProvider jsonProvider;

    /**
     * The public key with which the token must be verified to have been signed.
     */
    private final String publicKeyB64;

    /**
     * The longest allowed time since the issued at {@code iat} time.
     *
     * The lack of an allowed age indicates that the given token will be accepted
     * indefinitely.
     */
    private final TimeDuration allowedAge;

    /**
     * The longest allowed time difference between this system and an external
     * system that issues tokens.
     *
     * The lack of an allowed skew assumes that the clocks are in sync and records
     * such as {@code exp} (expiration time) and {@code iat} (issued at time)
     * must be interpreted literally.
     */
    private final TimeDuration allowedSkew;

    /**
     * The log in which issues will be described to any administrator
     * deciding to dig.
     */
    private final Log log;

    /**
     * The clock on which this system evaluates the age and validity based
     * upon the {@code iat} (issued at time), {@code nbf} (not before time),
     * and {@code exp} (expiration time), all in epoch seconds.
     */
    private final Clock clock;

    /**
     * The JSON Web Token "Signing Algorithm" field key name.
     */
    private static final String ALGORITHM_KEY = "alg";

    /**
     * The JSON Web Token "Type" field key name.
     */
    private static final String TYPE_KEY = "typ";

    /**
     * The JSON Web Token "Issued At" field key name.
     */
    private static final String ISSUED_AT_KEY = "iat";

    /**
     * The JSON Web Token "Expiration Time" field key name.
     */
    private static final String EXPIRES_AT_KEY = "exp";

    /**
     * The JSON Web Token "Not Before" field key name.
     */
    private static final String NOT_BEFORE_KEY = "nbf";

    /**
     * The only signing algorithm noted in the specification that is
     * supported.
     */
    private static final String ALGORITHM_RS256 = "RS256";

    /**
     * The algorithm used to verify JSON web tokens signed with a pair of
     * private and public keys.
     */
    private static final String SIGNATURE_RS256 = "SHA256withRSA";

    /**
     * The JSON Web Token "Type" field value.
     */
    private static final String TYPE_JWT = "JWT";

    /**
     * The JSON Web Token three parts are separated by a period.
     */
    private static final String SEPARATOR_REGEX = "[.]";

    /**
     * Format used to generate the contents in the format <code>{header}.{payload}</code>.
     */
    private static final String CONTENTS_FORMAT = "%s.%s";

    /**
     * Prepares a list of configuration parameters for supporting the use
     * of a JSON Web Token.
     */
    public static class Builder {

        /**
         * @see {@link JSONWebToken#publicKeyB64}
         */
        private String publicKeyB64;

        /**
         * @see {@link JSONWebToken#allowedAge}
         */
        private TimeDuration allowedAge;

        /**
         * @see {@link JSONWebToken#allowedSkew}
         */
        private TimeDuration allowedSkew;

        /**
         * @see {@link JSONWebToken#log}
         */
        private Log log;

        /**
         * @see {@link JSONWebToken#clock}
         */
        private Clock clock;

        /**
         * Sets the longest allowed age of a token, measured by the issued at
         * {@code iat} time claimed by the token against the current time under the
         * Clock assigned to the JSON Web Token.
         *
         * (This has no effect on the {@code exp} or {@code nbf} inside the token.)
         *
         * @see {@link JSONWebToken#allowedAge}
         */
        public Builder allowedAge(TimeDuration allowedAge) {
            // A null value means that the age of the token is never limited.
            this.allowedAge = allowedAge;
            return this;
        }

        /**
         * Sets the longest allowed time difference between this system and
         * the system that issues tokens.
         *
         * @see {@link JSONWebToken#allowedSkew}
         */
        public Builder allowedSkew(TimeDuration allowedSkew) {
            // A null value means that no skew is added, so claims are compared against the clock
            // exactly.
            this.allowedSkew = allowedSkew;
            return this;
        }

        /**
         * Builds the JSON Web Token instance with the provided set of configuration
         * parameters.
         */
        public JSONWebToken build() {
            // The arguments follow the constructor's parameter order, where skew comes before age.
            // That differs from the field order here, so swapping these two would compile but
            // silently exchange the skew and age limits.
            return new JSONWebToken(
                    publicKeyB64,
                    allowedSkew,
                    allowedAge,
                    log,
                    clock);
        }

        /**
         * Sets the clock which the {@link JSONWebToken} instance should use for
         * making time-based validations of claims.
         */
        public Builder clock(Clock clock) {
            // If no clock is set, parse always returns null and logs the missing clock.
            this.clock = clock;
            return this;
        }

        /**
         * Sets the log where reasons will be noted for the failure to verify
         * the digital signature and claims.
         */
        public Builder log(Log log) {
            // If no log is set, parse always returns null and writes no message.
            this.log = log;
            return this;
        }

        /**
         * Sets the public key needed to verify the signature used in the JSON
         * Web Token.
         */
        public Builder publicKeyB64(String publicKeyB64) {
            // The key is decoded with the basic Base64 alphabet, not the URL-safe one used for
            // token parts, and must be an X.509-encoded RSA public key. A null or empty key makes
            // parse return null.
            this.publicKeyB64 = publicKeyB64;
            return this;
        }
    }

    /**
     * Initializes a new instance of a JSON Web Token by copying the values of the
     * builder's configuration parameters.
     */
    JSONWebToken(
        String publicKeyB64,
        TimeDuration allowedSkew,
        TimeDuration allowedAge,
        Log log,
        Clock clock) {

        // Copy the builder parameters for configuration.
        this.publicKeyB64 = publicKeyB64;
        // The parameter order is publicKey, skew, age, log, clock, which the builder must match.
        this.allowedSkew = allowedSkew;
        this.allowedAge = allowedAge;
        this.log = log;
        this.clock = clock;

        // Create the necessary JsonProvider to process this token.
        this.jsonProvider = JsonProvider.provider();
    }

    /**
     * Parses a JSON Web Token and returns a {@link JsonObject} for the payload if the
     * token is valid or {@code null} otherwise.
     *
     * In order for a token to be valid, all of the following steps must occur
     * properly.
     *
     * 1. The signature must use an algorithm which this implementation recognizes.
     *    This is currently limited to {@code "RS256"}, or the constant {@link
     *    #ALGORITHM_RS256}.
     *
     * 2. If type is present (optional according to the specification), then it
     *    must specify {@code "JWT"}, the constant {@link #TYPE_JWT}.
     *
     * 3. The signature section must verify against the header and payload
     *    sections with the public key.
     *
     * If a token passes signature verification, then the claim entries for
     * issued at time (optional) {@code iat}, not-before-time (optional) {@code nbf},
     * and expires-at-time (recommended) {@code exp} can be compared to the system
     * clock as validity windows.
     *
     * The {@link JSONWebToken} imposes a maximum allowed age as {@link #allowedAge},
     * or the field {@code allowedAge}. The {@code allowedAge} strictly limits
     * the token to being presented at a maximum age and does not affect the token
     * claims.
     *
     * The {@link JSONWebToken} allows a maximum allowed skew as {@link #allowedSkew},
     * or the field {@code allowedSkew}. The {@code allowedSkew} relaxes the
     * comparisons of the issued at time {@code iat}, not-before-time {@code nbf}
     * and expires-at-time {@code exp} against the clock.
     *
     * The process for parsing the JSON web token is described below.
     *
     * 1. The token must not be {@code null} and the {@code JSONWebToken} instance
     *    must be configured successfully.
     *
     * 2. The token must have exactly three sections: the header, the payload, and
     *    the signature, separated by periods.
     *
     * 3. Each of the three sections must not be empty.
     *
     * 4. The header, payload and signature sections must be Base64 URL-encoded.
     *
     * 5. A JSON reader must be able to read the decoded header section.
     *
     * 6. The signature algorithm must exactly match {@code "RS256"}, as defined
     *    by the constant value, and is verified with the signature algorithm
     *    defined by the constant value {@code "SHA256withRSA"}.
     *
     * 7. The token type must not exist or must exactly match {@code "JWT"}, the
     *    value defined by the constant value, due to the limited type of token
     *    that the implementation supports for validation.
     *
     * 8. The signature section of the token must successfully match the signature
     *    created by the signature algorithm.
     *
     * 9. The payload in the token must successfully pass all other validations.
     *
     * 10. The payload claims must not identify the token as having expired,
     *     adjusted for the allowable clock skew where specified.
     *
     * 11. The payload claims must not identify the token as not yet presentable,
     *     adjusted for the allowable clock skew where specified.
     *
     * 12. The payload claims must not identify an issued at time {@code iat}
     *     after an expires-at-time {@code exp}, on the basis that the token
     *     would expire before being issued.
     *
     * 13. The payload claims must not identify an issued at time {@code iat}
     *     after a not-before-time {@code nbf}, on the basis that a token can
     *     not be used before it was issued.
     *
     * 14. The payload claims must not identify an expires-at-time {@code exp}
     *     before a not-before-time {@code nbf}, on the basis that the token
     *     can never be used.
     *
     * 15. The payload claims must not identify an age of the issued at time
     *     {@code iat} that exceeds the definition of the maximum relative age
     *     with which the token should be allowed to represent a user. This
     *     restriction does not apply when a relative age is not defined.
     *
     * @return The payload claims {@link JsonObject} if the claims are valid under
     *         the assigned allowable skew, or {@code null} otherwise.
     * @throws InvalidTimeValueException if the signature is verified but the
     *         time claims are not acceptable.
     */
    public JsonObject parse(String token) {

        // If there is no configuration or the token does not exist...
        if (token == null || !this.configurationValid()) {
            // ...then the token can not be validated.

            // A null token object is returned to disapprove of the provided token.
            return null;
        }

        // Split the token into the header, payload and signature parts.
        String[] tokenParts = splitTokenIntoParts(token);

        // If the token does not have exactly three parts...
        if (tokenParts.length != 3) {
            // ...then it can not be parsed as a JWT.
            log.fine("JSON Web Token does not have exactly 3 parts");

            // A null token object is returned to disapprove of the provided token.
            return null;
        }

        // If the header section is empty...
        String encodedHeaderJson = tokenParts[0];
        // For input such as ".b.c" the split leaves the first element empty, so this catches a
        // missing header before any decoding is attempted.
        if (encodedHeaderJson.isEmpty()) {
            // ...then it can not be parsed as a JWT.
            log.fine("JSON Web Token header part is empty. "
                     + "The string is not using a valid JWT syntax.");

            // A null token object is returned to disapprove of the provided token.
            return null;
        }

        // If the payload section is empty...
        String encodedPayloadJson = tokenParts[1];
        // For input such as "a..c" the middle element is empty.
        if (encodedPayloadJson.isEmpty()) {
            // ...then it can not be parsed as a JWT.
            log.fine("JSON Web Token payload part is empty. "
                     + "The string is not using a valid JWT syntax.");

            // A null token object is returned to disapprove of the provided token.
            return null;
        }

        // If the signature section is empty...
        String signatureSection = tokenParts[2];
        // For input such as "a.b." the split keeps the empty trailing element, so it is rejected
        // here.
        if (signatureSection.isEmpty()) {
            // ...then it can not be parsed as a JWT.
            log.fine("JSON Web Token signature part is empty. "
                     + "The string is not using a valid JWT syntax.");

            // A null token object is returned to disapprove of the provided token.
            return null;
        }



        // Decode the header using Base64.
        try {
            // Decode the JSON document using Base64 in a manner that supports
            // URL-safe characters. This is named "Base64 <b>URL</b> Decoder" in
            // the Java documentation and implements "Base64 Encoding with URL
            // and Filename Safe Alphabet" under RFC 4648.
            byte[] headerBytes = Base64.getUrlDecoder().decode(encodedHeaderJson);

            // Create a String from the decoded message bytes.
            String headerJson = new String(headerBytes, StandardCharsets.UTF_8);

            // In this case, parsing can continue without potential exceptions
            // occurring from the splitTokenIntoParts method and Base64 decoding.
            return parse(headerJson, encodedHeaderJson, encodedPayloadJson, signatureSection);
        }
        catch (IllegalArgumentException ex) {
            // The header contains characters that can not be interpreted
            // as Base64 URL-safe encoding.
            log.info("JSON Web Token can not be Base64 decoded. "
                     + "Is it a valid Base64 encoded token?");
            // Only the header has been decoded at this point. Base64 errors in the signature are
            // handled in verifySignature, and the payload is decoded only after the signature
            // verifies.
            log.info(ex);

            // A null token object is returned to disapprove of the provided token.
            return null;
        }
    }

    /**
     * Exists to assist testing of otherwise unreachable sections of this
     * implementation.

<p>Parses the header and payload JSON document.

<p>This expectation is that the decoded content already represents the header
    JSON document, while the encoded sections may be compared against the signature.

<p>In order for a token to be valid, all of the following steps must occur
    properly:
<ol>
<li> The Signature algorithm, {@link #ALGORITHM_KEY} ("alg"), must
     exactly match {@link #ALGORITHM_RS256}, the constant value representing
      {@code "RS256"}.

<li> The Token type, {@link #TYPE_KEY} ("typ"), if it exists, must
     exactly match {@link #TYPE_JWT}, the constant value representing
     {@code "JWT"}.

<li> The signature must match that described by the algorithm in
     combination with the header and payload sections.

<li> The payload, after passing all other restrictions, must
     satisfy the following claims:
<ol>
<li> The token must not have expired, {@link #EXPIRES_AT_KEY} ("exp"),
     when adjusted for the {@link #allowedSkew}.
<li> The token must not be presented prior to earliest allowed at
     time, {@link #NOT_BEFORE_KEY} ("nbf"), when adjusted for the
     {@link #allowedSkew}.
<li> The token's issued at time, {@link #ISSUED_AT_KEY} ("iat"), must
     not be in the future when adjusted for the {@link #allowedSkew},
     and must not be older than the {@link #allowedAge}.
</ol>
</ol>

     @param headerJson json decoded to represent the header of the Json Web Token.
     @param encodedHeaderJson Base64 URL-safe encoding of {@code headerJson}.
     @param encodedPayloadJson Base64 URL-safe encoding of the payload JSON document.
     @param signatureSection Base64 URL-safe encoded signature of the header and payload sections separated by a period.
     @return null if the token can not be verified. Otherwise a
       {@link JsonObject} JSON representation of the payload.
     @throws InvalidTimeValueException if the signature is verified but the time claims are not acceptable.
     @see JSONWebToken#parse(String)
     */
    protected JsonObject parse(String headerJson,
                               String encodedHeaderJson,
                               String encodedPayloadJson,
                               String signatureSection) {
        // Attempt to read the JSON document...
        try (JsonReader reader = this.jsonProvider.createReader(new StringReader(headerJson))) {

            // In this case, the JSON document can be read.
            JsonObject header = reader.readObject();

            // Read the signing algorithm...
            String algorithm = this.asTextOrNull(header, ALGORITHM_KEY);
            //  ...and the type of the token...
            String type = this.asTextOrNull(header, TYPE_KEY);

            // If the algorithm is missing...
            if (algorithm == null) {
                // ...then the token is invalid.
                log.info("JSON Web Token does not specify an algorithm");

                // A null token object is returned to disapprove of the provided token.
                return null;
            }

            // If the algorithm is not RS256...
            if (!ALGORITHM_RS256.equals(algorithm)) {
                // ...then this implementation can not verify it.
                log.info("JSON Web Token does not specify an algorithm");

                // A null token object is returned to disapprove of the provided token.
                return null;
            }

            // If the type exists and is not JWT...
            if (type != null  && !TYPE_JWT.equals(type)) {
                // ...then this implementation can not verify it.
                log.info("JSON Web Token specifies an unsupported type");

                // A null token object is returned to disapprove of the provided token.
                return null;
            }

            // Verify the signature.
            boolean signatureVerified = verifySignature(
                encodedHeaderJson,
                encodedPayloadJson,
                signatureSection,
                algorithm
            );

            // If the signature is verified as trusted...
            if (signatureVerified) {
                // ...then the Base64 decoded payload section can be validated.

                // Decode the JSON document using Base64 in a manner that supports
                // URL-safe characters. This is named "Base64 <b>URL</b> Decoder" in
                // the Java documentation and implements "Base64 Encoding with URL
                // and Filename Safe Alphabet" under RFC 4648.
                byte[] payloadBytes = Base64.getUrlDecoder().decode(encodedPayloadJson);

                // Create a String from the decoded message bytes.
                String payloadJson = new String(payloadBytes, StandardCharsets.UTF_8);

                // Parse the payload JSON string.
                try (JsonReader payloadJsonReader = this.jsonProvider.createReader(new StringReader(payloadJson))) {

                    // Obtain the payload object.
                    JsonObject payload = payloadJsonReader.readObject();

                    // Verify the time values on the token.
                    if (this.verifyTime(payload)) {
                        // The time claims are acceptable, so return the payload Object.
                        return payload;
                    }

                    // Since the payload is only meaningful if it contains a
                    // well-defined set of claims, an exception is thrown to
                    // indicate that.
                    throw new InvalidTimeValueException();
                }
            }
        }
        catch (JsonParsingException ex) {

            // If the JSON document can not be parsed, then the token is
            // considered invalid.
            log.info("JSON Web Token can not be parsed. "
                     + "Is it a valid JSON structure?");
            // A malformed payload is also caught here, because the payload reader is nested in
            // this try. An InvalidTimeValueException is not a JsonParsingException, so it passes
            // through to the caller.
            log.info(ex);
        }

        // A null token object is returned to disapprove of the provided token.
        return null;
    }

    /**
     * Returns the numeric value of a JSON field as a long, or {@code null} if
     * the field is undefined or not a number.
     */
    private Long asLongOrNull(JsonObject jsonNode, String key) {
        // The value type is checked before calling getJsonNumber. A JSON null, string or other
        // non-number under the key is then treated as if the claim were absent, rather than
        // throwing.
        if (jsonNode != null
            && jsonNode.containsKey(key)
            && jsonNode.get(key).getValueType() == JsonValue.ValueType.NUMBER) {
            // A fractional claim is truncated toward zero, so 100.9 is treated as 100 seconds.
            return jsonNode.getJsonNumber(key).longValue();
        }
        // A null here skips every check that involves this claim in verifyTime.
        return null;
    }

    /**
     * Returns the textual value of a JSON field or {@code null} if undefined.
     *
     * @param key The name of the field whose textual value is needed.
     */
    private String asTextOrNull(JsonObject jsonNode, String key) {
        // If the JSON node and key exist...
        if (jsonNode != null && jsonNode.containsKey(key)) {
            // ...then return the String within the JSON node.
            return jsonNode.getString(key);
        }
        else {
            // ...otherwise, indicate the value does not exist as null.
            return null;
        }
    }

    /**
     * Returns {@code true} if this JSON Web Token instance is fully configured,
     * or {@code false} otherwise.
     *
     * If the configuration is not valid, then an appropriate log message will
     * describe the reason, provided a log is available.
     */
    private boolean configurationValid() {
        // If the log is not available...
        if (log == null) {
            // ...then the JSON web token can not be used.
            return false;
        }

        // If no public key has been specified...
        if (publicKeyB64 == null || publicKeyB64.length() == 0) {
            // ...then the JSON web token can not be used.
            log.info("JSON Web Token can not be verified. No public key specified.");

            // The log is checked first, because this message and every later one need it. With no
            // log, parse returns null without writing anything.
            return false;
        }

        // If no clock has been specified...
        if (clock == null) {
            // ...then the JSON web token can not use its claims.
            log.info("JSON Web Token can not be verified. No clock specified.");

            // Without a clock, no time claim could be evaluated, so parsing is refused before the
            // signature is even examined.
            return false;
        }

        // In this case, the JSON web token is configured for parsing
        // and verifying the signature.
        return true;
    }

    /**
     * Obtains the RSA public key used to verify the signature of the
     * JSON Web Token.
     */
    private RSAPublicKey getPublicKey() throws NoSuchAlgorithmException, InvalidKeySpecException {

        // Use a Base64 decoder for obtaining the usable bytes of the
        // encoded public key.
        byte[] decoded = Base64.getDecoder().decode(publicKeyB64);

        // Create the public key specification as X509EncodedKeySpec so that
        // a key is generated.
        X509EncodedKeySpec spec = new X509EncodedKeySpec(decoded);

        // Use a RSA key instance factory to create a RSA key which can
        // verify the JSON Web Token signature.
        KeyFactory kf = KeyFactory.getInstance("RSA");

        // Return RSAPublicKey for RSA-SHA256.
        return (RSAPublicKey) kf.generatePublic(spec);
    }

    /**
     * Returns the {@code millis} value increased by the optional
     * {@code allowedSkew} duration in milliseconds.
     *
     * If the {@code allowedSkew} value is not specified, then 0 is added as
     * an offset.
     */
    private long skewMillis(long millis, TimeDuration allowedSkew) {
        // Compute the allowed skew.
        long skewMillis = millis + (allowedSkew != null ? allowedSkew.toMillis() : 0);

        // Return the time adjusted by the allowed skew time.
        return skewMillis;
    }

    private String[] splitTokenIntoParts(String token) {
        // The limit of 3 keeps any further periods inside the third element, so the array never
        // has more than three parts. Trailing empty strings are also kept, so "a.b." yields an
        // empty signature part instead of a two-element array. Surrounding whitespace is removed
        // before splitting.
        return token.trim().split(SEPARATOR_REGEX, 3);
    }

    /**
     * Converts seconds to milliseconds so that values can be compared
     * in the same time units with the clock.
     */
    private long toMillis(long seconds) {
        // Convert seconds to milliseconds without any skew.
        return toMillis(seconds, null);
    }

    /**
     * Converts seconds to milliseconds so that values can be compared
     * in the same time units with the clock, adding the optional skew.
     */
    private long toMillis(long seconds, TimeDuration allowedSkew) {
        // Convert seconds to milliseconds and add any allowable skew.
        return skewMillis(seconds * 1000, allowedSkew);
    }

    /**
     * Verifies the signature of the header and payload sections.
     */
    private boolean verifySignature(String encodedHeaderJson,
                                    String encodedPayloadJson,
                                    String encodedSignature,
                                    String algorithm) {
        // This outer catch also receives the IllegalArgumentException thrown when the configured
        // key is not valid basic Base64. The inner catch does not list that exception, so a
        // malformed key is logged here as an unverifiable signature.
        try {
            // Decode the signature using Base64 in a manner that supports
            // URL-safe characters. This is named "Base64 <b>URL</b> Decoder" in
            // the Java documentation and implements "Base64 Encoding with URL
            // and Filename Safe Alphabet" under RFC 4648.
            byte[] signatureBytes = Base64.getUrlDecoder().decode(encodedSignature);

            // If the algorithm is not RS256...
            if (!ALGORITHM_RS256.equals(algorithm)) {
                // ...then this implementation can not verify it.
                return false;
            }

            // In this case, the signature is using RS256.

            // Create String of header and payload (to verify that they have not
            // changed).
            String contentJson = String.format(CONTENTS_FORMAT, encodedHeaderJson, encodedPayloadJson);

            // Create UTF-8 (ASCII) bytes of the header and payload.
            byte[] contentBytes = contentJson.getBytes(StandardCharsets.UTF_8);

            // The public key is decoded and rebuilt on every verification. A key that is valid
            // Base64 but is not an X.509 RSA key fails here, through InvalidKeySpecException, for
            // every token.
            try {

                // Create the signature algorithm "SHA-256 with RSA" (RS256).
                Signature signatureInstance = Signature.getInstance(SIGNATURE_RS256);

                // Initialize the signature check with the public key.
                signatureInstance.initVerify(this.getPublicKey());

                // Digest the header and payload to compare to the signature bytes.
                signatureInstance.update(contentBytes);

                // Verify the signature matches that of the digest.
                boolean signaturesMatch = signatureInstance.verify(signatureBytes);

                // If the signature did not verify with the public key...
                if (!signaturesMatch) {
                    // ...then the payload signature is untrustworthy.
                    log.info("JSON Web Token signature failed verification against the public key.");

                    // The token is not usable.
                    return false;
                }

                // In this case, the signature fully verifies the author of this payload.
                return true;
            }
            catch (NoSuchAlgorithmException | InvalidKeyException | InvalidKeySpecException | SignatureException ex) {
                // An unverifiable token is considered unauthorized.
                log.info("JSON Web Token signature can not be verified.");
                // Key construction and signature-engine failures end here. They are reported as an
                // unverifiable token, not propagated.
                log.info(ex);
            }

            // Since verification is impossible, then this signature is untrustworthy.
            return false;
        }
        catch (IllegalArgumentException ex) {
            // The signature is untrustworthy.
            log.info("JSON Web Token signature can not be verified.");
            // Reached when the signature part contains characters outside the URL-safe Base64
            // alphabet, or when the configured key is not valid basic Base64.
            log.info(ex);

            // Callers treat false as an unverified token, so parse returns null and does not
            // throw.
            return false;
        }
    }

    /**
     * Verifies whether the timing fields comply with configuration requirements.
     *
     * Time values are identified in the payload, using the following criteria.
     * 1. Issued at time {@code iat}, optional in the specification.
     * 2. Expires at time {@code exp}, recommended in the specification.
     * 3. Not before {@code nbf}, optional in the specification.
     *
     * These fields indicate the time when a token was created, the earliest
     * time it may be used and the time at which it expires, and are compared
     * against the clock of the present system.
     *
     * As a security measure, the presence of any expired token is treated as
     * indeterminate and, therefore, unauthorized.
     */
    private boolean verifyTime(JsonObject payload) {
        // Obtain the values for each of the time values numeric values.
        Long iat = asLongOrNull(payload, ISSUED_AT_KEY);   // Issued At (Epoch seconds).
        Long exp = asLongOrNull(payload, EXPIRES_AT_KEY);  // Expire At (Epoch seconds).
        // Claims are read as whole epoch seconds. The exp, nbf and iat claims are compared with
        // each other in seconds, but against the clock in milliseconds. For example, iat 100
        // becomes 100000 ms, and with a 5 s skew it passes while now is at least 95000 ms.
        Long nbf = asLongOrNull(payload, NOT_BEFORE_KEY);  // Not Before (Epoch seconds).

        // Obtain the present time.
        long timeMillis = clock.millis();

        // Determine the earliest IAT that is allowed (if not without limit).
        final Long earliestValidIAT = this.allowedAge == null
          ? null
          : timeMillis - this.allowedAge.toMillis();

        // If the iat exists, then:
        // ... compare the iat to now() + skew.
        if (iat != null && toMillis(iat) > skewMillis(timeMillis, this.allowedSkew)) {
            // Issue At is not applicable.
            log.info("JSON Web Token issued in the future");
        }

        // If the iat and nbf exist, then the iat must not be after the nbf.
        else if (iat != null && nbf != null && iat > nbf) {

            // The token would be usable before it was issued.
            log.info("JSON Web Token issued after first possible use");
        }

        // If the nbf exists, then:
        // ... compare the nbf to now() + skew.
        else if (nbf != null && toMillis(nbf) > skewMillis(timeMillis, this.allowedSkew)) {

            // The nbf has not yet occurred.
            log.info("JSON Web Token presented too early");
        }

        // If the exp exists, then compare the exp to nbf.
        else if (exp != null && nbf != null && exp < nbf) {

            // A token can never be used after it has expired.
            log.info("JSON Web Token set to expired before first use");
        }

        // If the exp exists, then compare the exp to iat.
        else if (exp != null && iat != null && exp < iat) {

            // A token can never be used after it has expired.
            log.info("JSON Web Token set to expired before being issued");
        }


        // If the exp exists, then:
        // ... compare the exp + skew to now().
        else if (exp != null && toMillis(exp, this.allowedSkew) <= timeMillis) {

            // A token can never be used after it has expired.
            log.info("JSON Web Token has expired");
        }
        else if (earliestValidIAT != null && (iat == null || toMillis(iat) <= earliestValidIAT)) {
            // The token was issued before the earliest allowed time.
            log.info("JSON Web Token was issued too long ago");
        }

        // Else, the token time semantics exist within allowable values
        // and bounds stipulated by this implementation.
        else {
            // The checks run in a fixed order, and only the first failing check is logged. Expiry
            // is inclusive: with exp 100 and a 5 s skew, the token is rejected once the clock
            // reads 105000 ms. The age limit ignores skew. With a 60 s age and now at 200000 ms,
            // an iat of 140 (140000 ms) is already too old.
            return true;
        }

        // Invalid state.
        return false;
    }

    /**
     * Returns a new builder for an immutable {@link JSONWebToken} instance.
     */
    public static Builder builder() {
        // Each call returns a new, independent builder. The build method reads the builder's
        // current fields each time it is called, so later setter calls affect only tokens built
        // afterwards.
        return new Builder();
    }
}
