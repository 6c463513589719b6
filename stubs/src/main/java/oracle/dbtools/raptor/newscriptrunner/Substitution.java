/* Stand-in for the maker's SQL tools substitution variables: replaces &name in a command by its defined value. */
package oracle.dbtools.raptor.newscriptrunner;

import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Replaces {@code &name}, {@code &&name} and either form followed by "." with the value the
 * context's substitution map holds for the name, in any case; nothing is replaced while substitution is off.
 */
public class Substitution {

    /** A substitution that cannot be made. */
    public static class SubstitutionException extends Exception {

        private static final long serialVersionUID = 1L;

        SubstitutionException(String message) {
            super(message);
        }
    }

    private final ScriptRunnerContext context;

    public Substitution(ScriptRunnerContext context) {
        this.context = context;
    }

    /** Replaces the variables in the command's text that runs. */
    public void replaceSubstitution(ISQLCommand cmd) throws SubstitutionException {
        if (cmd.getModifiedSQL() == null) {
            throw new SubstitutionException("the command has no text");
        }
        cmd.setModifiedSQL(replace(cmd.getModifiedSQL()));
    }

    @SuppressWarnings("unchecked")
    String replace(String sql) {
        if (!context.isSubstitutionOn()) {
            return sql;
        }
        for (Map.Entry<String, String> e : ((Map<String, String>) context.getMap()).entrySet()) {
            sql = Pattern.compile("&&?" + Pattern.quote(e.getKey()) + "(?![A-Za-z0-9_$#])\\.?", Pattern.CASE_INSENSITIVE)
                    .matcher(sql).replaceAll(Matcher.quoteReplacement(e.getValue()));
        }
        return sql;
    }
}
