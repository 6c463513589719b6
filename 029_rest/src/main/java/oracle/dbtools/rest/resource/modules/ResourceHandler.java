/*
 * Read-only view of a handler's acceptable values, type, content and declared parameters.
 */
package oracle.dbtools.rest.resource.modules;

public interface ResourceHandler {
  Iterable<String> acceptable();
  String type();
  ResourceHandlerContent content();
  Iterable<? extends ResourceParameter> parameters();
}
