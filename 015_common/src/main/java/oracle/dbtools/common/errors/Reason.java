package oracle.dbtools.common.errors;

import java.util.Locale;

import oracle.dbtools.plugin.api.i18n.Translatable;

/**
 * Indicate the reason for a problem in the context of a specific target.
 *
 */
public class Reason implements Translatable {

    /**
     * Constructor, prefer {@link #of(String, Translatable)}.
     *
     * @param target
     *            The target, not translatable, this identifier should create a subset of values. For example it would
     *            be possible to find patterns such as {code}* ALL{code} and {code}* ONE_OF{code}. What's important is
     *            that two or more reasons can be grouped when not one. For example, one exception is because of the
     *             {@code Content-Transfer-Encoding} and that there is multiple values: {@code "application/json"} or
     *            {@code "multipart/form-data"}.
     * 
     * @param reason
     *            of problem, translatable explanation.
     */
    protected Reason(String target, Translatable reason) {
        // No null checks. A null reason makes both toString methods throw NullPointerException.
        this.target = target;
        this.reason = reason;
    }

    /**
     * Message about what is wrong about the {@link #target()}.
     * 
     * @return reason.
     */
    public Translatable reason() {
        return reason;
    }

    /**
     * A non-translatable field source of the problem should be possible to obtain certain patterns such as all
     * required, some required and so on.
     * 
     * @return target.
     */
    public String target() {
        return target;
    }

    @Override
    public String toString() {
        // A Reason renders only its explanation. The target never appears in text output, so
        // grouping by target must use target().
        return reason.toString();
    }

    @Override
    public String toString(Iterable<Locale> localePreference) {
        // The locale preference is forwarded unchanged to the wrapped explanation.
        return reason.toString(localePreference);
    }

    /**
     * Create a reason.
     * 
     * @param target
     *            The target, not translatable, this identifier should create a subset of values. For example it would
     *            be possible to find patterns such as {code}* ALL{code} and {code}* ONE_OF{code}. What's important is
     *            that two or more reasons can be grouped when not one. For example, one exception is because of the
     *             {@code Content-Transfer-Encoding} and that there is multiple values: {@code "application/json"} or
     *            {@code "multipart/form-data"}.
     * 
     * @param reason
     *            of problem, translatable explanation.
     * @return instance.
     */
    static public Reason of(String target, Translatable reason) {
        // Same as the constructor. The constructor is protected only so subclasses can call it.
        return new Reason(target, reason);
    }

    /**
     * Translatable explanation of the problem.
     */
    private final Translatable reason;

    /**
     * The source of the problem, not translatable. May be empty to indicate that the scope of the reason is generic.
     */
    private final String target;
}
