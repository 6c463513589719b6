/*
 * Adapts a Realm to Jetty's LoginService. login looks the user up and checks the password, then
 * returns an identity whose subject holds the user, whose principal carries the user's groups as
 * roles, and whose role checks go back to the user. validate only checks that the user still
 * exists in the realm, so a user removed from it fails later validation.
 */
package oracle.dbtools.standalone;

import java.security.Principal;
import java.util.Arrays;
import java.util.Collections;

import javax.security.auth.Subject;
import javax.servlet.ServletRequest;

import org.apache.catalina.realm.GenericPrincipal;
import org.eclipse.jetty.security.IdentityService;
import org.eclipse.jetty.security.LoginService;
import org.eclipse.jetty.server.UserIdentity;

/**
 * The embedded server's login service: checks a user name and password against a {@link Realm}, and answers
 * role membership from the user's groups.
 */
class RealmLoginService implements LoginService {

    RealmLoginService(final Realm realm) {
        this.realm = realm;
    }

    @Override
    public String getName() {
        return realm.name();
    }

    @Override
    public UserIdentity login(final String username, final Object credentials, final ServletRequest request) {
        final User user = realm.user(username);
        // An unknown user, a missing credential or a wrong password all give null, meaning no
        // authenticated user.
        if (user == null || credentials == null || !user.validate(credentials.toString().toCharArray())) {
            return null;
        }
        final Subject subject = new Subject();
        subject.getPrincipals().add(user);
        // Made read-only so the principal set cannot change once the identity is handed out.
        subject.setReadOnly();
        // The principal carries the user's groups as its roles, as the container authenticators read them
        final Principal principal = new GenericPrincipal(user.getName(), null,
                user instanceof FileUser ? Arrays.asList(((FileUser) user).getGroups()) : Collections.<String>emptyList());
        return new UserIdentity() {
            @Override
            public Subject getSubject() {
                return subject;
            }

            @Override
            public Principal getUserPrincipal() {
                return principal;
            }

            @Override
            public boolean isUserInRole(final String role, final Scope scope) {
                // The scope argument is not consulted; membership comes from the user alone.
                return user.isInRole(role);
            }
        };
    }

    @Override
    public boolean validate(final UserIdentity user) {
        // Only existence is checked; the password is not asked for again.
        return realm.user(user.getUserPrincipal().getName()) != null;
    }

    @Override
    public IdentityService getIdentityService() {
        return identityService;
    }

    @Override
    public void setIdentityService(final IdentityService service) {
        this.identityService = service;
    }

    /**
     * No per-user state is held here, so logging out has nothing to release.
     */
    @Override
    public void logout(final UserIdentity user) {
    }

    private final Realm realm;
    /**
     * Set through setIdentityService and returned unchanged; nothing else in this class uses it.
     */
    private IdentityService identityService;
}
