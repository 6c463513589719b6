/*
 * Immutable handler values for templates read from module XML, made either through the Builder or
 * by copying any other handler implementation. Both the copy constructor and build() pass fresh
 * lists, which the private constructor wraps unmodifiable, so later builder calls or changes to
 * source iterables do not reach a built handler. Content holds either text or a parsed XML
 * document, and its modify() builder derives a changed copy without touching the original.
 */
package oracle.dbtools.rest.resource.modules.xml;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.w3c.dom.Document;

/**
 * Handler of a template read from module XML: the HTTP method it serves, its source type, page
 * size, accepted media types, content and parameters.
 */
class Handler implements XMLResourceHandler {

  private final List<String> acceptable;
  private final XMLResourceHandlerContent content;
  private final String method;
  private final int pageSize;
  private final List<XMLResourceParameter> parameters;
  private final String type;

  // Copies another handler, so a template holds only Handler instances.
  Handler(XMLResourceHandler handler) {
    // list() turns a null iterable into an empty list, so a source handler that gives no
    // acceptable types or parameters still yields empty lists.
    this(handler.method(), handler.type(), handler.pageSize(), list(handler.acceptable()), handler.content(),
        new ArrayList<XMLResourceParameter>(list(handler.parameters())));
  }

  private Handler(String method, String type, int pageSize, List<String> acceptable,
      XMLResourceHandlerContent content, List<XMLResourceParameter> parameters) {
    this.method = method;
    this.type = type;
    this.pageSize = pageSize;
    this.acceptable = Collections.unmodifiableList(acceptable);
    this.content = content;
    this.parameters = Collections.unmodifiableList(parameters);
  }

  @Override
  public Iterable<String> acceptable() {
    return acceptable;
  }

  @Override
  public XMLResourceHandlerContent content() {
    return content;
  }

  @Override
  public String method() {
    return method;
  }

  @Override
  public int pageSize() {
    return pageSize;
  }

  @Override
  public Iterable<? extends XMLResourceParameter> parameters() {
    return parameters;
  }

  @Override
  public String type() {
    return type;
  }

  @Override
  public boolean equals(Object obj) {
    // Only Handler instances can be equal, so a handler of another class with the same values
    // never equals a Handler; content takes no part in equality or the hash.
    if (!(obj instanceof Handler)) {
      return false;
    }
    Handler other = (Handler) obj;
    // String.valueOf turns a null type into "null", so two handlers without a type compare equal;
    // method is compared directly and must not be null.
    return method.equals(other.method) && String.valueOf(type).equals(String.valueOf(other.type))
        && pageSize == other.pageSize && acceptable.equals(other.acceptable) && parameters.equals(other.parameters);
  }

  @Override
  public int hashCode() {
    // Hashes exactly the five values that equals compares, keeping the hashes of equal handlers
    // equal; Arrays.hashCode accepts the null type.
    return Arrays.hashCode(new Object[] {method, type, pageSize, acceptable, parameters});
  }

  @Override
  public String toString() {
    return "Handler [method=" + method + ", type=" + type + ", pageSize=" + pageSize + "]";
  }

  static Builder builder() {
    return new Builder();
  }

  /**
   * Copies any iterable into a new mutable list, in iteration order; null gives an empty list.
   */
  private static <T> List<T> list(Iterable<? extends T> values) {
    List<T> list = new ArrayList<>();
    if (values != null) {
      for (T value : values) {
        list.add(value);
      }
    }
    return list;
  }

  /**
   * Collects a handler's settings; the method defaults to GET and the page size to -1 (the
   * module's).
   */
  static class Builder implements XMLResourceHandler.Builder {
    private final List<String> acceptable = new ArrayList<>();
    /**
     * Default content is text with a null value, so contentKind() reports TEXT and text() returns
     * null until content is set.
     */
    private XMLResourceHandlerContent content = new Content(null, null);
    private String method = "GET";
    private int pageSize = -1;
    private final List<XMLResourceParameter> parameters = new ArrayList<>();
    private String type;

    @Override
    public Builder acceptable(String... acceptable) {
      // Appends rather than replaces, so repeated calls accumulate media types in call order.
      this.acceptable.addAll(Arrays.asList(acceptable));
      return this;
    }

    @Override
    public Builder add(XMLResourceParameter parameter) {
      parameters.add(parameter);
      return this;
    }

    @Override
    public Builder add(Iterable<? extends XMLResourceParameter> parameters) {
      // Each element goes through add(parameter), so order and duplicates are both kept.
      for (XMLResourceParameter parameter : parameters) {
        add(parameter);
      }
      return this;
    }

    @Override
    public XMLResourceHandler build() {
      // Copies the lists, so the same builder can keep collecting and build further handlers
      // without changing ones already built.
      return new Handler(method, type, pageSize, new ArrayList<>(acceptable), content, new ArrayList<>(parameters));
    }

    @Override
    public Builder content(XMLResourceHandlerContent content) {
      this.content = content;
      return this;
    }

    @Override
    public Builder content(CharSequence text) {
      // A null text still gives TEXT content with a null value rather than failing.
      this.content = new Content(text == null ? null : text.toString(), null);
      return this;
    }

    @Override
    public Builder method(String method) {
      // Upper-cases the method so "get" and "GET" store the same value; a null method throws
      // NullPointerException here.
      this.method = method.toUpperCase();
      return this;
    }

    @Override
    public Builder pageSize(int pageSize) {
      this.pageSize = pageSize;
      return this;
    }

    @Override
    public Builder type(String type) {
      this.type = type;
      return this;
    }
  }

  /**
   * Handler content: an XML document when one was given, else text.
   */
  static final class Content implements XMLResourceHandlerContent {
    private final String text;
    private final Document xml;

    Content(String text, Document xml) {
      this.text = text;
      this.xml = xml;
    }

    @Override
    public ContentKind contentKind() {
      // The kind depends only on whether a document is present; content holding both text and a
      // document reports XML.
      return xml == null ? ContentKind.TEXT : ContentKind.XML;
    }

    @Override
    public String text() throws IllegalStateException {
      // Refuses when the content is XML, so callers are expected to check contentKind() first.
      if (xml != null) {
        throw new IllegalStateException("content is XML");
      }
      return text;
    }

    @Override
    public Document xml() {
      return xml;
    }

    @Override
    public Builder modify() {
      // The anonymous builder starts from this content's values and builds a new Content, leaving
      // this one unchanged.
      final Content existing = this;
      return new Builder() {
        private String text = existing.text;
        private Document xml = existing.xml;

        @Override
        public XMLResourceHandlerContent build() {
          return new Content(text, xml);
        }

        @Override
        public Builder text(String text) {
          this.text = text;
          // Setting text clears the document so the built content is TEXT; setting a document
          // below keeps the old text, but the document then decides the kind.
          this.xml = null;
          return this;
        }

        @Override
        public Builder xml(Document xml) {
          this.xml = xml;
          return this;
        }
      };
    }
  }
}
