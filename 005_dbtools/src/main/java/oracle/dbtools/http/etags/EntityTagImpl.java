/*
 * Holds an entity tag's raw value and strength, while exposing, as its character sequence, the
 * header form produced by encode.
 */
package oracle.dbtools.http.etags;

import oracle.dbtools.common.util.CharSequenceMixin;
import oracle.dbtools.plugin.api.servlet.EntityTag;

class EntityTagImpl extends CharSequenceMixin implements EntityTag
{
  EntityTagImpl(String value, Strength strength)
  {
    super(encode(value, strength));
    this.value = value;
    this.strength = strength;
  }

  public Strength strength()
  {
    return strength;
  }

  @Override
  public String value()
  {
    return value;
  }

  /**
   * Builds the header form: an optional W/ prefix, then the value in double quotes. Example: value
   * ab"c with WEAK gives W/"ab\"c".
   */
  private static CharSequence encode(String value, Strength strength)
  {
    // value is a quoted-string of the following format:
    // ETag = [ weak ] opaque-tag
    // weak = "W/" (W, forward-slash)
    // opaque-tag = quoted-string
    // quoted-string = (<"> *(qdtext | quoted-pair ) <">) = RFC 2616

    final StringBuilder encoded = new StringBuilder(value.length() + 5);
    if(Strength.WEAK == strength) {
      encoded.append('W').append('/');
    }
    encoded.append('"');
    for(int i = 0; i < value.length(); i++) {
      final int c = value.charAt(i);
      // Quote and backslash characters get a backslash in front, so the quoted-string stays well
      // formed.
      if(34 == c || 92 == c) {
        encoded.append('\\');
      }
      encoded.append((char)c);
    }
    encoded.append('"');

    return encoded.toString();
  }

  private final Strength strength;
  private final String value;
}
