/*
 * Runtime-retained type annotation that declares a generator's pagination strategy; when the
 * annotation omits it, value() is PaginationStrategy.NONE.
 */
package oracle.dbtools.rest.resource.generator;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import oracle.dbtools.plugin.api.pagination.PaginationStrategy;

@Documented
@Retention(value=RetentionPolicy.RUNTIME)
@Target(value={ElementType.TYPE})
public @interface ResourceGeneratorPagination
{
  PaginationStrategy value() default PaginationStrategy.NONE;
}
