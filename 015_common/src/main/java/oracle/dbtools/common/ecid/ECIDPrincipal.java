/*
 * Wraps an ECID as a Principal. Equality and hash code compare the ECID's text through getName, so
 * two principals holding different ECID objects with the same text are equal. A principal with a
 * null ECID has a null name and equals only another such principal.
 */
package oracle.dbtools.common.ecid;

import java.io.Serializable;
import java.security.Principal;
import java.util.Objects;

/**
 * Principal naming the {@link ECID} of the request it takes part in.
 */
public class ECIDPrincipal implements Principal, Serializable {

    public ECIDPrincipal(final ECID ecid) {
        this.ecid = ecid;
    }

    public ECID ecid() {
        return ecid;
    }

    @Override
    public String getName() {
        return ecid == null ? null : ecid.toString();
    }

    @Override
    public boolean equals(final Object obj) {
        return obj instanceof ECIDPrincipal && Objects.equals(getName(), ((ECIDPrincipal) obj).getName());
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(getName());
    }

    @Override
    public String toString() {
        return "ECIDPrincipal [" + ecid + "]";
    }

    private final ECID ecid;
    private static final long serialVersionUID = 1L;
}
