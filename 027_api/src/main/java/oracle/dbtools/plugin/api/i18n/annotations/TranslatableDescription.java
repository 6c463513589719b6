package oracle.dbtools.plugin.api.i18n.annotations;

import java.lang.annotation.Documented;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * An annotation describing an element with a {@link TranslatableText},
 * based on the type and id configured herein.
 */
@Retention(RetentionPolicy.RUNTIME)
@Documented
public @interface TranslatableDescription {
   /**
    * Holds no id of its own; the nested TranslatableText supplies both the id and the type used to
    * find the text.
    */
   public TranslatableText value();
}
