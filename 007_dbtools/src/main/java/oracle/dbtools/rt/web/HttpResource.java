/*
 * A dispatched resource that supplies its response plus a version string used for ETag comparison.
 */
package oracle.dbtools.rt.web;

import java.io.IOException;

import oracle.dbtools.common.util.HasVersion;
import oracle.dbtools.rt.entity.Entity;

public interface HttpResource extends HasVersion, HasResponse {
	/** {@inheritDoc} */
	@Override
	Entity response(final RequestEntity request) throws IOException;
	String version();
}
