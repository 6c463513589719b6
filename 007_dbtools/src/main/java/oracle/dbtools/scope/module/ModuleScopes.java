/*
 * JDBC storage for module scopes, built on JDBCEntityProviderBase with the shared statements,
 * reader and writer. insert is overridden to bind audit values, run the insert call, and turn
 * missing returned keys into bad-request errors; update delegates to the base class. The service
 * properties register it as EntityStorage for ModuleScope.
 */
package oracle.dbtools.scope.module;

import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Map;

import oracle.dbtools.common.TranslatableMessage;
import oracle.dbtools.common.jdbc.JDBCCall;
import oracle.dbtools.common.service.model.Property;
import oracle.dbtools.common.service.model.Service;
import oracle.dbtools.common.txn.Transaction;
import oracle.dbtools.common.util.Closeables;
import oracle.dbtools.common.util.CompoundPrincipal;
import oracle.dbtools.common.util.Text;
import oracle.dbtools.rt.ResourceTemplateMessages;
import oracle.dbtools.rt.home.EntityStorage;
import oracle.dbtools.rt.home.tenants.TenantIdentifier;
import oracle.dbtools.rt.jdbc.entity.JDBCEntityProviderBase;
import oracle.dbtools.rt.jdbc.entity.JDBCIdentifiers;
import oracle.dbtools.http.errors.Reason;
import oracle.dbtools.rt.web.WebException;

/**
 * A provider of module scope assignments to tenants.
 */
@Service( provides =
{ ModuleScopesProvider.class, EntityStorage.class }, properties =
{ @Property(name = "oracle.dbtools.rt.home.EntityStorage", value = "oracle.dbtools.scope.module.ModuleScope") })
public class ModuleScopes extends JDBCEntityProviderBase<ModuleScope> implements ModuleScopesProvider {

    public ModuleScopes() {
        super(STATEMENTS, MODULE_SCOPE_READER, MODULE_SCOPE_WRITER);
    }

    @Override
    public ModuleScope insert(final Transaction txn, final CompoundPrincipal principal, final ModuleScope instance) {
        JDBCCall insert = null;
        try {
            // The creator columns are bound only when this upper-cased name is non-null.
            final String creator = Text.upper(principal.getName());
            // The created and updated columns share one timestamp.
            final Timestamp now = new Timestamp(System.currentTimeMillis());
            insert = jdbc().call(txn, stmts.insert());
            final Map<String, Object> params = writer.apply(instance);
            // Values derived from the principal are added after the writer's values.
            JDBCIdentifiers.bind(params, principal);
            if (creator != null) {
                params.put("created_by", creator);
                params.put("updated_by", creator);
            }
            params.put("created_on", now);
            params.put("updated_on", now);
            insert.bind(params);
            final Map<String, Object> keys = insert.execute();
            final Object key = keys.get("ID");
            // A null ID means no module row was updated: either the module already has a privilege
            // or no module row qualified.
            if (key == null) {
                throw WebException.badRequest(Reason.reason("scope", new TranslatableMessage(ResourceTemplateMessages.class, "ModuleScopes.1", "The specified privilege mapping already exists")));
            }
            final Object privilegeId = keys.get("privilege_id");
            // A null privilege_id means the module row was updated but the privilege name matched
            // nothing in the tenant. For example, scope "nope" on an unassigned module gives an ID
            // but no privilege_id.
            if (privilegeId == null) {
                throw WebException.badRequest(Reason.reason("scope", new TranslatableMessage(ResourceTemplateMessages.class, "ModuleScopes.0", "The named privilege does not exist")));
            }
            // The new identifier comes from the principal together with the keys the call
            // returned.
            final TenantIdentifier id = JDBCIdentifiers.generatedId(principal, keys);
            instance.id(id);
            return inserted(txn, principal, instance);
        } catch (final SQLException e) {
            throw WebException.internalError(e);
        } finally {
            Closeables.close(insert);
        }

    }

    @Override
    public ModuleScope update(final Transaction txn, final CompoundPrincipal principal, final ModuleScope instance) {
        return super.update(txn, principal, instance);
    }

    // These instance fields point to the static shared objects that were passed to the superclass
    // constructor.
    private final ModuleScopeStatements stmts = STATEMENTS;

    private final ModuleScopeWriter writer = MODULE_SCOPE_WRITER;

    private static final ModuleScopeReader MODULE_SCOPE_READER = new ModuleScopeReader();

    private static final ModuleScopeWriter MODULE_SCOPE_WRITER = new ModuleScopeWriter();

    private static final ModuleScopeStatements STATEMENTS = new ModuleScopeStatements();
}
