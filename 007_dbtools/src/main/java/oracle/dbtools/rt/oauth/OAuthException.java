/*
 * Carries an OAuth error code and an optional translatable description, and turns it into either a
 * JSON error response or a redirect that puts the error into the client's redirect URI. As a
 * ResponseException, response renders the JSON body in the request's preferred locales. The static
 * redirect methods instead build a temporary redirect whose query string or fragment holds the
 * error parameters. The constructor is private, so instances come only from the error factory,
 * with description chained on afterwards.
 */
package oracle.dbtools.rt.oauth;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import oracle.dbtools.common.TranslatableMessage;
import oracle.dbtools.common.util.Forms;
import oracle.dbtools.common.util.Pair;
import oracle.dbtools.plugin.api.i18n.Translatable;
import oracle.dbtools.rt.entity.Entities;
import oracle.dbtools.rt.entity.Entity;
import oracle.dbtools.rt.entity.EntityHeadersBuilder;
import oracle.dbtools.rt.locale.LocalePreference;
import oracle.dbtools.http.HttpHeader;
import oracle.dbtools.rt.web.HttpStatusCode;
import oracle.dbtools.rt.web.RedirectException;
import oracle.dbtools.rt.web.RequestEntity;
import oracle.dbtools.rt.web.ResponseException;
import oracle.dbtools.rt.web.WebException;

public class OAuthException extends ResponseException
{
  private final Error error;
  private Translatable description;

  private OAuthException( Error error )
  {
    this.error = error;
  }

  public Translatable description()
  {
    return description;
  }

  /**
   * Returns this so that a description can be chained onto error(...).
   */
  public OAuthException description( Translatable description )
  {
    this.description = description;
    return this;
  }

  public Error error()
  {
    return error;
  }

  @Override
  public Entity response( RequestEntity request )
    throws IOException
  {
    LocalePreference locale = LocalePreference.preference( request );
    return render( this, locale );
  }

  @Override
  public String toString()
  {
    StringBuilder builder = new StringBuilder();
    builder.append( "OAuthException [error=" );
    builder.append( error );
    builder.append( ", description=" );
    builder.append( description );
    builder.append( "]" );
    return builder.toString();
  }

  public static OAuthException error( Error error )
  {
    return new OAuthException( error );
  }

  /**
   * Takes names and values alternately, so an even count of arguments is expected; a pair whose
   * name or value is null is left out. For example, ("error", "access_denied", "state", null)
   * yields only error=access_denied.
   */
  public static WebException redirect( boolean useFragment, String redirectUri, String... parameterPairs )
  {
    List<Pair<String, String>> parameters = new ArrayList<>();
    for ( int i = 0; i < parameterPairs.length; i++ )
    {
      String name = parameterPairs[i];
      // Moves the index onto the value, so the loop's own increment then lands on the next name.
      String value = parameterPairs[++i];
      if ( null != name && null != value )
      {
        parameters.add( Pair.pair( name, value ) );
      }
    }
    return redirect( useFragment, redirectUri, parameters );
  }

  public static WebException redirect( boolean useFragment, String redirectUri, String state, OAuthException e )
  {
    List<Pair<String, String>> parameters = new ArrayList<>();
    // The enum name is lower-cased to form the error code, so INVALID_GRANT becomes invalid_grant.
    parameters.add( Pair.pair( "error", e.error.toString().toLowerCase() ) );
    Translatable description = e.description();
    if ( null != description )
    {
      parameters.add( Pair.pair( "error_description", description.toString() ) );
    }
    if ( null != state )
    {
      parameters.add( Pair.pair( "state", state ) );
    }
    // cause keeps this OAuth exception attached to the redirect that is returned.
    return redirect( useFragment, redirectUri, parameters ).cause( e );
  }

  public static Entity render( OAuthException e, Iterable<Locale> localePreference )
  {
    // Unlike the redirect form, which uses description.toString(), this form localizes the
    // description through the locale preference.
    Entity json = OAuthAuthorization.jsonEntity( "error", e.error.toString().toLowerCase(),
      "error_description", TranslatableMessage.toString( e.description, localePreference ) );
    EntityHeadersBuilder headers = Entities.headers();
    // Defaults to 400, and only INVALID_CLIENT switches it to 401 with a Basic challenge. The
    // chosen code is sent in the X-APEX-STATUS-CODE header alongside the JSON body.
    int statusCode = HttpStatusCode.BAD_REQUEST.statusCode();
    if ( Error.INVALID_CLIENT == e.error )
    {
      statusCode = HttpStatusCode.UNAUTHORIZED.statusCode();
      headers.header( HttpHeader.WWW_AUTHENTICATE, BASIC_CHALLENGE );
    }
    headers.header( "X-APEX-STATUS-CODE", Integer.toString( statusCode ) );
    return Entities.merge( json, headers.build() );
  }

  static WebException redirect( boolean useFragment, String redirectUri, List<Pair<String, String>> parameters )
  {
    if ( null == redirectUri )
    {
      // A null redirect URI is rejected up front; otherwise StringBuilder would append the text
      // null.
      throw new NullPointerException();
    }
    String encodedParameters = Forms.encode( parameters.iterator() );
    StringBuilder uri = new StringBuilder();
    uri.append( redirectUri );
    String delimiter = "?";
    if ( useFragment )
    {
      delimiter = "#";
    }
    // If the URI already contains the delimiter, the parameters are joined with '&' instead. For
    // example, "/cb?x=1" gives "/cb?x=1&error=...", while "/cb" with useFragment gives
    // "/cb#error=...".
    if ( -1 == uri.indexOf( delimiter ) )
    {
      uri.append( delimiter );
    }
    else
    {
      uri.append( '&' );
    }
    uri.append( encodedParameters );
    return RedirectException.temporaryRedirect( uri.toString() );
  }

  private static final long serialVersionUID = 806696797513975678L;
  private static final String BASIC_CHALLENGE = "Basic realm=\"OAuth2 Client\"";

  public enum Error
  {
    ACCESS_DENIED,
    INVALID_CLIENT,
    INVALID_GRANT,
    INVALID_REQUEST,
    INVALID_SCOPE,
    SERVER_ERROR,
    TEMPORARILY_UNAVAILABLE,
    UNAUTHORIZED_CLIENT,
    UNSUPPORTED_GRANT_TYPE,
    UNSUPPORTED_REPONSE_TYPE
  }
}
