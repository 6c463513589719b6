package oracle.dbtools.http.resources;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import oracle.dbtools.common.UnrecoverableException;
import oracle.dbtools.common.locale.Localization;
import oracle.dbtools.common.resources.Resource;
import oracle.dbtools.common.resources.Resources;
import oracle.dbtools.common.util.StreamCopy;

/**
 * Content Rules.
 *
 */
class ContentRules {

  // ------------------------------------------------------------ Constructors

  /**
   * Constructor.
   * @param resources the resources to read the rules file from
   */
  ContentRules(Resources resources) {
     // Rules come from the default localization. A missing rules file leaves the set empty, so
     // match returns null for every path.
     Resources defaultResources = Localization.defaultLocalization().resources(resources);
     Resource resource = defaultResources.get(RULES_FILE);
     if (resource != null) {
        try (InputStream in = resource.inputStream()) {
           rules.addAll(parse(in));
        } catch (IOException e) {
           // Read failures abort construction instead of leaving a partly filled rule set.
           throw UnrecoverableException.unrecoverable(e);
        }
     }
  }

  @Override
  public String toString() {
    StringBuilder builder = new StringBuilder();
    builder.append("ContentRules [rules=");
    builder.append(rules);
    builder.append("]");
    return builder.toString();
  }

  // ------------------------------------------------------------ Public Methods

  /**
   * Get the content rule that matches the given path.
   * @param path a URL path
   * @return a {@link ContentRule} that matches the path or null
   */
  ContentRule match(String path) {
    // The first matching rule in file order wins. The LinkedHashSet keeps that order and drops
    // duplicate rules.
    for (ContentRule rule : rules) {
      if (rule.matches(path))
        return rule;
    }
    return null;
  }

  // ----------------------------------------------------- Non-Public Methods

  /**
   * Parse rules from an input stream.
   * @param in an input stream providing a stream of rules interspersed by UNIX-style newlines
   * @return a list of content rules; empty if none found
   * @throws IOException if an I/O error is triggered while reading rules
   */
  private List<ContentRule> parse(InputStream in) throws IOException {
    List<ContentRule> rules = new ArrayList<>();
    String text = StreamCopy.string(in);
    // Splits on LF only; the trim below also strips a trailing CR from CRLF lines.
    String[] lines = text.split("\\n");
    for (String line : lines) {
      line = line.trim();
      // Only whole-line comments are recognised; a # later in the line is kept as part of the
      // rule.
      if (!line.isEmpty() && !line.startsWith(COMMENT_DELIMITER)) {
        ContentRule rule = parse(line);
        rule(rule);
      }
    }
    return rules;
  }

  /**
   * Parse a rule from a line of text.
   * @param text a line of text with fields separated by whitespace
   * @return a content rule or null if the line could not be parsed as a rule
   */
  private ContentRule parse(String text) {
    ContentRule rule = null;
    // Splits at the first run of whitespace, for example "a.js ignore, privilege:p1" gives pattern
    // "a.js" and params ["ignore", "privilege:p1"]. A line with no params yields null and is
    // skipped.
    String[] patternAndParams = text.split("\\s+", 2);
    if (patternAndParams.length == 2) {
      String pattern = patternAndParams[0];
      List<String> params = Collections.emptyList();
      params = Arrays.asList(patternAndParams[1].split(",\\s*"));
      if (params.size() > 0) {
        boolean ignore = false;
        String privilege = null;
        if (params.contains(IGNORE)) {
          ignore = true;
        }
        for (String param : params) {
          // If several privilege params appear, the last one wins.
          if (param.startsWith(PRIVILEGE_PREFIX)) {
            String id = param.substring(PRIVILEGE_PREFIX.length());
            privilege = id;
          }
        }
        rule = new ContentRule(pattern, ignore, privilege);
      }
    }
    return rule;
  }

  /**
   * Apply a rule.
   * @param rule a content rule
   */
  private void rule(ContentRule rule) {
    if (rule != null)
      rules.add(rule);
  }

  // -------------------------------------------------------------- Private Data

  private final Set<ContentRule> rules = new LinkedHashSet<>();

  // Syntax
  private static final String COMMENT_DELIMITER = "#";

  // aspects
  private static final String IGNORE = "ignore";
  private static final String PRIVILEGE_PREFIX = "privilege:";

  private static final String RULES_FILE = ".rules";
}
