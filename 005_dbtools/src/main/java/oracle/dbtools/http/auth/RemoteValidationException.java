/*
 * Not-found error raised by RequestAuthorizationProvider.authorize when a remote-validation
 * constraint fails.
 */
package oracle.dbtools.http.auth;

import oracle.dbtools.http.errors.NotFoundException;

public class RemoteValidationException 
  extends NotFoundException
{
  public RemoteValidationException()
  {
    super(AUDIT);
  }

  private static final long serialVersionUID = -8904667861028931988L;
}
