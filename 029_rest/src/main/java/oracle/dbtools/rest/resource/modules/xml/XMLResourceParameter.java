package oracle.dbtools.rest.resource.modules.xml;

import oracle.dbtools.rest.resource.modules.ResourceParameter;

/**
 * Handler parameter read from module XML: the bind variable it sets, the name it has in the
 * request, where it is read from, its access and its type name.
 */
public interface XMLResourceParameter extends ResourceParameter {

  /** The access, IN, OUT or INOUT. */
  String access();

  /** The name of the bind variable. */
  String name();

  /** The name of the header or URI parameter, or null when it is the bind variable's name. */
  String alias();

  /** Where the value is read from, HEADER or URI. */
  String source();

  /** The type name, in the XML type system. */
  String type();
}
