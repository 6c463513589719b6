/*
 * Maps request paths to an OAuth scope for SQL Developer. When a path matches one of the
 * resource-module, scope, role or module-scope collection templates, it looks up the scope named
 * by SQL_DEVELOPER_SCOPE for the principal through the injected Scopes service and returns that
 * scope's id. Otherwise it returns null. The JavaPath enum wraps each template as a PathMatcher so
 * that all its constants can be combined once by PathMatchers.compose.
 */
package oracle.dbtools.rt.oauth.builtin.jdbc;

import oracle.dbtools.common.service.model.Reference;
import oracle.dbtools.common.service.model.Service;
import oracle.dbtools.common.util.CompoundPrincipal;
import oracle.dbtools.rt.home.tenants.TenantIdentifier;
import oracle.dbtools.rt.oauth.OAuthProfile;
import oracle.dbtools.rt.oauth.OAuthScopeProvider;
import oracle.dbtools.rt.oauth.scope.Scope;
import oracle.dbtools.rt.oauth.scope.Scopes;
import oracle.dbtools.rt.resource.templates.v2.ResourceTemplatesProfile;
import oracle.dbtools.rt.uri.PathMatcher;
import oracle.dbtools.rt.uri.PathMatchers;

@Service
public class SQLDeveloperScopePaths implements OAuthScopeProvider
  {
    @Reference
    private Scopes scopes;

    @Override
    public TenantIdentifier scopeForPath(CompoundPrincipal principal, String path)
      {
        if (SQL_DEVELOPER_PATHS.matches(path))
          return sqlDeveloperScope(principal);
        else
          return null;
      }

    private TenantIdentifier sqlDeveloperScope(CompoundPrincipal principal)
      {
          Scope scope = scopes.byScopeName(null, principal, SQL_DEVELOPER_SCOPE);
        // A missing scope also yields null, so a caller cannot tell a known path with no defined
        // scope apart from an unrelated path.
        if (scope == null)
          return null;
        else
          return scope.id();
      }
    
    /**
     * Each constant only forwards matches() to the template it wraps.
     */
    private static enum JavaPath implements PathMatcher
      {
        RESOURCE_MODULE_COLLECTION( ResourceTemplatesProfile.URI_TEMPLATES ),
        SCOPES_COLLECTION( OAuthProfile.SCOPE_URI_TEMPLATES ),
        ROLES_COLLECTION( OAuthProfile.ROLE_URI_TEMPLATES ),
        MODULE_SCOPES_COLLECTION( OAuthProfile.MODULE_SCOPE_URI_TEMPLATES );

        private final PathMatcher pathMatcher;

        private JavaPath(PathMatcher pathMatcher)
          {
            this.pathMatcher = pathMatcher;
          }

        @Override
        public boolean matches(String path)
          {
            return pathMatcher.matches(path);
          }
      }

    /**
     * Built from JavaPath.values(), so a constant added to the enum joins the matched paths
     * without further changes.
     */
    private static final PathMatcher SQL_DEVELOPER_PATHS = PathMatchers.compose( JavaPath.values() );

    private static final String SQL_DEVELOPER_SCOPE = "oracle.dbtools.sqldev";
  }
