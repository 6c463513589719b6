/*
 * A forbidden HTTP error for an SQL "table or view not found" failure. It keeps the SQLException
 * as its cause and adds reason key "missing.object" with a translatable message whose fallback
 * text is empty.
 */
package oracle.dbtools.rest.resource.generator.error;

import java.sql.SQLException;

import oracle.dbtools.common.TranslatableMessage;
import oracle.dbtools.http.errors.ForbiddenException;
import oracle.dbtools.http.errors.Reason;
import oracle.dbtools.rest.resource.generator.ResourceGeneratorMessages;

public class TableViewNotFoundException extends ForbiddenException {

    private static final long serialVersionUID = 1396157198113937259L;

    /**
     * The constructor is package-private, so instances come from ResourceGeneratorErrors or other
     * classes in this package.
     */
    TableViewNotFoundException(final SQLException cause) {
        super(
            cause, 
            Reason.reason(
                "missing.object", 
                new TranslatableMessage(
                    ResourceGeneratorMessages.class,
                    "TableViewNotFound",
                    ""
                )
            )
        );
    }
}
