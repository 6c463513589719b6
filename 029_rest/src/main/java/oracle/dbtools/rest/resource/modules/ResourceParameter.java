package oracle.dbtools.rest.resource.modules;

/**
 * A parameter of a resource handler.
 */
public interface ResourceParameter {

  /**
   * The type system a parameter's type name is written in.
   */
  enum TypeSystem {
    /**
     * Parameters read from module XML use the XML type system.
     */
    DATABASE, XML
  }
}
