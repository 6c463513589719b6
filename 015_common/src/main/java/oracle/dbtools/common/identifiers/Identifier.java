package oracle.dbtools.common.identifiers;

/**
 * An identifier: text that names something.
 */
public interface Identifier extends CharSequence {
}
