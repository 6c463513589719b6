/*
 * Base class giving subclasses a QueryProvider field marked @Reference.
 */
package oracle.dbtools.common.query;

import oracle.dbtools.common.service.model.Reference;

public abstract class UsesQuery {
	@Reference
	protected QueryProvider query;
}
