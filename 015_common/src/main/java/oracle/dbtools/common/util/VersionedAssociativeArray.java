package oracle.dbtools.common.util;

/**
 * An {@link AssociativeArray} whose content can be replaced, one complete version at a time.
 */
public interface VersionedAssociativeArray<K, V> extends AssociativeArray<K, V> {

	/**
	 * A builder seeded with the current version; building it publishes the next version, or fails
	 * if another version was published meanwhile.
	 */
	VersionedBuilder<K, V> versionBuilder();

	/**
	 * Narrows build() so that building publishes and returns the next version.
	 */
	interface VersionedBuilder<K, V> extends AssociativeArrayBuilder<VersionedBuilder<K, V>, K, V> {
		@Override
		VersionedAssociativeArray<K, V> build();
	}
}
