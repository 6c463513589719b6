package oracle.dbtools.auth.privileges;

import java.util.Arrays;

import javax.inject.Inject;

import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.security.AuthorizationConstraint;
import oracle.dbtools.plugin.api.security.HasPrivileges;
import oracle.dbtools.plugin.api.security.PrivilegeConstraints;
import oracle.dbtools.plugin.api.security.annotations.Privilege;

/**
 * The constraint of a privilege: its roles, as the first {@link HasPrivileges} that knows the
 * privilege declares them.
 */
@Provides
public class PrivilegeConstraintsProvider implements PrivilegeConstraints {

	@Inject
	PrivilegeConstraintsProvider(Iterable<HasPrivileges> privileges) {
		this.privileges = privileges;
	}

	/**
	 * @throws IllegalArgumentException if no privilege has that name
	 */
	@Override
	public AuthorizationConstraint constraint(String name) {
		// The first source that knows the name wins, so the order of the injected sources decides
		// between duplicates.
		for (HasPrivileges has : privileges) {
			Privilege privilege = has.privilege(name);
			if (privilege != null) {
				return new PrivilegeConstraintImpl(privilege.name(), Arrays.asList(privilege.roles()));
			}
		}
		// The message is just the requested name.
		throw new IllegalArgumentException(name);
	}

	private final Iterable<HasPrivileges> privileges;
}
