/*
 * Lets an entity expose and set the identifier of the entity it is nested under.
 */
package oracle.dbtools.rt.home;

import oracle.dbtools.rt.home.tenants.TenantIdentifier;

public interface HasParent {

	TenantIdentifier parentId();

	void parentId(TenantIdentifier parentId);
}
