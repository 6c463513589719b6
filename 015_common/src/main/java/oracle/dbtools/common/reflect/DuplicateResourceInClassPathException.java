package oracle.dbtools.common.reflect;

/**
 * Thrown when duplicate resources are found in the classpath.
 */
public class DuplicateResourceInClassPathException extends RuntimeException {
  private static final long serialVersionUID = -8236539764580111771L;
  /**
   * The message is this prefix followed by the duplicate path exactly as given.
   */
  private final static String message = "Duplicate resource found in classpath: "; 
  public DuplicateResourceInClassPathException(String duplicateResourcePath) {
    super(message + duplicateResourcePath);
  }
}
