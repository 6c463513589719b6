package oracle.dbtools.common.timing;

import java.util.logging.Level;

/**
 * Custom Java logging levels used for timing output.
 */
public class TimingLevel extends Level {

    private TimingLevel(final String name, final int level) {
        super(name, level);
    }

    /**
     * Return {@code true} if the {@link Level} is one of the timing levels.
     *
     * @param level the {@link Level} to be tested
     */
    public static boolean isTimingLevel(final Level level) {
        // Compares by integer value only, so any Level with the same value as a timing level also
        // counts.
        return TIMING.intValue() == level.intValue() || FINE_TIMING.intValue() == level.intValue();
    }

    /**
     * For example, with FINE at 500 this gives 550, placing TIMING between FINE and CONFIG (700).
     */
    public static final TimingLevel TIMING = new TimingLevel("TIMING", Level.FINE.intValue() + 50);
    /**
     * For example, with FINE at 500 this gives 450, just below FINE.
     */
    public static final TimingLevel FINE_TIMING = new TimingLevel("FINE_TIMING", Level.FINE.intValue() - 50);

    private static final long serialVersionUID = 6476184129009815137L;

}
