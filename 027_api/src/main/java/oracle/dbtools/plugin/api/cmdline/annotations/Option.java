package oracle.dbtools.plugin.api.cmdline.annotations;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import oracle.dbtools.plugin.api.i18n.annotations.TranslatableText;

/**
 * A named option of a command.
 */
@Target({  })
@Retention(RetentionPolicy.RUNTIME)
@Documented
public @interface Option {

	// As with Argument, the empty @Target lets Option appear only within Command.options.
	String name();

	TranslatableText description();

	// String unless set.
	Class<?> type() default String.class;

	/** Whether the option is followed by a value. */
	boolean hasArgument() default true;
}
