package oracle.dbtools.rt;

import java.util.Set;

import oracle.dbtools.dispatch.DispatchScore;
import oracle.dbtools.http.dispatch.HasAllowedMethods;
import oracle.dbtools.rt.web.ResourceDispatcher;

/**
 * A dispatch score that also reports the HTTP methods allowed by the
 * matched resource template.
 */
class ResourceTemplatesAllowedMethodsScore extends ResourceTemplatesScore implements DispatchScore, HasAllowedMethods {

	ResourceTemplatesAllowedMethodsScore(ResourceDispatcher.Score score) {
		super(score);
	}

	@Override
	public Set<String> allowedMethods() {
		// Reports exactly the methods of the wrapped dispatcher score.
		return score.allowedMethods();
	}
}
