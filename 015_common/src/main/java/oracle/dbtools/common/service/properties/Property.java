package oracle.dbtools.common.service.properties;

import java.lang.annotation.Documented;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * A name and value pair declared in {@link Properties}.
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target({})
public @interface Property {
    // Usable only nested in Properties, as the empty target allows no direct use.
    String name();

    String value();
}
