/*
 * Marker type for request identifiers; it adds nothing to Identifier.
 */
package oracle.dbtools.common.identifiers;

public interface RequestIdentifier extends Identifier {

}
