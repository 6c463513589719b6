/*
 * Declares a runtime-visible rule that a field must hold a value, with a nested validator that the
 * rule names so a field-checking pass can find and run it.
 */
package oracle.dbtools.rt.validation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * The annotated field must have a value.
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target({ ElementType.FIELD, ElementType.ANNOTATION_TYPE })
@Constraint(validatedBy = NotNull.NotNullValidator.class)
public @interface NotNull {

	// The braces mark this default as a message key to look up, not literal text.
	String message() default "{oracle.dbtools.rt.validation.NotNull.message}";

	/** Checks that a value is not null. */
	final class NotNullValidator implements ConstraintValidator<NotNull, Object> {
		/**
		 * Nothing to set up, since the check reads no attributes of the annotation.
		 */
		@Override
		public void initialize(final NotNull constraint) {
		}

		@Override
		public boolean isValid(final Object value) {
			// Only null fails, so an empty string or an empty array passes.
			return value != null;
		}
	}
}
