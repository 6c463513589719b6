/*
 * Accepts null, or any string that java.net.URI can parse; a parse failure makes the value invalid
 * rather than throwing.
 */
package oracle.dbtools.rt.uri;

import java.net.URI;
import java.net.URISyntaxException;

import oracle.dbtools.rt.validation.ConstraintValidator;

public class URIValidator implements ConstraintValidator<ValidURI, String>
{

  public URIValidator()
  {

  }

  @Override
  public void initialize(ValidURI validURI)
  {

  }

  @Override
  public boolean isValid(String value)
  {
    if (value == null)
    {
      return true;
    }
    try
    {
      new URI(value);
      return true;
    }
    catch (URISyntaxException e)
    {
      return false;
    }
  }
}
