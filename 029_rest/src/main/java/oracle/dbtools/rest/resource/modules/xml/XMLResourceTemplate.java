package oracle.dbtools.rest.resource.modules.xml;

/**
 * Resource template read from module XML: its URI pattern, priority, entity tag setting and
 * handlers.
 */
public interface XMLResourceTemplate {

  /**
   * Sets a template's parts one at a time; build makes the template from what was set.
   */
  public static interface Builder {

    Builder add(Iterable<? extends XMLResourceHandler> handler);

    Builder add(XMLResourceHandler handler);

    XMLResourceTemplate build();

    Builder etag(String etag);

    Builder pattern(String pattern);

    Builder priority(int priority);
  }

  /**
   * Null when entity tags are off, empty when the tag comes from the generated response, else the
   * content digested to make the tag.
   */
  String etag();

  /**
   * The handlers of the template, one for each method it answers.
   */
  Iterable<? extends XMLResourceHandler> handlers();

  String pattern();

  int priority();
}
