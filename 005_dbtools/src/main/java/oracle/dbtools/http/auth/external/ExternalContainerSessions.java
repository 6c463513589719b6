/*
 * Turns the principals in the servlet container's security context into one role-based principal,
 * acting as an ExternalSessionVerifier. The constructor creates a container-specific
 * ExternalContainerSession only when WLS_SUBJECT_REQUIREMENTS reports it is available. On each
 * request, externalPrincipal asks that delegate for principals and folds them into one principal
 * through RoleBasedPrincipals.
 */
package oracle.dbtools.http.auth.external;

import java.security.Principal;

import javax.inject.Inject;
import javax.servlet.http.HttpServletRequest;

import oracle.dbtools.auth.RoleBasedPrincipal;
import oracle.dbtools.auth.RoleBasedPrincipals;
import oracle.dbtools.auth.principal.PartyPrincipals;
import oracle.dbtools.common.reflect.Requirements;
import oracle.dbtools.common.util.NullOrEmpty;
import oracle.dbtools.http.auth.IdentityDomains;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.logging.Log;

/**
 * ExternalContainerSessions will choose the appropriate container session to verify
 * external authentication.
 * <p>
 * If running under WebLogic it will use the WebLogic subject of the current request.
 */
@Provides
public class ExternalContainerSessions implements ExternalSessionVerifier {
    /**
     * Not final because it is set only when the requirements are met; otherwise it stays null, and
     * externalPrincipal checks for that first.
     */
    private ExternalContainerSession delegate;
    private final RoleBasedPrincipals roleBasedPrinicpals;

    @Inject
    ExternalContainerSessions(Log log, PartyPrincipals principals, IdentityDomains identityDomains, RoleBasedPrincipals roleBasedPrinicpals) {
      this.roleBasedPrinicpals = roleBasedPrinicpals;
        // The static WLS_SUBJECT_REQUIREMENTS is already initialised here even though it is
        // declared below, because static fields are set up before any constructor runs.
        if (WLS_SUBJECT_REQUIREMENTS.available()) {
            // Passes the three dependencies declared in WLS_SUBJECT_REQUIREMENTS, in the declared
            // order: Log, PartyPrincipals, IdentityDomains.
            delegate = (ExternalContainerSession)WLS_SUBJECT_REQUIREMENTS.instantiate(log, principals, identityDomains);
        }
    }
    
    @Override
    public RoleBasedPrincipal externalPrincipal(HttpServletRequest request) {
        // No container session could be created, so the container can never supply an external
        // principal.
        if (delegate == null) {
            return null;
        }
        
        Iterable<Principal> principals = delegate.containerPrincipal(request);
        
        // A null or an empty result both mean the container has no authenticated subject, so no
        // principal is built.
        if (NullOrEmpty.nullOrEmpty(principals)) {
            return null;
        }
        
        return roleBasedPrinicpals.principal(principals);
    }

    /** Look for a specific container session implementation we know about. */
    private static final Requirements WLS_SUBJECT_REQUIREMENTS 
       = Requirements.forClass("oracle.dbtools.http.auth.external.wls.WebLogicSubjectVerifier")
           .dependencies(Log.class, PartyPrincipals.class, IdentityDomains.class)
           .clazz("weblogic.security.Security")
              .method("getCurrentSubject")
           .clazz("weblogic.security.spi.WLSGroup")
           .clazz("weblogic.security.spi.WLSUser")
           .build();
}
