/*
 * Authenticates a request from HTTP headers. The header named by security.externalUserHeader
 * carries the user, and an optional header named by security.externalRolesHeader carries
 * comma-separated roles. A principal is built only when the user header is configured and present,
 * the user differs from security.externalUnauthenticatedUser, and the request passes cross-origin
 * validation. That validation uses constraints built once from
 * security.externalSessionTrustedOrigins. In every other case externalPrincipal returns null.
 */
package oracle.dbtools.http.auth.external;

import java.util.logging.Level;

import javax.inject.Inject;
import javax.inject.Named;
import javax.servlet.http.HttpServletRequest;

import oracle.dbtools.auth.RoleBasedPrincipal;
import oracle.dbtools.auth.RoleBasedPrincipals;
import oracle.dbtools.common.util.NullOrEmpty;
import oracle.dbtools.common.util.Text;
import oracle.dbtools.http.cors.CrossOriginRequests;
import oracle.dbtools.http.errors.ForbiddenException;
import oracle.dbtools.plugin.api.di.annotations.Optional;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.logging.Log;

/**
 * Authenticates the user and roles named in configured HTTP headers, for requests
 * coming from trusted origins.
 */
@Provides
public class HttpHeaderSession 
    implements ExternalSessionVerifier 
{
    private final Log log;
    private final RoleBasedPrincipals principals;
    private final CrossOriginRequests cors;
    private final String userHeader;
    private final String rolesHeader;
    /**
     * Built once at construction from the trusted-origins setting; when that setting yields no
     * origins, its policy is DENY.
     */
    private final ExternalSessionCrossOriginSharingConstraints crossOriginSharingConstraints;
    private final String unauthenticatedUser;
    
    /**
     * Accepts prebuilt constraints, so a caller can supply them directly instead of having the
     * trusted-origins setting parsed.
     */
    HttpHeaderSession(Log log, RoleBasedPrincipals 
                   principals, CrossOriginRequests cors, String userHeader, 
                   String rolesHeader, ExternalSessionCrossOriginSharingConstraints crossOriginSharingConstraints, String unauthenticatedUser) {
      this.log = log;
      this.principals = principals;
      this.cors = cors;
      this.userHeader = userHeader;
      this.rolesHeader = rolesHeader;
      this.crossOriginSharingConstraints = crossOriginSharingConstraints;
      this.unauthenticatedUser = unauthenticatedUser;
    }
    
    @Inject
    HttpHeaderSession(Log log, RoleBasedPrincipals principals, CrossOriginRequests cors, @Optional @Named("security.externalUserHeader") String userHeader, @Optional @Named("security.externalRolesHeader") String rolesHeader, @Optional @Named("security.externalSessionTrustedOrigins") String allowedOrigins, @Optional @Named("security.externalUnauthenticatedUser") String unauthenticatedUser) {
      // Parses the trusted-origins setting into constraints, then delegates to the full
      // constructor.
      this(log, principals, cors, userHeader, rolesHeader, crossOriginSharingConstraints(allowedOrigins), unauthenticatedUser);
    }

    @Override
    public RoleBasedPrincipal externalPrincipal(HttpServletRequest request) {
      // With no user header configured this verifier is inactive and falls through to return null.
      if (!NullOrEmpty.nullOrEmpty(userHeader)) {
        final String user = request.getHeader(userHeader);
        // A missing or empty user, or one equal to the configured unauthenticated user, is treated
        // as anonymous. When unauthenticatedUser is null, equals is false, so only the empty check
        // applies.
        if (NullOrEmpty.nullOrEmpty(user) || user.equals(unauthenticatedUser)) {
          return null;
        }
        
        // Defaults to no roles, so a principal can still be built when no roles header is
        // configured.
        String[] roles = {};
        if (!NullOrEmpty.nullOrEmpty(rolesHeader)) {
          String text = request.getHeader(rolesHeader);
          roles = Text.commaDelimited(text);
        }
        
        try {
          // Origin validation runs after the headers are read but before the principal is built. A
          // ForbiddenException here skips principal creation entirely.
          cors.validateRequest(this.crossOriginSharingConstraints, request);
          RoleBasedPrincipal principal = principals.builder(user).add(roles).build();
          if (log.isLoggable(Level.FINE)) {
            log.fine("Authenticated external user as: " + principal);
          }
          return principal;
        }
        catch (ForbiddenException e) {
          log.fine(new StringBuilder()
            .append("Not authenticating external user: ")
            .append(user)
            .append(" because the request origin is not a member of the trusted origins specified by the ")
            .append("security.externalSessionTrustedOrigins")
            .append(" setting")
            .toString()
          );
        }
      }
      
      return null;
    }
    
    /**
     * Static so the injected constructor can call it inside its this(...) call, before the
     * instance exists.
     */
    private final static ExternalSessionCrossOriginSharingConstraints crossOriginSharingConstraints(String allowedOrigins) {
      return new ExternalSessionCrossOriginSharingConstraints(Text.commaDelimited(allowedOrigins));    
    }
}
