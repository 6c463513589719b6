package oracle.dbtools.common.mime;

import java.util.LinkedHashSet;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * 
 * Functions for recognising standard content-types.
 *
 */
public interface ContentTypes
{

  /**
   * Determine the content-type for a resource, based on its path.
   * 
   * @param path
   *          path to a resource; may be null
   * @return the content-type for a resource with the specified path
   */
  ContentType contentTypeForPath(CharSequence path);

  /**
   * Get a content-type instance for "text/html".
   * 
   * @return "text/html" content-type instance
   */
  ContentType HTML = ContentType.contentType("text/html");

  /**
   * Get a content-type instance for "*"/"*+json".
   * 
   * @return "*"/"*+json" content-type instance
   */
  ContentType ANY_JSON_SUFFIX = ContentType.contentType("*/*+json");

  /**
   * Get a content-type instance for "text/*".
   * 
   * @return "text/*" content-type instance
   */
  ContentType ANY_TEXT = ContentType.contentType("text/*");

  /**
   * Get a content-type instance for "*"/"*+xml".
   * 
   * @return "*"/"*+xml" content-type instance
   */
  ContentType ANY_XML_SUFFIX = ContentType.contentType("*/*+xml");

  /**
   * Get a content-type instance for "text/csv".
   * 
   * @return "text/csv" content-type instance
   */
  ContentType CSV = ContentType.contentType("text/csv");

  /**
   * Get a content-type instance for "application/x-www-form-urlencoded".
   * 
   * @return "application/x-www-form-urlencoded" content-type instance
   */
  ContentType FORM_DATA = ContentType.contentType("application/x-www-form-urlencoded");

  /**
   * Get a content-type instance for "application/json".
   * 
   * @return "application/json" content-type instance
   */
  ContentType JSON = ContentType.contentType("application/json");

  /**
   * Get a content-type instance for "application/problem+json".
   * 
   * @return "application/problem+json" content-type instance
   */
  ContentType PROBLEM_JSON = ContentType.contentType("application/problem+json");

  /**
   * Get a content-type instance for "application/openapi+json".
   * 
   * @return "application/openapi+json" content-type instance
   */
  ContentType OPEN_API_JSON = ContentType.contentType("application/openapi+json");

  /**
   * Get a content-type instance for "application/vnd.oai.openapi+json; version=3.0".
   * 
   * @return "application/vnd.oai.openapi+json; version=3.0" content type instance
   */
  ContentType OPEN_API_V3_JSON = ContentType.contentType("application/vnd.oai.openapi+json;version=3.0");

 /**
   * Get a content-type instance for "application/vnd.oracle.resource+json; type=filter-form".
   * 
   * @return "application/vnd.oracle.resource+json; type=filter-form" content type instance
   */
  ContentType QUERY_FILTER = ContentType.contentType("application/vnd.oracle.resource+json;type=filter-form");

  /**
   * Get a content-type instance for "application/octet-stream;charset=UTF-8".
   * 
   * @return "application/octet-stream;charset=UTF-8" content type instance
   */
  ContentType STREAM = ContentType.contentType("application/octet-stream;charset=UTF-8");

  /**
   * Get a content-type instance for "text/plain".
   * 
   * @return "text/plain" content-type instance
   */
  ContentType TEXT = ContentType.contentType("text/plain");

  /**
   * Get a content-type instance for "content/unknown".
   * 
   * @return "content/unknown" content-type instance
   */
  ContentType UNKNOWN = ContentType.contentType("content/unknown");

  /**
   * Get a content-type instance for "text/xml".
   * 
   * @return "text/xml" content-type instance
   */
  ContentType XML = ContentType.contentType("text/xml");

  /**
   * Get a content-type instance for "application/sql".
   * 
   * @return "application/sql" content-type instance
   */
  ContentType SQL = ContentType.contentType("application/sql");

  /**
   * Known textual content-type instances: text/*, "*"/"*+json", "*"/"*+xml", application/x-www-form-urlencoded,
   * application/json, application/problem+json, text/xml, text/csv
   */
  Set<ContentType> TEXTUAL_CONTENT_TYPES = Stream.of(ANY_TEXT, //
    ANY_JSON_SUFFIX, //
    ANY_XML_SUFFIX, //
    FORM_DATA, //
    JSON, //
    PROBLEM_JSON, //
    XML, //
    CSV) //
    .collect(Collectors.toCollection(LinkedHashSet::new));

  /**
   * Determine whether a content type corresponds to a text type.
   * 
   * @param contentType
   *          content type to check; may be null
   * @return true if the content-type corresponds to a text type
   */
  static boolean isTextual(CharSequence contentType)
  {
    boolean isTextual = false;
    if (contentType != null)
    {
      // Throws IllegalArgumentException for text that is not a well-formed content type, rather
      // than returning false.
      ContentType actual = ContentType.contentType(contentType);
      for (ContentType textual: TEXTUAL_CONTENT_TYPES)
      {
        if (actual.matches(textual))
        {
          isTextual = true;
          break;
        }
      }
    }
    return isTextual;
  }


}
