/*
 * Key type for per-host validation caches; equals and hashCode decide which requests share a
 * cache.
 */
package oracle.dbtools.http.remote.validate;

public interface RemoteHostIdentifier {
	String PUBLIC_HOST_HEADER_NAME = "public-host";

	@Override
	boolean equals(Object object);

	@Override
	int hashCode();
}
