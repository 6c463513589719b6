package oracle.dbtools.rt.validation;

import java.lang.annotation.Annotation;

/**
 * Checks a value against one validation rule.
 *
 * @param <A> the rule's annotation
 * @param <T> the type of the values checked
 */
public interface ConstraintValidator<A extends Annotation, T> {

	/** Called once, with the annotation of the field checked, before {@link #isValid(Object)}. */
	void initialize(A constraint);

	/** True when the value keeps the rule. */
	boolean isValid(T value);
}
