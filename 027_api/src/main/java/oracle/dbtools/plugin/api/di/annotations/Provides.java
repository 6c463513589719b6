package oracle.dbtools.plugin.api.di.annotations;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a service and the types it provides; none given means the types it implements.
 */
@Target({ ElementType.TYPE, ElementType.FIELD })
@Retention(RetentionPolicy.RUNTIME)
@Documented
public @interface Provides {

	// Empty by default, so a bare @Provides provides the types the class implements.
	Class<?>[] value() default {};
}
