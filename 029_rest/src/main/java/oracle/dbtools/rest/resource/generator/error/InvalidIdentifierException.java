/*
 * A forbidden HTTP error for an SQL "invalid identifier" failure. It keeps the SQLException as its
 * cause and adds reason key "missing.function" with a translatable message whose fallback text is
 * empty.
 */
package oracle.dbtools.rest.resource.generator.error;

import java.sql.SQLException;

import oracle.dbtools.common.TranslatableMessage;
import oracle.dbtools.http.errors.ForbiddenException;
import oracle.dbtools.http.errors.Reason;
import oracle.dbtools.rest.resource.generator.ResourceGeneratorMessages;

public class InvalidIdentifierException extends ForbiddenException {

    private static final long serialVersionUID = -2488564049634069323L;

    /**
     * The constructor is package-private, so instances come only from ResourceGeneratorErrors or
     * other classes in this package.
     */
    InvalidIdentifierException(final SQLException cause) {
        super(
            cause, 
            Reason.reason(
                "missing.function", 
                new TranslatableMessage(
                    ResourceGeneratorMessages.class,
                    "InvalidIdentifier",
                    ""
                )
            )
        );
    }
}
