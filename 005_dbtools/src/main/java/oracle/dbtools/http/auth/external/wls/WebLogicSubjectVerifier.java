package oracle.dbtools.http.auth.external.wls;

import java.security.Principal;

import javax.security.auth.Subject;
import javax.servlet.http.HttpServletRequest;

import oracle.dbtools.auth.container.wls.WebLogicSubjects;
import oracle.dbtools.auth.domain.IdentityDomain;
import oracle.dbtools.auth.principal.PartyPrincipals;
import oracle.dbtools.common.util.Iterables;
import oracle.dbtools.http.auth.IdentityDomains;
import oracle.dbtools.http.auth.external.ExternalContainerSession;
import oracle.dbtools.plugin.api.logging.Log;

import weblogic.security.Security;

/**
 * Turns the WebLogic security subject of the current thread into principals within the identity
 * domain of the request.
 */
public class WebLogicSubjectVerifier implements ExternalContainerSession {
    private final IdentityDomains identityDomains;
    private final WebLogicSubjects subjects;
    
    /**
     * Setup the application security.
     * @param log the logger
     * @param principals the party principals used to convert the subject
     * @param identityDomains resolves the identity domain of a request
     */
    public WebLogicSubjectVerifier(Log log, PartyPrincipals principals, IdentityDomains identityDomains) {
        this.subjects = new WebLogicSubjects(log, principals);
        this.identityDomains = identityDomains;
    }
    
    @Override
    public Iterable<Principal> containerPrincipal(HttpServletRequest request) {
        // The domain is resolved even when no subject turns out to exist.
        IdentityDomain identityDomain = identityDomains.identityDomain(request);
        Subject subject = getCurrentSubject();
        // No subject gives an empty principal set rather than null, which the caller treats as
        // unauthenticated.
        if (subject == null) {
            return Iterables.empty();
        }
        return subjects.toPrincipals(identityDomain, subject);
    }
	
    /** Returns the current WebLogic subject; overridable hook. */
    protected Subject getCurrentSubject() {
        // Subclasses can override this to supply the subject without the WebLogic runtime.
        return Security.getCurrentSubject();
    }
}
