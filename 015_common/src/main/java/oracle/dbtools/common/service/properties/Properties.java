package oracle.dbtools.common.service.properties;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Properties declared on a type, read by {@link PropertySelectors}.
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface Properties {
    /**
     * These are this package's Property, not the service model one.
     */
    Property[] value();
}
