/*
 * Abstract base for URL mapping targets; it adds no fields or behaviour of its own.
 */
package oracle.dbtools.url.mapping.db.targets;

import oracle.dbtools.url.mapping.URLMappingTarget;

/**
 * Base of {@link URLMappingTarget} implementations.
 */
public abstract class URLMappingTargetBase implements URLMappingTarget {

	protected URLMappingTargetBase() {
	}

}
