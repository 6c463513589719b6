/*
 * Reports a not-found error for a resource path and keeps that path available through path().
 */
package oracle.dbtools.http.resources;

import oracle.dbtools.common.TranslatableMessage;
import oracle.dbtools.http.HttpMessages;
import oracle.dbtools.http.errors.NotFoundException;
import oracle.dbtools.http.errors.Reason;

public class ResourceNotFoundException extends NotFoundException {

    ResourceNotFoundException(String path) {
        super(TRACE, ResourceNotFoundException.reason(path));
        this.path = path;
    }

    public String path() {
        return path;
    }

    /**
     * Builds a reason keyed "path" from the translatable ResourceNotFound message in HttpMessages,
     * with the path as its only argument.
     */
    private static Reason reason(String path) {
        return Reason.reason(
            "path",
            new TranslatableMessage(
                HttpMessages.class,
                "ResourceNotFound",
                "", new Object[]{path}));
    }

    private final String path;

    private static final long serialVersionUID = 824392949810404920L;
}
