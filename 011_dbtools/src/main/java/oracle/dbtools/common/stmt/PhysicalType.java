package oracle.dbtools.common.stmt;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 
 * Annotates a type with the class of its physical representation.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface PhysicalType {
    /**
     * 
     * The physical class for the annotated type.
     * 
     * @return the physical class
     */
    Class<?> value();
}
