/*
 * Maps each URI component to its normalization: scheme and host are lowercased, an empty host
 * becomes null, and the other components are percent-escaped by a WebURIEncoder built from their
 * character mask. A null value is returned unchanged.
 */
package oracle.dbtools.common.uri;

public enum WebURIElement {
  FRAGMENT          (new WebURIEncoder(WebURICharacterMasks.fragment())),
  HOST              (null),
  PATH              (new WebURIEncoder(WebURICharacterMasks.path())),
  /**
   * Query values escape a space as "+" instead of the default "%20".
   */
  QUERY             (new WebURIEncoder(WebURICharacterMasks.query(), "+")),
  SCHEME            (null),
  SCHEME_SPECIFIC_PART(new WebURIEncoder(WebURICharacterMasks.opaque()));

  WebURIElement(WebURIEncoder encoder) {
    this.encoder = encoder;
  }

  public String normalize(String value) {
    String s;
    if (null == value) {
      s = value;
    } else switch (this) {
      case SCHEME:
        s = normalizeScheme(value);
        break;
      case HOST:
        s = normalizeHost(value);
        break;
      default:
        s = encoder.encode(value);
    }
    return s;
  }

  private String normalizeHost(String value) {
    String host;
    if (value.isEmpty()) {
      host = null;
    } else {
      host = value.toLowerCase();
    }
    return host;
  }

  private String normalizeScheme(String value) {
    return value.toLowerCase();
  }

  private final WebURIEncoder encoder;
}
