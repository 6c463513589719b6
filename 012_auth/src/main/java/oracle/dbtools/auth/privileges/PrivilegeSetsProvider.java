/*
 * Collects privileges by name in insertion order in a mutable builder map. build() freezes a copy
 * of that map into an unmodifiable set. modify() starts a new builder from a copy of a built set,
 * so the set and the builder never share a map. The name-and-roles forms of add() create a
 * Privilege annotation instance and add it through the same path as add(Privilege).
 */
package oracle.dbtools.auth.privileges;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import oracle.dbtools.plugin.api.di.Annotations;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.security.PrivilegeSet;
import oracle.dbtools.plugin.api.security.PrivilegeSets;
import oracle.dbtools.plugin.api.security.annotations.Privilege;

/**
 * Builds privilege sets: privileges by name, each with the roles that hold it.
 */
@Provides
public class PrivilegeSetsProvider implements PrivilegeSets {

	@Override
	public PrivilegeSet.Builder builder() {
		return new SetBuilder(new LinkedHashMap<>());
	}

	private static final class Set implements PrivilegeSet {
		Set(Map<String, Privilege> privileges) {
			// Only a read-only view of the given map is wrapped; the map is not copied, so build()
			// and modify() pass in fresh copies.
			this.privileges = Collections.unmodifiableMap(privileges);
		}

		@Override
		public Privilege privilege(String name) {
			// Returns null for a name that is not in the set; PrivilegeConstraintsProvider relies
			// on this to move on to the next source.
			return privileges.get(name);
		}

		@Override
		public Builder modify() {
			// The builder gets its own copy, so changes made through it do not affect this set.
			return new SetBuilder(new LinkedHashMap<>(privileges));
		}

		private final Map<String, Privilege> privileges;
	}

	private static final class SetBuilder implements PrivilegeSet.Builder {
		SetBuilder(Map<String, Privilege> privileges) {
			this.privileges = privileges;
		}

		@Override
		public PrivilegeSet build() {
			// Copying here means later calls on this builder leave sets it has already built
			// unchanged.
			return new Set(new LinkedHashMap<>(privileges));
		}

		@Override
		public PrivilegeSet.Builder add(Privilege privilege) {
			// A privilege with the same name replaces the earlier one and keeps its position.
			privileges.put(privilege.name(), privilege);
			return this;
		}

		@Override
		public PrivilegeSet.Builder add(String name, String... roles) {
			// The name and roles become the name and roles properties of a Privilege annotation
			// instance, which is then added like any other privilege.
			return add(Annotations.instance().create(Privilege.class).property("name", name).property("roles", roles).build());
		}

		@Override
		public PrivilegeSet.Builder add(String name, Iterable<String> roles) {
			List<String> all = new ArrayList<>();
			// The iterable is read in full here, so later changes to it have no effect on the
			// privilege.
			roles.forEach(all::add);
			return add(name, all.toArray(new String[0]));
		}

		@Override
		public PrivilegeSet.Builder remove(String name) {
			// Removing a name that is not present does nothing.
			privileges.remove(name);
			return this;
		}

		@Override
		public PrivilegeSet.Builder clear() {
			privileges.clear();
			return this;
		}

		private final Map<String, Privilege> privileges;
	}
}
