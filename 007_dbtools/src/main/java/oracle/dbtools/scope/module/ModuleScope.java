/*
 * Tenant entity that pairs a module name with a scope (privilege) name. Readers fill it through
 * the fluent setters, which return the same instance. content() renders the pair as a one-row JSON
 * stream with the fields "module" and "scope".
 */
package oracle.dbtools.scope.module;

import java.io.InputStream;

import oracle.dbtools.common.query.ResultRow;
import oracle.dbtools.common.query.ResultRows;
import oracle.dbtools.rt.home.tenants.TenantEntityBase;
import oracle.dbtools.rt.json.query.JSONQueryStream;

/**
 * A scope associated with a module.
 */
public class ModuleScope extends TenantEntityBase {

    public ModuleScope() {
        super();
    }

    public ModuleScope(final String moduleName, final String scopeName) {
        this.moduleName = moduleName;
        this.scopeName = scopeName;
    }

    /**
     * @return a JSON stream of the resource
     */
    public InputStream content() {
        // The values are passed in the same order as FIELDS, so "module" gets moduleName and
        // "scope" gets scopeName.
        final ResultRow row = ResultRows.row(FIELDS, moduleName, scopeName);
        return new JSONQueryStream(row);
    }

    public String moduleName() {
        return moduleName;
    }

    public ModuleScope moduleName(final String moduleName) {
        this.moduleName = moduleName;
        return this;
    }

    public String scopeName() {
        return scopeName;
    }

    public ModuleScope scopeName(final String scopeName) {
        this.scopeName = scopeName;
        return this;
    }

    private String moduleName;

    private String scopeName;

    /**
     * These field names also match the property names that ModuleScopeJSONReader accepts.
     */
    private static String [] FIELDS =
    { "module", "scope" };
}
