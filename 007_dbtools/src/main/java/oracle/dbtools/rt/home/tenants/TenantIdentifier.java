package oracle.dbtools.rt.home.tenants;

import java.math.BigInteger;

import oracle.dbtools.rt.home.NumericIdentifiers;

/**
 * Tenant aware identifier, so it has two components: the id for the owning
 * tenant, and the entityId.
 * 
 */
public class TenantIdentifier
        implements
            Comparable<TenantIdentifier>,
            MaybeInternalIdentifier {

    /**
     * Support the hydration of these instances.
     */
    protected TenantIdentifier() {
        // Hydration placeholder: tenant -1 and entity 0, which prints as "-1|0".
        this(NumericIdentifiers.identifier(Integer.valueOf(-1)),
                NumericIdentifiers.identifier(Integer.valueOf(0)));
    }

    /**
     * Copy constructor
     * 
     * @param id
     */
    protected TenantIdentifier(final TenantIdentifier id) {
        this(id.tenantId(), id.entityId());
    }

    /**
     * @param tenantId
     * @param entityId
     * 
     * @throws NullPointerException if any argument is null.
     */
    public TenantIdentifier(final Number tenantId, final Number entityId) {
        if (tenantId == null || entityId == null) {
            throw new NullPointerException();
        }
        // Both parts become BigInteger, so Integer 5 and Long 5 compare, hash and print alike.
        this.tenantId = normalize(tenantId);
        this.entityId = normalize(entityId);
    }

    /**
     * Null; used as a parentId it marks a root entity.
     */
    public static final TenantIdentifier NO_PARENT = null;

    private static BigInteger normalize(final Number value) {
        return NumericIdentifiers.NUMERIC_IDENTIFIER_TYPE
                .cast(NumericIdentifiers.identifier(value));
    }

    private static Number valueOf(final String text) {
        return NumericIdentifiers.valueOf(text);
    }

    @Override
    public int compareTo(TenantIdentifier o) {
        // Orders by tenant first, then by entity id within the same tenant.
        int result = tenantId.compareTo(o.tenantId);
        if (result == 0) {
            result = entityId.compareTo(o.entityId);
        }
        return result;

    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        // Exact class match, so a subclass instance never equals a plain TenantIdentifier.
        if (getClass() != obj.getClass()) {
            return false;
        }
        TenantIdentifier other = (TenantIdentifier) obj;
        return equals(other);
    }

    /**
     * Typed equality test to avoid casting.
     * 
     * @param other
     * @return 'true' if the referenced instance represents the same persistent
     *         entity as the parameter.
     */
    public boolean equals(TenantIdentifier other) {
        // Equality follows compareTo, keeping it consistent with ordering.
        return other != null && 0 == compareTo(other);
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result
                + ((entityId == null) ? 0 : entityId.hashCode());
        result = prime * result
                + ((tenantId == null) ? 0 : tenantId.hashCode());
        return result;
    }

    @Override
    public boolean isInternal() {
        // Internal depends only on the tenant part, whatever the entity id.
        return INTERNAL.equals(tenantId);
    }

    @Override
    public String toString() {
        // Format is "tenant|entity", e.g. "10|42"; parseId reads this form back.
        StringBuilder builder = new StringBuilder();
        builder.append(tenantId);
        builder.append("|");
        builder.append(entityId);
        return builder.toString();
    }

    protected Number entityId() {
        return entityId;
    }

    protected Number tenantId() {
        return tenantId;
    }

    /**
     * Basic factory to promote use of identifier protocol.
     * 
     * @param tenantId
     * @param entityId
     * @return
     */
    protected static TenantIdentifier id(final Number tenantId,
                                         final Number entityId) {
        return new TenantIdentifier(tenantId, entityId);
    }

    /**
     * Factory to parse the generated string.
     * 
     * @param text
     * @return
     */
    public static TenantIdentifier parseId(final String text) {
        // Text without "|" throws ArrayIndexOutOfBoundsException, and segments after the second
        // are ignored.
        String[] segments = text.split("\\|");
        Number tenantId = valueOf(segments[0]);
        Number entityId = valueOf(segments[1]);

        return id(tenantId, entityId);
    }

    /**
     * Factory to promote the typed creation.
     * 
     * @param id The identifier to copy from.
     * @return New TenantIdentifier instance.
     * @throws NullPointerException if the parameter is null.
     */
    static TenantIdentifier id(final TenantIdentifier id) {
        if (id == null) {
            throw new NullPointerException();
        }
        return id(id.tenantId, id.entityId);
    }

    /** The Entity ID. */
    private final BigInteger entityId;
    /** The Tenant ID. */
    private final BigInteger tenantId;
    /**
     * Reserved tenant id that marks internal identifiers; see isInternal.
     */
    private static final Number INTERNAL = NumericIdentifiers
            .identifier(Long.valueOf(10));

}
