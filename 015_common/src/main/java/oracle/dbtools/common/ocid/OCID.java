package oracle.dbtools.common.ocid;

import java.util.regex.Pattern;

import oracle.dbtools.common.identifiers.TenantIdentifier;
import oracle.dbtools.common.util.CharSequenceMixin;

/**
 * Cloud resource identifier of the form
 * {@code ocid<version>.<resource type>.<realm>.[region][.future use].<unique id>}.
 */
public final class OCID extends CharSequenceMixin implements TenantIdentifier {

    private OCID(final CharSequence text) {
        super(text);
    }

    /**
     * Parse the text as an OCID.
     *
     * @throws IllegalArgumentException if the text does not have OCID syntax
     */
    public static OCID valueOf(final CharSequence text) {
        // A null text is rejected with the same exception as bad syntax.
        if (text == null || !SYNTAX.matcher(text).matches()) {
            throw new IllegalArgumentException("Not an OCID: " + text);
        }
        // Stored as a String, so later changes to a mutable text such as a StringBuilder do not
        // reach the OCID.
        return new OCID(text.toString());
    }

    /**
     * The region may be empty and case is ignored, so both ocid1.instance.oc1.phx.abc and
     * OCID1.tenancy.oc1..abc match.
     */
    private static final Pattern SYNTAX = Pattern
            .compile("ocid[0-9]+\\.[a-z0-9_-]+\\.[a-z0-9_-]+\\.[a-z0-9_-]*(\\.[a-z0-9_-]*)*\\.[a-z0-9_-]+",
                    Pattern.CASE_INSENSITIVE);

    private static final long serialVersionUID = 1L;
}
