/*
 * Builds one privilege when constructed, named by this package plus ConfigurationPrivilege and
 * granted to the Listener Administrator role, and answers lookups for that privilege by exact
 * name.
 */
package oracle.dbtools.conf.rest;

import javax.inject.Inject;

import oracle.dbtools.plugin.api.di.Annotations;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.security.HasPrivileges;
import oracle.dbtools.plugin.api.security.annotations.Privilege;

@Provides
public class ConfigPrivilegeProvider implements HasPrivileges {

	private final Privilege configPrivilege;

	@Inject
	ConfigPrivilegeProvider(Annotations annotations) {
		configPrivilege = privilege(annotations, "ConfigurationPrivilege", "Listener Administrator");
	}

	@Override
	public Privilege privilege(String name) {

		// Any other name, including null, yields null. The call to equals is made on the stored
		// name, so a null argument does not throw.
		if (configPrivilege.name().equals(name))
			return configPrivilege;

		return null;
	}

	private static Privilege privilege(Annotations annotations, String name, String... roles) {

		String pkg = ConfigPrivilegeProvider.class.getPackage().getName() + ".";
		return annotations.create(Privilege.class).property("name", pkg + name).property("roles", roles).build();
	}

}
