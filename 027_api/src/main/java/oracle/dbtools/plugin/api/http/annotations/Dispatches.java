/*
 * Annotation kept at run time and placed only on a type, grouping the path templates of one
 * servlet.
 */
package oracle.dbtools.plugin.api.http.annotations;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * The path templates whose requests a servlet handles.
 */
@Target({ ElementType.TYPE })
@Retention(RetentionPolicy.RUNTIME)
@Documented
public @interface Dispatches {
	// PathTemplate declares no targets, so it is used only nested in arrays like this one.
	PathTemplate[] value();
}
