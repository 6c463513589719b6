package oracle.dbtools.rt.web;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import oracle.dbtools.rt.validation.Constraint;
import oracle.dbtools.rt.validation.Pattern;

/**
 * The annotated element must be a string containing a valid content type.
 */
@Target(ElementType.FIELD)
@Retention(RetentionPolicy.RUNTIME)
@Documented
@Pattern(regexp = "^(\\w+|\\*)/([\\w\\.\\+-]+|\\*|\\*\\+\\w+)(;\\s*(.+))?$")
@Constraint(validatedBy =
{})
public @interface ValidContentType
{
}
