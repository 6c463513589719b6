/*
 * Reads resource handlers found at the profile's ETag path, allowing empty content.
 */
package oracle.dbtools.rt.resource.templates.v2;

class ETagReader
  extends ResourceHandlerReader
{
  ETagReader()
  {
    super(ResourceTemplatesProfile.ETAG_PATH, true);
  }
}
