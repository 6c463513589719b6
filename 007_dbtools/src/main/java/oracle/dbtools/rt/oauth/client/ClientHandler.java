/*
 * Serves the HTML page for a single OAuth client on GET under ui/oauth2/clients/{id}, inside a
 * secure session for the OAUTH_CLIENTS logon realm. The page comes from the client.html template
 * at the same prefix. values() supplies the substitutions for that template: the variables decoded
 * from the request path, passed through TemplateResourceGenerator.globalProperties.
 */
package oracle.dbtools.rt.oauth.client;

import java.util.Map;

import oracle.dbtools.common.service.model.Service;
import oracle.dbtools.rt.authentication.LogonRealm;
import oracle.dbtools.rt.web.ContentTypes;
import oracle.dbtools.rt.web.HttpMethod;
import oracle.dbtools.rt.web.RequestEntity;
import oracle.dbtools.rt.web.RequestHandlerMetaData;
import oracle.dbtools.rt.web.ResourceDispatcher;
import oracle.dbtools.rt.web.TemplateRequestHandler;
import oracle.dbtools.rt.web.TemplateResourceGenerator;

@Service( provides = ResourceDispatcher.class )
public class ClientHandler extends TemplateRequestHandler
  {
    public ClientHandler()
      {
        super( META_DATA, TEMPLATE );
      }

    @Override
    protected Map<String,String> values(RequestEntity request)
      {
        Map<String,String> values = META_DATA.uriTemplate().decode( request.path() );
        // The map returned here replaces the decoded one, so the template receives whatever
        // globalProperties builds from the path values.
        values = TemplateResourceGenerator.globalProperties( values );
        return values;
      }

    /**
     * Package-visible so that the page URI and the location of its template stay under the same
     * prefix.
     */
    static final String URI_PREFIX = "ui/oauth2/clients/";

    private static final RequestHandlerMetaData META_DATA = secureSession( LogonRealm.OAUTH_CLIENTS, URI_PREFIX + "{id}",
      HttpMethod.GET );

    private static final TemplateResourceGenerator TEMPLATE = TemplateResourceGenerator.templateFromUrl( ContentTypes.HTML,
      URI_PREFIX + "client.html" );
  }
