package oracle.dbtools.rt.home;

import oracle.dbtools.rt.home.tenants.TenantEntity;

/**
 * Base of stored entities: each carries its own audit details.
 */
public abstract class BaseEntity implements TenantEntity {

	@Override
	public EntityMetaData metadata() {
		return metadata;
	}

	/**
	 * This is created with the entity and never replaced. Callers fill it in place through the
	 * returned reference.
	 */
	private final EntityMetaData metadata = new EntityMetaData();
}
