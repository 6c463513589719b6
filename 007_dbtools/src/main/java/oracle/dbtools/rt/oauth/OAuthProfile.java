/*
 * Gathers constants for the OAuth administration resources: URI templates for the client, role,
 * scope and module-scope collections under oauth2/, and a content type for each of them, all of
 * which are JSON.
 */
package oracle.dbtools.rt.oauth;

import oracle.dbtools.common.mime.ContentType;
import oracle.dbtools.rt.resource.collection.CollectionUriTemplates;
import oracle.dbtools.rt.web.ContentTypes;

public interface OAuthProfile
{
  CollectionUriTemplates CLIENT_URI_TEMPLATES = CollectionUriTemplates.collectionUriTemplates( "oauth2/clients" );
  /**
   * Module scope mappings sit one level deeper than the others, under oauth2/mappings/scopes.
   */
  CollectionUriTemplates MODULE_SCOPE_URI_TEMPLATES = CollectionUriTemplates.collectionUriTemplates( "oauth2/mappings/scopes" );
  ContentType OAUTH_CLIENT_JSON = ContentTypes.JSON;
  ContentType OAUTH_MODULE_SCOPE_JSON = ContentTypes.JSON;
  ContentType OAUTH_ROLE_JSON = ContentTypes.JSON;
  ContentType OAUTH_SCOPE_JSON = ContentTypes.JSON;
  CollectionUriTemplates ROLE_URI_TEMPLATES = CollectionUriTemplates.collectionUriTemplates( "oauth2/roles" );
  CollectionUriTemplates SCOPE_URI_TEMPLATES = CollectionUriTemplates.collectionUriTemplates( "oauth2/scopes" );
}
