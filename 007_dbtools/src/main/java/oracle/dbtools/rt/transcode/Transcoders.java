package oracle.dbtools.rt.transcode;

import java.io.IOException;

import oracle.dbtools.common.TranslatableMessage;
import oracle.dbtools.common.mime.ContentType;
import oracle.dbtools.common.service.ServiceLocator;
import oracle.dbtools.common.service.model.Service;
import oracle.dbtools.common.util.Iterables;
import oracle.dbtools.common.util.NullOrEmpty;
import oracle.dbtools.rt.ResourceTemplateMessages;
import oracle.dbtools.rt.entity.Entities;
import oracle.dbtools.rt.entity.Entity;
import oracle.dbtools.rt.entity.EntityHeader;
import oracle.dbtools.rt.entity.EntityHeaders;
import oracle.dbtools.rt.web.ContentTypes;
import oracle.dbtools.http.HttpHeader;
import oracle.dbtools.http.errors.Reason;
import oracle.dbtools.rt.web.WebException;

/**
 * Responsible for transforming an {@link Entity} for a possibly different
 * {@link ContentType}
 * <p>
 * This a <em>distributor of responsibility</em> to interface dynamically with
 * {@link Transcoder}(s) responsible for <em>transforming</em> an {@link Entity}.
 */
@Service
public class Transcoders
{
  /**
   * Transforms the supplied {@link Entity} to a possibly different
   * {@link ContentType}.
   * <p>
   * This implementation will <em>suppress</em> the {@link HttpHeader#CONTENT_LENGTH}
   * iff a {@link Transcoder} is invoked.
   * 
   * @param entity
   *          the {@link Entity}
   * @return the possibly transformed {@link Entity}, never {@code null} unless
   *         the supplied entity is {@code null}.
   * @throws WebException
   *           IFF no Transcoder can handle the request
   */
  public Entity transform(final Entity entity)
  {
    if (entity == null)
    {
      return null;
    }
    final EntityHeaders headers = entity.headers();
    // An explicit preferred-type header takes precedence. Without it, only APEX HTML content gets
    // a default target of plain HTML. Every other type is returned untransformed.
    final EntityHeader preferred = headers.header("X-APEX-PREFERRED-CONTENT-TYPE");
    final ContentType from = from(headers);
    ContentType[] to = null;
    if (preferred == null)
    {
      if (ContentTypes.APEX_HTML.matches(from))
      {
        to = new ContentType[] { ContentTypes.HTML };
      }
    }
    else
    {
      to = ContentType.contentTypes(preferred.values());
    }
    // With no source type, no target or a source already matching a target, the same entity
    // instance is returned and its headers are left untouched.
    if (from == null || NullOrEmpty.nullOrEmpty(to) || from.matches(to))
    {
      // all we can do is return it.
      return entity;
    }
    // The first registered transcoder that accepts the pair is used, so registration order matters
    // when several could apply.
    final Transcoder t = chooseTranscoder(from, to);
    if (t != null)
    {
      // The length is dropped because the transformed body will usually differ in size from the
      // original.
      return t.apply(suppressContentLength(entity));
    }
    // we have no clue how to transform "from" -> "to"
    throw WebException.badRequest(Reason.reason(HttpHeader.CONTENT_TYPE.toString(), new TranslatableMessage(ResourceTemplateMessages.class, "Transcoders.0",
                                                                                                                "Cannot convert from: {0} to: {1}", new Object[]
                                                                                                                { from, Iterables.join(preferred, ", ") })));
  }

  private Transcoder chooseTranscoder(final ContentType from, final ContentType... to)
  {
    for (final Transcoder t : ServiceLocator.acquireAll(Transcoder.class))
    {
      if (t.canTransform(from, to))
      {
        return t;
      }
    }
    return null;
  }

  private ContentType from(final EntityHeaders headers)
  {
    final EntityHeader contentType = headers.header(HttpHeader.CONTENT_TYPE);
    if (contentType == null)
    {
      return null;
    }
    return ContentType.contentType(contentType.value());
  }

  private Entity suppressContentLength(final Entity entity)
  {
    try
    {
      // The body is handed on as is and only the headers are rebuilt. Any read failure becomes a
      // 500 response rather than a checked exception.
      return Entities.entity(entity.body(), Entities.suppress(entity.headers(), HttpHeader.CONTENT_LENGTH));
    }
    catch (final IOException e)
    {
      throw WebException.internalError(e);
    }
  }
}
