/*
 * Maps column names to their positions, one index per name given.
 */
package oracle.dbtools.rt.query;

public interface Projectable {

	int[] indices(String... names);
}
