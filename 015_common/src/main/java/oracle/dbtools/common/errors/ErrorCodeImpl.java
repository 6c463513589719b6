/*
 * Holds an HTTP status, a machine code and a translatable message in final fields, created through
 * of (which ErrorCode.of forwards to) or through with, which copies the status but swaps code and
 * message. Equality and hashing both use all three values.
 */
package oracle.dbtools.common.errors;

import java.util.Objects;

import oracle.dbtools.plugin.api.i18n.Translatable;

/**
 * Implementation of {@link ErrorCode}.
 *
 */
class ErrorCodeImpl implements ErrorCode {

    /**
     * Constructor.
     * 
     * @param statusCode
     *            HTTP status code
     * @param code
     *            machine friendly code
     * @param message
     *            human readable message.
     */
    ErrorCodeImpl(int statusCode, String code, Translatable message) {
        // No null checks here, so a null code or message is stored as given.
        this.statusCode = statusCode;
        this.code = code;
        this.message = message;
    }

    @Override
    public String code() {
        return code;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (obj == null) return false;
        // Because classes must match exactly, a StandardErrorCodes constant never equals an
        // instance of this class, even with the same values.
        if (getClass() != obj.getClass()) return false;
        ErrorCode other = (ErrorCode) obj;
        // Objects.equals lets a null code or message compare equal to another null.
        return Objects.equals(code, other.code())
                        && Objects.equals(message, other.message())
                        && statusCode == other.statusCode();
    }

    @Override
    public int hashCode() {
        // Hashes the same three fields that equals compares, so equal instances hash alike.
        return Objects.hash(code, message, statusCode);
    }

    @Override
    public Translatable message() {
        return message;
    }

    @Override
    public int statusCode() {
        return statusCode;
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("ErrorCodeImpl [statusCode=");
        builder.append(statusCode);
        builder.append(", code=");
        builder.append(code);
        builder.append(", message=");
        builder.append(message);
        builder.append("]");
        return builder.toString();
    }

    @Override
    public ErrorCode with(String newCode, Translatable newMessage) {
        // The status is kept, so renaming a 400 error still yields 400.
        return new ErrorCodeImpl(statusCode(), newCode, newMessage);
    }

    static ErrorCode of(int statusCode, String code, Translatable message) {
        return new ErrorCodeImpl(statusCode, code, message);
    }

    /** Human friendly Message */
    private final Translatable message;

    /** Machine friendly code */
    private final String code;

    /** HTTP Status code */
    private final int statusCode;
}
