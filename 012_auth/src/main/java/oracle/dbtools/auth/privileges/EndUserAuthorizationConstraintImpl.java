package oracle.dbtools.auth.privileges;

import oracle.dbtools.plugin.api.i18n.Translatable;
import oracle.dbtools.plugin.api.security.EndUserAuthorizationConstraint;

/**
 * A privilege with a label and description that can be shown to the end user asked to grant it.
 */
public class EndUserAuthorizationConstraintImpl extends PrivilegeConstraintImpl implements EndUserAuthorizationConstraint {

	private final Translatable label;
	private final Translatable description;

	/**
	 * Authorization and equality are inherited, so two instances that differ only in label or
	 * description are equal.
	 */
	public EndUserAuthorizationConstraintImpl(final String name, final Iterable<String> roles, final Translatable label,
			final Translatable description) {
		super(name, roles);
		this.label = label;
		this.description = description;
	}

	@Override
	public Translatable label() {
		return label;
	}

	@Override
	public Translatable description() {
		return description;
	}
}
