package oracle.dbtools.plugin.api.cmdline.annotations;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import oracle.dbtools.plugin.api.i18n.annotations.TranslatableText;

/**
 * Names and describes a command line command, with its options and arguments.
 */
@Target({ ElementType.TYPE })
@Retention(RetentionPolicy.RUNTIME)
@Documented
public @interface Command {

	/** The command name typed on the command line. */
	String name();

	TranslatableText description();

	// Options and arguments both default to none.
	Option[] options() default {};

	Argument[] arguments() default {};

	/** Whether the command is listed in usage. */
	boolean documented() default true;

	/** Whether the command takes the raw arguments that follow its name. */
	boolean processArgs() default false;
}
