package oracle.dbtools.common.tash;

import oracle.dbtools.common.util.Lookup;

/**
 * Compiles {@link TashTemplate}s.
 */
public interface TashTemplates {

	/**
	 * Compiles the text; partials are found by name in the lookup, which may be {@code null} when
	 * there are none.
	 */
	TashTemplate template(String text, Lookup<TashTemplate> partials);
}
