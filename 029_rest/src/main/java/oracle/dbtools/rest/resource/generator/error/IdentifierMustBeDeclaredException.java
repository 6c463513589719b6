/*
 * A forbidden HTTP error raised when an SQL failure's message carries the PL/SQL "identifier must
 * be declared" code. It keeps the SQLException as its cause and adds reason key "missing.function"
 * with a translatable message whose fallback text is empty.
 */
package oracle.dbtools.rest.resource.generator.error;

import java.sql.SQLException;

import oracle.dbtools.common.TranslatableMessage;
import oracle.dbtools.http.errors.ForbiddenException;
import oracle.dbtools.http.errors.Reason;
import oracle.dbtools.rest.resource.generator.ResourceGeneratorMessages;

public class IdentifierMustBeDeclaredException extends ForbiddenException {

    private static final long serialVersionUID = -3121625336686377633L;


    /**
     * The constructor is package-private, so only classes in this package, such as
     * ResourceGeneratorErrors, can create the exception.
     */
    IdentifierMustBeDeclaredException(final SQLException cause) {
        super(
            cause, 
            Reason.reason(
                "missing.function", 
                new TranslatableMessage(
                    ResourceGeneratorMessages.class,
                    "IdentifierMustBeDeclared",
                    ""
                 )
           )
        );
    }
}
