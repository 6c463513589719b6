/*
 * Looks up one privilege by name with a single query that joins it to its roles, and turns the
 * rows into an authorization constraint. The query gives one row per granted role, or one row with
 * a null role when no role is granted. That means the row count alone tells whether the privilege
 * exists. A privilege with both a label and a description becomes an end-user constraint carrying
 * them as untranslated text; otherwise it becomes a plain privilege constraint.
 */
package oracle.dbtools.rest.resource.modules.jdbc;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Named;

import oracle.dbtools.auth.privileges.EndUserAuthorizationConstraintImpl;
import oracle.dbtools.auth.privileges.PrivilegeConstraintImpl;
import oracle.dbtools.common.Translatables;
import oracle.dbtools.common.util.NullOrEmpty;
import oracle.dbtools.http.errors.ServletResponseException;
import oracle.dbtools.http.errors.jdbc.JDBCServletResponseExceptions;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.security.AuthorizationConstraint;

/**
 * The privileges the schema defines, read by name from USER_ORDS_PRIVILEGES with the roles that
 * USER_ORDS_PRIVILEGE_ROLES grants them.
 */
@Provides
public class JDBCPrivilegeConstraints {

    private static final String PRIVILEGE = "select p.label, p.description, r.name role_name\n"
            + "  from user_ords_privileges p\n"
            + "  left join user_ords_privilege_roles pr on pr.privilege_id = p.id\n"
            + "  left join user_ords_roles r on r.id = pr.role_id\n"
            + " where p.name = ?";

    private final Connection conn;

    @Inject
    JDBCPrivilegeConstraints(@Named("ords") Connection conn) {
        this.conn = conn;
    }

    /**
     * @param name the name of the privilege
     * @return the constraint that the privilege sets, or null when the schema has no such privilege
     */
    public AuthorizationConstraint privilege(String name) {
        // The statement is prepared on each call and closed by try-with-resources, while the
        // injected connection itself is left open.
        try (PreparedStatement ps = conn.prepareStatement(PRIVILEGE)) {
            ps.setString(1, name);
            try (ResultSet rs = ps.executeQuery()) {
                boolean found = false;
                String label = null;
                String description = null;
                List<String> roles = new ArrayList<>();
                // Every row repeats the same label and description, so the last row's values stand
                // for all; e.g. two granted roles give two rows and a roles list holding both
                // names.
                while (rs.next()) {
                    found = true;
                    label = rs.getString("label");
                    description = rs.getString("description");
                    String role = rs.getString("role_name");
                    if (role != null) {
                        roles.add(role);
                    }
                }
                // No rows means no privilege of that name; a privilege without roles still gives
                // one row with a null role, and so an empty role list.
                if (!found) {
                    return null;
                }
                if (NullOrEmpty.nullOrEmpty(label) || NullOrEmpty.nullOrEmpty(description)) {
                    return new PrivilegeConstraintImpl(name, roles);
                }
                return new EndUserAuthorizationConstraintImpl(name, roles, Translatables.notTranslatable(label),
                        Translatables.notTranslatable(description));
            }
        } catch (SQLException e) {
            // SQL failures are mapped to a servlet response exception and rethrown unchecked, so
            // callers declare no checked exception.
            throw ServletResponseException.undeclared(JDBCServletResponseExceptions.handle(e));
        }
    }
}
