package oracle.dbtools.common.ecid;

import oracle.dbtools.common.util.CharSequenceMixin;
import oracle.dbtools.common.util.Identifiers;

/**
 * Execution context identifier: the text that ties together the log entries and database work of
 * one request.
 */
public interface ECID extends CharSequence {

    /**
     * The given text as an ECID; null for null, and an ECID is returned as is.
     */
    static ECID from(final CharSequence text) {
        // The cast turns null into a null ECID and returns an existing ECID as the same object.
        if (text == null || text instanceof ECID) {
            return (ECID) text;
        }
        // The text is copied to a String, so later changes to a mutable CharSequence do not reach
        // the ECID.
        return new Text(text.toString());
    }

    /**
     * A new ECID made of random text.
     */
    static ECID random() {
        return new Text(Identifiers.randomIdentifier());
    }

    /**
     * ECID holding a fixed text.
     */
    final class Text extends CharSequenceMixin implements ECID {

        Text(final String text) {
            super(text);
        }

        private static final long serialVersionUID = 1L;
    }
}
