package oracle.dbtools.plugin.api.cmdline.annotations;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import oracle.dbtools.plugin.api.i18n.annotations.TranslatableText;

/**
 * A positional argument of a command; an array type takes any number of values.
 */
@Target({  })
@Retention(RetentionPolicy.RUNTIME)
@Documented
public @interface Argument {

	// The empty @Target means Argument can be used only as a value of Command.arguments.
	String name();

	TranslatableText description();

	// String unless set.
	Class<?> type() default String.class;
}
