package oracle.dbtools.standalone;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

abstract class URLPatterns {
    private URLPatterns() {
    }
    
    // We're only going to make quite limited use of the very general proper URL pattern syntax.
    
    static boolean matches(String pattern, String target) {
        Matcher m = EVERYTHING_PATTERN.matcher(pattern);
        if (m.matches())
            return true;
        m = PATH_PATTERN.matcher(pattern);
        if (m.matches()) {
            pattern = m.group(1);
            if (target.startsWith(pattern))
                return true;
            else
                return false;
        }
        m = EXTENSION_PATTERN.matcher(pattern);
        if (m.matches()) {
            // For "*.js" the group is ".js", so any target ending in ".js" matches.
            pattern = m.group(1);
            if (target.endsWith(pattern))
                return true;
            else
                return false;
        }
        return pattern.equals(target);
    }
    
    private static final Pattern EVERYTHING_PATTERN = Pattern.compile("^/\\*$");
    private static final Pattern EXTENSION_PATTERN = Pattern.compile("^\\*(\\..*)$");
    private static final Pattern PATH_PATTERN = Pattern.compile("^(/.*)/\\*$");
}
