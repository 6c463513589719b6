/*
 * Runtime-retained package annotation that names a privilege and lists its roles; roles defaults
 * to an empty array.
 */
package oracle.dbtools.plugin.api.security.annotations;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target({ ElementType.PACKAGE })
@Retention(RetentionPolicy.RUNTIME)
@Documented
@PackageQualified
public @interface Privilege {
	String name();

	String[] roles() default {};
}
