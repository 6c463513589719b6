/*
 * Marker type for tenant identifiers; it adds nothing to Identifier.
 */
package oracle.dbtools.common.identifiers;

public interface TenantIdentifier extends Identifier {

}
