package oracle.dbtools.rt.home.tenants;

/**
 * A tenant identifier capable of recognizing internal identifiers.
 * 
 */
public interface MaybeInternalIdentifier {
    /**
     * True when the identifier's owning tenant is the reserved internal tenant.
     */
    boolean isInternal();
}
