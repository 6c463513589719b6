package oracle.dbtools.rt.validation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks an annotation as a validation rule: the fields it annotates are checked by the
 * validators it names, and by the rules that annotate it in turn.
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.ANNOTATION_TYPE)
public @interface Constraint {

	/** The validators that check a value against the rule. */
	Class<? extends ConstraintValidator<?, ?>>[] validatedBy();
}
