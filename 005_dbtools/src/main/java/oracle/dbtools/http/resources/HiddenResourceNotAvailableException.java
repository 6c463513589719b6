package oracle.dbtools.http.resources;

/**
 * Thrown when a resource was not found.
 * We treat NotFound and Ignored exactly the same.
 */
public class HiddenResourceNotAvailableException extends ResourceNotFoundException {
  private static final long serialVersionUID = 8439290229452967420L;


  // --------------------------------------------------------- Constructors

  /**
   * Constructor.
   * @param path the path of the resource that's not found
   */
  HiddenResourceNotAvailableException(String path) {
    // Extends the not-found exception, so callers catching not-found also catch hidden resources
    // and report them the same way.
    super(path);
  }

}
