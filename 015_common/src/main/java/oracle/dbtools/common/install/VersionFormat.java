package oracle.dbtools.common.install;

/**
 * Compares product and schema versions such as {@code 23.4.0.r1234567}.
 */
public abstract class VersionFormat {

    private VersionFormat() {
        // Utility class
    }

    /**
     * @return true when {@code version} comes before {@code other}; the dot separated parts are
     *         compared by their numbers, a missing part counting as 0
     */
    public static boolean isEarlierVersion(final String version, final String other) {
        // Parts are split on literal dots after trimming, so a null version throws
        // NullPointerException.
        final String[] a = version.trim().split("\\.");
        final String[] b = other.trim().split("\\.");
        // The shorter version is padded with 0, so 23.4 equals 23.4.0 and is earlier than 23.4.1.
        for (int i = 0; i < Math.max(a.length, b.length); ++i) {
            final long x = i < a.length ? number(a[i]) : 0;
            final long y = i < b.length ? number(b[i]) : 0;
            if (x != y) {
                return x < y;
            }
        }
        return false;
    }

    /**
     * The digits of a part, so {@code r1234567} gives 1234567; 0 when it has none.
     */
    private static long number(final String part) {
        final String digits = part.replaceAll("[^0-9]", "");
        // Non-digits are dropped anywhere in the part, so 1a2 gives 12. At most 18 digits are
        // kept, which always fits a long.
        return digits.isEmpty() ? 0 : Long.parseLong(digits.length() > 18 ? digits.substring(0, 18) : digits);
    }
}
