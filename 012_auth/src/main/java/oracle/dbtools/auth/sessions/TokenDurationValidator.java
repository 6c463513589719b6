/*
 * Accepts a token only if it has the expected kind and its expiry is after the given instant;
 * expiry is the creation time plus the duration in seconds, converted to milliseconds.
 */
package oracle.dbtools.auth.sessions;

public class TokenDurationValidator implements SecurityTokenValidator {
    
    public TokenDurationValidator(SecurityToken.Kind kind, long _created) {
        this.kind = kind;
        this.now = _created;
    }

    @Override
    public boolean isValid(SecurityToken _token) {
        if (kind == _token.kind()) {
            // Example: created 1,000,000 with duration 3600 gives expiry 4,600,000, and a now of
            // exactly 4,600,000 is rejected.
            final long durationInMilliseconds = _token.duration() * 1000;
            final long expiry = _token.created() + durationInMilliseconds;
            if (expiry > now) {
                return true;
            }
        }
        return false;
    }
    private final long now;
    private final SecurityToken.Kind kind;
}
