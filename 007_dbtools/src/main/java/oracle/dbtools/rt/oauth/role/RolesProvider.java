/*
 * Binds the generic entity storage contract to the Role type, adding nothing of its own.
 */
package oracle.dbtools.rt.oauth.role;

import oracle.dbtools.rt.home.EntityStorage;

public interface RolesProvider extends EntityStorage<Role> {

}
