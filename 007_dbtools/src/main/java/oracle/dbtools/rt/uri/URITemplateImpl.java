/*
 * Turns a path template with parameter names between braces into an anchored regular expression,
 * then uses it to test paths, pull out parameter values and rank templates. getParameters builds
 * the parameter list and the pattern in one pass. A null pattern means there are no usable
 * parameters, and matching then falls back to exact string equality.
 */
package oracle.dbtools.rt.uri;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;

import oracle.dbtools.common.util.Template;
import oracle.dbtools.common.util.URLEncoding;

class URITemplateImpl extends Template implements URITemplate
{
  /**
   * Set only by getParameters, and only when at least one parameter was found; hasParameters and
   * matcher depend on this, so matcher must not run while it is null.
   */
  private Pattern pattern;
  private final int priority;

  URITemplateImpl(final String template)
  {
    this(template, 0);
  }

  URITemplateImpl(final String template, final int priority)
  {
    super(template);
    this.priority = priority;
  }

  @Override
  public int compareTo(final URITemplate o)
  {
    // fewer parameters means more of the URI is matched literally, so it ranks higher
    int compare = this.priority - o.priority();
    if (compare == 0)
    {
      // Example: this has one parameter and o has two, so 2 - 1 = 1 and this compares greater;
      // equal counts fall through to reversed text order.
      compare = o.parameters().size() - this.parameters().size();
      if (compare == 0)
      {
        return o.toString().compareTo(this.toString());
      }
    }
    return compare;
  }

  @Override
  public Map<String, String> decode(final HttpServletRequest request)
  {
    final String path = path(request);
    return decode(path);
  }

  @Override
  public Map<String, String> decode(final String uri)
  {
    if(null == uri)
    {
      throw new NullPointerException("uri cannot be null");
    }
    final Map<String, String> values = new LinkedHashMap<String, String>();
    if (hasParameters())
    {
      // Each parameter adds exactly one capture group and literal parentheses are escaped, so
      // group i + 1 holds parameter i: '/orders/{id}' compiles to '^/orders/(.+?)$', and
      // '/orders/42' yields id=42. A path that does not match gives an empty map.
      final Matcher m = matcher(uri);
      if (m.matches())
      {
        for (int i = 0; i < m.groupCount(); i++)
        {
          final String match = m.group(i + 1); // groups are 1-based
          values.put(parameter(i), URLEncoding.decode(match));
        }
      }
    }
    return values;
  }

  @SuppressWarnings("PMD.UnnecessaryOverridingMethod")
  @Override
  public String encode(final Map<String, String> values)
  {
    return super.encode(values);
  }

  @Override
  public boolean matches(final String path)
  {
    if (hasParameters())
    {
      final Matcher m = matcher(path);
      return m.matches();
    }
    // A purely literal template matches only an identical path.
    return template().equals(path);
  }

  @Override
  public int priority()
  {
    return this.priority;
  }

  @Override
  protected List<String> getParameters(final String template)
  {
    final List<String> parameters = new ArrayList<String>();
    // Templates over MAX_TEMPLATE characters are not scanned, so they get no pattern and match
    // only by equality.
    if (template.length() > MAX_TEMPLATE)
    {
      return parameters;
    }
    StringBuilder parameter = null;
    final StringBuilder escaped = new StringBuilder(template.length() + 10);
    for (int i = 0; i < template.length(); i++)
    {
      final int c = template.charAt(i);
      // Character 0x7b, the opening brace, starts a name only when none is open; a second one
      // inside a name fails the name-character check.
      if (isParameterOpen(c) && parameter == null)
      {
        parameter = new StringBuilder();
      }
      else if (parameter == null)
      {
        escapeMetaCharacters(escaped, c);
      }
      else if (isParameterClose(c))
      {
        // Names within MAX_PARAMETER_NAME characters become a lazy capture group; longer ones are
        // written back as literal text.
        if (MAX_PARAMETER_NAME >= parameter.length())
        {
          parameters.add(parameter.toString());
          escaped.append("(.+?)");
        }
        else
        {
          notLegalParameter(escaped, parameter);
        }
        parameter = null;
      }
      else
      {
        parameter.append((char) c);
        // The offset is the position within the name, so the first character must be a letter; on
        // an illegal character the brace and the name so far are emitted literally, and scanning
        // resumes in literal mode.
        if (!legalParameterCharacter(parameter.length() - 1, c))
        {
          notLegalParameter(escaped, parameter);
          parameter = null;
        }
      }
    }
    // A name left open at the end, as in '/a/{id', is kept as literal text.
    if (parameter != null)
    {
      notLegalParameter(escaped, parameter);
    }
    if (!parameters.isEmpty())
    {
      escaped.append("$");
      escaped.insert(0, "^");
      pattern = Pattern.compile(escaped.toString());
    }
    return parameters;
  }

  /**
   * META_CHARS and ESCAPED_META_CHARS are parallel arrays of equal length, so they must stay in
   * the same order; null means no escape is needed.
   */
  private String escapeMetaCharacters(final int c)
  {
    for (int i = 0; i < META_CHARS.length; i++)
    {
      if (META_CHARS[i] == c)
      {
        return ESCAPED_META_CHARS[i];
      }
    }
    return null;
  }

  private void escapeMetaCharacters(final StringBuilder escaped, final int c)
  {
    final String metacharacter = escapeMetaCharacters(c);
    if (metacharacter == null)
    {
      escaped.append((char) c);
    }
    else
    {
      escaped.append(metacharacter);
    }
  }

  private boolean hasParameters()
  {
    return pattern != null;
  }

  @SuppressWarnings({ "PMD.FinalParameter" })
  private boolean isParameterClose(int c)
  {
    return 0x7d == c;
  }

  @SuppressWarnings({ "PMD.FinalParameter" })
  private boolean isParameterOpen(int c)
  {
    return 0x7b == c;
  }

  private boolean legalParameterCharacter(final int parameterNameOffset, final int c)
  {
    if (parameterNameOffset == 0)
    {
      return Character.isLetter(c);
    }
    return 0x5f == c /* '_' */ || 0x2d == c /* '-' */ || 0x2e == c /* '.' */ || Character.isLetter(c) || Character.isDigit(c);
  }

  private Matcher matcher(final String text)
  {
    return pattern.matcher(text);
  }

  private void notLegalParameter(final StringBuilder escaped, final StringBuilder parameter)
  {
    final String notReallyParameter = parameter.toString();
    escaped.append("\\{");
    for (int j = 0; j < notReallyParameter.length(); j++)
    {
      final int p = notReallyParameter.charAt(j);
      escapeMetaCharacters(escaped, p);
    }
  }

  /**
   * With context path '/app', URI '/app/orders/1' and query 'x=1', this returns '/orders/1?x=1'.
   */
  private static String path(final HttpServletRequest req)
  {
    String path = req.getRequestURI();
    path = path.substring(req.getContextPath().length());
    final String queryString = req.getQueryString();
    if (queryString != null)
    {
      path += "?" + queryString;
    }
    if (!path.startsWith("/"))
    {
      path = "/" + path;
    }
    return path;
  }

  private static final String[] ESCAPED_META_CHARS = { "\\<", "\\(", "\\[", "\\{", "\\\\", "\\^", "\\-", "\\=", "\\$", "\\!", "\\|", "\\]", "\\}", "\\)", "\\?", "\\*", "\\+", "\\.", "\\>" };

  private static final int MAX_PARAMETER_NAME = 100;
  private static final int MAX_TEMPLATE = 2000;
  private static final char[] META_CHARS = "<([{\\^-=$!|]})?*+.>".toCharArray();

}
