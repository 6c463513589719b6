package oracle.dbtools.common.identifiers;

/**
 * Text that identifies something; the root of the identifier types.
 */
public interface Identifier extends CharSequence {

}
