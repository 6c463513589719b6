package oracle.dbtools.rt.transcode;

import oracle.dbtools.common.mime.ContentType;
import oracle.dbtools.common.util.Transform;
import oracle.dbtools.rt.entity.Entity;

/**
 * A <em>transcoder</em> transforms one {@link Entity} to another in a
 * different {@link ContentType} {@code from} &rarr; {@code to}
 */
public interface Transcoder extends Transform<Entity, Entity>
{
  /**
   * Answers whether this {@link Transcoder} is applicable to the supplied
   * parameter(s)
   * 
   * @param from
   *          the source {@link ContentType}, {@code from}
   * @param to
   *          the {@link ContentType}(s) &rarr; {@code to}
   * @return {@code true} if this {@link Transcoder} can transform from the one
   *         {@link ContentType} into the set of {@link ContentType} in the
   *         preferred order.
   */
  boolean canTransform(ContentType from, ContentType... to);
}
