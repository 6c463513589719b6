/*
 * Exposes the reasons an error carries, as common Reason values.
 */
package oracle.dbtools.http.errors;

public interface HasReasons
{
	Iterable<? extends oracle.dbtools.common.errors.Reason> reasons();

}
