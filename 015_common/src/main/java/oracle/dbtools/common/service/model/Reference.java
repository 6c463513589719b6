package oracle.dbtools.common.service.model;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a field of a {@link Service} to be set to the service of the field's type. When
 * properties are given, only a service declaring all of them is chosen.
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface Reference {
    /**
     * Empty selects any service of the field's type.
     */
    Property[] properties() default {};
}
