/*
 * Checks a template string by requiring every opening brace to begin a well-formed parameter: a
 * letter, then characters from the allowed class, then a closing brace. A null value counts as
 * valid.
 */
package oracle.dbtools.rt.uri;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import oracle.dbtools.rt.validation.ConstraintValidator;

public class URITemplateValidator implements ConstraintValidator<ValidURITemplate, String>
{
  @Override
  public void initialize(ValidURITemplate constraintAnnotation)
  {

  }

  @Override
  public boolean isValid(String value)
  {
    if (value == null)
    {
      return true;
    }

    Matcher m = START_PARAM.matcher(value);
    // Each brace is checked on its own from its own position, so '/a/{id}/b' passes while
    // '/a/{1x}' or a lone '{' fails.
    while (m.find())
    {
      int start = m.start();
      CharSequence restOfValue = value.subSequence(start, value.length());
      Matcher p = VALID_PARAM.matcher(restOfValue);
      if (!p.find())
      {
        return false;
      }
    }

    return true;
  }

  private static final Pattern START_PARAM = Pattern.compile("\\{");

  private static final Pattern VALID_PARAM = Pattern.compile("^\\{\\p{Alpha}[\\p{Alnum}|_|-]*?\\}");
}
