/*
 * Converts an authenticated WebLogic subject into party principals. The first is an end-user
 * principal whose name has the identity-domain prefix removed. It is followed by one role
 * principal for each WebLogic group the domain accepts as a role.
 */
package oracle.dbtools.auth.container.wls;

import java.security.Principal;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import javax.security.auth.Subject;

import oracle.dbtools.auth.AuthenticationResult;
import oracle.dbtools.auth.domain.IdentityDomain;
import oracle.dbtools.auth.principal.PartyPrincipal;
import oracle.dbtools.auth.principal.PartyPrincipals;
import oracle.dbtools.common.util.Iterables;
import oracle.dbtools.plugin.api.logging.Log;

import weblogic.security.spi.WLSGroup;
import weblogic.security.spi.WLSUser;

public class WebLogicSubjects {

	private final Log log;
	private final PartyPrincipals principals;

	public WebLogicSubjects(final Log log, final PartyPrincipals principals) {
		this.log = log;
		this.principals = principals;
	}

	public Iterable<Principal> toPrincipals(IdentityDomain identityDomain, final Subject subject) {
		Objects.requireNonNull(identityDomain);
		Objects.requireNonNull(subject);
		log.finest(subject.toString());
		// Only the first WLSUser is used; if there is none, the method returns null instead of a
		// principal list.
		WLSUser user = Iterables.first(subject.getPrincipals(WLSUser.class));
		if(user == null) {
			log.finest("Could not find a WLSUser in the subject");
			return null;
		}
		// A null name means the user name lacked the domain's prefix, so the subject is rejected
		// with the unknown result.
		String name = identityDomain.stripPrefixIfPresent(user.getName());
		if(name == null) {
			log.fine("Ignoring current WebLogic subject: " + subject + " because the user name lacks the expected identity domain prefix of: " + identityDomain);
			return AuthenticationResult.unknown();
		}
		List<Principal> all = new ArrayList<Principal>();
		PartyPrincipal userPrincipal = principals.endUser(name).identityDomain(identityDomain).build();
		all.add(userPrincipal);
		Set<WLSGroup> groups = subject.getPrincipals(WLSGroup.class);
		for (WLSGroup group: groups) {
			String roleName = group.getName();
			// Groups whose names the domain rejects as roles are skipped, so a user with no valid
			// groups yields a one-element list.
			if(identityDomain.isValidRole(roleName)) {
				PartyPrincipal role = principals.role(roleName);
				all.add(role);
			}
		}
		return all;
	}
}
