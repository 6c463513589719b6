package oracle.dbtools.common.service.model;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a class as a service. The build's annotation processor lists every marked class in
 * {@code META-INF/oracle.dbtools.common.services}, where the service locators find them.
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface Service {

    /**
     * The types the service is offered as. When empty the service is offered as its own class.
     */
    Class<?>[] provides() default {};

    /**
     * Properties describing the service.
     */
    Property[] properties() default {};

    /**
     * Services of higher priority come first when several provide the same type.
     */
    int priority() default 0;

    /**
     * Whether the service is activated as soon as the services are set up.
     */
    boolean immediate() default false;
}
