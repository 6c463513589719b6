package oracle.dbtools.common.service.model;

import java.lang.annotation.Documented;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * A name and value pair describing a {@link Service}, or selecting one in a {@link Reference}.
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target({})
public @interface Property {
    // The empty target allows this only nested as a value, inside Service or Reference.
    String name();

    String value();
}
