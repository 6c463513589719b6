/*
 * Chains Substitutions: each one runs on the text the previous one returned, so a later pattern
 * can match what an earlier replacement wrote.
 */
package oracle.dbtools.common.regex;

import java.util.Arrays;
import java.util.List;

/**
 * Several {@link Substitution}s applied one after the other, in order.
 */
public final class Substitutions {

	public Substitutions(final Substitution... substitutions) {
		// Copying the array keeps the caller's later edits to it out of the chain.
		this.substitutions = Arrays.asList(substitutions.clone());
	}

	public String apply(final CharSequence text) {
		String result = text.toString();
		for (final Substitution s : substitutions) {
			result = s.apply(result);
		}
		return result;
	}

	private final List<Substitution> substitutions;
}
