package oracle.dbtools.common.errors;

import oracle.dbtools.plugin.api.i18n.Translatable;

/**
 * ORDS error code.
 *
 */
public interface ErrorCode {

    /**
     * Machine readable code, for example "InvalidParameter". Effectively part of API and thus should not change.
     * 
     * @return code
     */
    public String code();

    /**
     * Human readable message.
     * 
     * @return message
     */
    public Translatable message();

    /**
     * HTTP status code (400,...)
     * 
     * @return status code
     */
    public int statusCode();

    /**
     * Create a new error code from the receiver but with a different message. For example
     * {@link StandardErrorCodes#INTERNAL_ERROR} errors should not provide information for a user as it is not useful
     * and could expose implementation details.
     * 
     * @param message
     *            message for this error, could be intended for software.
     * @return new instance
     */
    public default ErrorCode with(Translatable message) {
        // Keeps the receiver's code and swaps only the message by delegating to the two-argument
        // form, so implementations override just that one method.
        return with(code(), message);
    }

    /**
     * Create a new error code from the receiver but with a different code and message. For example, a product may want to provide more
     * information about specific exceptions.
     * 
     * @param code
     *            code for this error.
     * @param message
     *            message for this error, could be intended for software.
     * @return new instance
     */
    public ErrorCode with(String code, Translatable message);

    /**
     * Redeclared to make equality part of the contract. Object already supplies these, so the
     * compiler does not force an implementation to override them.
     */
    @Override
    public boolean equals(Object obj);

    @Override
    public int hashCode();

    @Override
    public String toString();

    /**
     * Create an error code. Prefer existing errors but create new ones when none of the existing errors fit and the
     * new error could be of use.
     * 
     * @param statusCode
     *            The HTTP status code.
     * @param code
     *            a code that indicates the error for machines to understand.
     * @param message
     *            message for this error, should be intended for people.
     * @return new error code
     */
    static public ErrorCode of(int statusCode, String code, Translatable message) {
        // Always returns the package-private implementation. Two results are equal when status,
        // code and message all match.
        return ErrorCodeImpl.of(statusCode, code, message);
    }

}
