/*
 * Immutable value holding a pool's modules, privileges and tenant, made only through the nested
 * builder. modify() copies the three current fields into a fresh builder, so a pool filter can
 * change one field and build a new pool while the original stays as it is. Any field never set on
 * the builder stays null in the pool.
 */
package oracle.dbtools.jdbc.pools;

import oracle.dbtools.common.identifiers.TenantIdentifier;

/**
 * A database pool as resolved for requests: its privileges and owning tenant.
 */
public final class JDBCPool {

    private final JDBCPoolModules modules;
    private final JDBCPoolPrivileges privileges;
    private final TenantIdentifier tenant;

    private JDBCPool(Builder b) {
        this.modules = b.modules;
        this.privileges = b.privileges;
        this.tenant = b.tenant;
    }

    public JDBCPoolModules modules() {
        return modules;
    }

    public JDBCPoolPrivileges privileges() {
        return privileges;
    }

    public TenantIdentifier tenant() {
        return tenant;
    }

    /**
     * The returned builder starts with this pool's fields; setting fields on it never changes this
     * instance.
     */
    public Builder modify() {
        Builder b = new Builder();
        b.modules = modules;
        b.privileges = privileges;
        b.tenant = tenant;
        return b;
    }

    public static Builder builder() {
        return new Builder();
    }

    public static final class Builder {
        private JDBCPoolModules modules;
        private JDBCPoolPrivileges privileges;
        private TenantIdentifier tenant;

        private Builder() {
        }

        public Builder modules(JDBCPoolModules modules) {
            this.modules = modules;
            return this;
        }

        public Builder privileges(JDBCPoolPrivileges privileges) {
            this.privileges = privileges;
            return this;
        }

        public Builder tenant(TenantIdentifier tenant) {
            this.tenant = tenant;
            return this;
        }

        /**
         * Each call builds a new pool from the builder's current fields, so one builder can yield
         * several pools.
         */
        public JDBCPool build() {
            return new JDBCPool(this);
        }
    }
}
