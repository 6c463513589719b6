package oracle.dbtools.plugin.api.http.annotations;

import java.lang.annotation.Documented;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import oracle.dbtools.plugin.api.pagination.PaginationStrategy;
import oracle.dbtools.plugin.api.security.annotations.TransportPolicy;

/**
 * A request path pattern a servlet dispatches, with its name, methods and constraints. Empty
 * elements mean no constraint of that kind.
 */
@Target({})
@Retention(RetentionPolicy.RUNTIME)
@Documented
public @interface PathTemplate {
	/** The path pattern, e.g. {@code /items/:id}. */
	String value();

	/** The name the template is known by, empty for none. */
	String name() default "";

	/** The HTTP methods handled, empty for all. */
	String[] methods() default {};

	/** The privilege a caller must hold, empty for none. */
	String requiresPrivilege() default "";

	/** Whether the pattern may overlap other patterns. */
	boolean overlaps() default false;

	/** The request content types accepted, empty for any. */
	String[] accepts() default {};

	// No pagination unless stated.
	PaginationStrategy pagination() default PaginationStrategy.NONE;

	// Any transport unless stated.
	TransportPolicy transport() default TransportPolicy.ANY;

	// Empty by default, which puts no constraint on authentication schemes.
	HTTPAuthenticationScheme[] authSchemes() default {};
}
