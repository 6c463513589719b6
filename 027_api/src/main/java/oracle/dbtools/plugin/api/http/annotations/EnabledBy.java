package oracle.dbtools.plugin.api.http.annotations;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * The configuration settings that enable a servlet: all of them, or with {@link Condition#OR}
 * any of them, must be true.
 */
@Target({ ElementType.TYPE })
@Retention(RetentionPolicy.RUNTIME)
@Documented
public @interface EnabledBy {

	/**
	 * How the settings combine.
	 */
	enum Condition {
		AND,

		/**
		 * One true setting is enough.
		 */
		OR
	}

	String[] value();

	// AND by default: every listed setting must be true.
	Condition condition() default Condition.AND;
}
