package oracle.dbtools.rest;

/**
 * Message keys of the RESTful services; each constant's value is its key in the bundle
 * RestServicesMessages.properties beside this class.
 */
public class RestServicesMessages {
  /**
   * Each value must equal its key in the bundle, so renaming one needs a matching bundle change.
   */
  public static final String EmptyPayload = "EmptyPayload";
  public static final String InvalidFormatException = "InvalidFormatException";
}
