/*
 * Maps one role name to generated role names. If the source template matches, its decoded
 * parameters fill each target template in turn. The String and varargs constructors first compile
 * each template into a MatchingTemplate.
 */
package oracle.dbtools.auth.roles;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import oracle.dbtools.common.util.Iterables;
import oracle.dbtools.common.util.MatchingTemplate;

public class RoleNamePattern implements RoleMappingRule {
	final private MatchingTemplate from;
	final private Iterable<MatchingTemplate> to;

	public RoleNamePattern(MatchingTemplate _from, Iterable<MatchingTemplate> _to) {
		this.from = _from;
		this.to = _to;
	}

	public RoleNamePattern(String pattern, Iterable<String> _to) {
		this(pattern(pattern), patterns(_to));
	}

	public RoleNamePattern(String pattern, String... _to) {
		this(pattern, Iterables.iterable(_to));
	}

	@Override
	public Collection<String> matches(String _value) {
		// An insertion-ordered set keeps the target order and holds only one copy of a name that
		// several targets produce; a name that does not match gives an empty set.
		final Set<String> generatedRoles = new LinkedHashSet<>();
		if (from.matches(_value)) {
			final Map<String, String> params = from.decode(_value);
			for (MatchingTemplate pattern : to) {
				final String role = pattern.encode(params);
				generatedRoles.add(role);
			}
		}
		return generatedRoles;
	}
	
	private static MatchingTemplate pattern(String template) {
		return new MatchingTemplate(template);
	}
	
	/**
	 * Compiles the templates into a list once, so they are reused on every matches call.
	 */
	private static Iterable<MatchingTemplate> patterns(final Iterable<String> templates) {
		final List<MatchingTemplate> patterns = new ArrayList<>();
		for (String value : templates) {
			patterns.add(pattern(value));
		}
		return patterns;
	}
}
