/*
 * Runtime-retained type annotation giving a generator its translatable label and description, an
 * optional example that defaults to empty, and an APEX support flag that defaults to false.
 */
package oracle.dbtools.rest.resource.generator;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import oracle.dbtools.plugin.api.i18n.annotations.TranslatableText;

@Retention(value=RetentionPolicy.RUNTIME)
@Target(value={ElementType.TYPE})
@Documented
public @interface ResourceGeneratorDescription
{
  TranslatableText label();
  TranslatableText description();
  String example() default "";
  boolean supportsApex() default false;
}
