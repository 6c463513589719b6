/*
 * Collects text into a buffer and, on build, turns it into an EntityTagImpl; by default the text
 * is replaced by the Base64 form of its digest, and the tag is strong.
 */
package oracle.dbtools.http.etags;

import java.io.IOException;

import oracle.dbtools.common.UnrecoverableException;
import oracle.dbtools.common.util.Base64;
import oracle.dbtools.common.util.Digests;
import oracle.dbtools.plugin.api.servlet.EntityTag;

public class EntityTagBuilder implements EntityTag.Builder
{
  @Override
  public EntityTagBuilder append(char c)
  {
    content.append(c);
    return this;
  }

  @Override
  public EntityTag.Builder append(CharSequence text)
  {
    content.append(text);
    return this;
  }

  @Override
  public EntityTagBuilder append(CharSequence s, int start, int end)
  {
    content.append(s, start, end);
    return this;
  }

  @Override
  public EntityTag build()
  {
    // build leaves the buffer untouched, so calling it again gives a tag from the same text plus
    // anything appended since.
    String value = content.toString();
    if(digest) {
      try {
        value = Base64.byteArrayToBase64(Digests.digest(value));
      } catch(IOException e) {
        // A digest failure comes out as an unchecked unrecoverable exception, so build declares no
        // checked exception.
        throw UnrecoverableException.unrecoverable(e);
      }
    }

    return new EntityTagImpl(value, strength);
  }

  @Override
  public EntityTag.Builder digest(boolean digest)
  {
    this.digest = digest;
    return this;
  }

  @Override
  public EntityTag.Builder strength(EntityTag.Strength strength)
  {
    this.strength=strength;
    return this;
  }

  private final StringBuilder content = new StringBuilder();
  private boolean digest=true;
  private EntityTag.Strength strength=EntityTag.Strength.STRONG;
}
