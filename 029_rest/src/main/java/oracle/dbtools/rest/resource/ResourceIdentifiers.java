package oracle.dbtools.rest.resource;

/**
 * Encodes identifier values into one resource path segment.
 */
public interface ResourceIdentifiers {

  /* Encode to a ID resource segment. */

  public String encode(Object... identifiers);

  public String encode(Iterable<?> identifiers);

}
