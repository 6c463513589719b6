/* Stand-in for the maker's SQL tools data type library (database types): a small working replacement. */
package oracle.dbtools.raptor.datatypes;

/**
 * How values of a data type are encoded in a JSON document: JSON for types whose values are JSON
 * text themselves.
 */
public enum EncodeAs {
    JSON
}
