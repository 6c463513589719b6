/*
 * Marks a field, kept at run time, whose string value URIValidator checks for URI syntax; message
 * gives the default message key.
 */
package oracle.dbtools.rt.uri;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import oracle.dbtools.rt.validation.Constraint;

@Target(ElementType.FIELD)
@Retention(RetentionPolicy.RUNTIME)
@Documented
@Constraint(validatedBy = URIValidator.class)
public @interface ValidURI {

  String message() default "{oracle.dbtools.rt.uri.uriSyntaxError}";

}
