package oracle.dbtools.plugin.api.i18n.annotations;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * An annotation identifying translatable text by a type and a text
 * identifier, with optional arguments.
 */
@Retention(RetentionPolicy.RUNTIME)
@Documented
@Target(ElementType.ANNOTATION_TYPE)
public @interface TranslatableText {

   /**
    * The text translation identifier, used in conjunction with the
    * {@link #type()}.
    * @return The text identifier.
    */
   String id();

   /**
    * The type used to locate the translated text.
    * @return The type.
    */
   Class<?> type();

   /**
    * The arguments to use when formatting the translated text, in order.
    * @return The arguments, empty by default.
    */
   String[] arguments() default {};
}
