/*
 * Signals not-found for a path that a content rule marks as ignored, and keeps that rule for later
 * inspection.
 */
package oracle.dbtools.http.resources;

public class IgnoredResourceException extends ResourceNotFoundException {

    IgnoredResourceException(ContentRule rule, String relativePath) {
        super(relativePath);
        this.rule = rule;
    }

    ContentRule rule() {
        return rule;
    }

    private final ContentRule rule;
    private static final long serialVersionUID = -6617538388694780865L;

}
