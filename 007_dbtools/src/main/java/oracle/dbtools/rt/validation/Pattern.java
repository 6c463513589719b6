package oracle.dbtools.rt.validation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * The annotated text, when it has a value, must match the regular expression.
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target({ ElementType.FIELD, ElementType.ANNOTATION_TYPE })
@Constraint(validatedBy = Pattern.PatternValidator.class)
public @interface Pattern {

	String regexp();

	String message() default "{oracle.dbtools.rt.validation.Pattern.message}";

	/** Checks that a text matches the regular expression. */
	final class PatternValidator implements ConstraintValidator<Pattern, CharSequence> {
		@Override
		public void initialize(final Pattern constraint) {
			// Compiled in initialize, which runs for every value checked, because Validator makes
			// a new validator for each value.
			pattern = java.util.regex.Pattern.compile(constraint.regexp());
		}

		@Override
		public boolean isValid(final CharSequence value) {
			// Null passes, so pair this rule with NotNull to require a value. matches() needs the
			// whole text to match: "a+" rejects "aab".
			return value == null || pattern.matcher(value).matches();
		}

		private java.util.regex.Pattern pattern;
	}
}
