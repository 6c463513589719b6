package oracle.dbtools.plugin.api.di.annotations;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Orders services of the same type: lower rings come first, then higher values.
 */
@Target({ ElementType.TYPE })
@Retention(RetentionPolicy.RUNTIME)
@Documented
public @interface Priority {

	// Within one ring, higher values come first.
	int value() default 0;

	// Compared before value: a lower ring comes first whatever the value.
	int ring() default 0;
}
