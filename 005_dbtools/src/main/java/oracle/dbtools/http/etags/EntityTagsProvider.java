/*
 * Implements EntityTags by tagging whatever a GET on the same resource returns, and checking that
 * tag against If-Match or If-None-Match. etag runs the servlet's doGet on a synthetic request and
 * response, digests the status, headers and body, then calls validatePrecondition, which may
 * throw. For reads, it replays the buffered GET result onto the real response with an ETag header.
 * parse and entityTag turn header text into tags that can be compared.
 */
package oracle.dbtools.http.etags;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;

import javax.inject.Inject;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.dbtools.common.headers.QuotedStringValue;
import oracle.dbtools.common.immutables.ImmutableCollection;
import oracle.dbtools.common.util.Base64;
import oracle.dbtools.common.util.Digests;
import oracle.dbtools.common.util.StreamCopy;
import oracle.dbtools.http.HttpHeader;
import oracle.dbtools.http.HttpMethod;
import oracle.dbtools.http.errors.NotModifiedException;
import oracle.dbtools.http.errors.PreConditionFailedException;
import oracle.dbtools.http.errors.ServletResponseException;
import oracle.dbtools.http.servlet.HttpRequests;
import oracle.dbtools.http.servlet.HttpResponses;
import oracle.dbtools.http.servlet.SyntheticHttpResponse;
import oracle.dbtools.ords.embed.http.HeaderName;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.io.IOStreams;
import oracle.dbtools.plugin.api.servlet.EntityTag;
import oracle.dbtools.plugin.api.servlet.EntityTags;
import oracle.dbtools.plugin.api.servlet.HasGetMethod;

/**
 * Provides the implementation of interface {@link EntityTags}.
 * <p>
 * 
 */
@Provides
public class EntityTagsProvider implements EntityTags
{
  @Inject
  EntityTagsProvider(HttpRequests requests, HttpResponses responses, IOStreams streams)
  {
    this.requests = requests;
    this.responses = responses;
    this.streams = streams;
  }

  public EntityTag.Builder builder()
  {
    return new EntityTagBuilder();
  }

  /**
   * Returns null when the header is absent, or when it is "*" on If-None-Match or If-Match, so a
   * wildcard never takes part in a comparison; any other value goes through parse.
   */
  public EntityTag entityTag(HttpServletRequest request, String headerName)
  {
    String value = request.getHeader(headerName);
    if(null == value) {
      return null;
    }

    if("*".equals(value) && ("If-None-Match".equals(headerName) || "If-Match".equals(headerName))) {
      value = null;
    }

    return null == value ? null : parse(value);
  }

  @Override
  public EntityTag entityTag(String text)
  {
    // The builder digests by default, so the tag's value is the Base64 digest of text, not text
    // itself.
    return builder().append(text).build();
  }

  public boolean etag(HttpServletRequest request, HttpServletResponse response, HasGetMethod servlet)
      throws ServletException, IOException
  {
    final boolean hasPrecondition = hasPrecondition(request);
    final boolean isRead = requests.isRead(request);
    if(hasPrecondition || isRead) {
      // The probe copies the request as a GET without a body, so the servlet's read path yields
      // the representation being tagged, even for writes.
      final HttpServletRequest etagRequest =
          requests.modify(request).method(HttpMethod.GET.method()).removeBody().build();
      final SyntheticHttpResponse etagResponse = responses.response(etagRequest);
      try {
        servlet.doGet(etagRequest, etagResponse);
      } finally {
        // Flushing in finally makes the buffered headers and body ready for digesting; an
        // exception from doGet still propagates after the flush.
        etagResponse.flushBuffer();
      }

      // We now build an ETag with the results
      //
      // Include the status, all headers and the body in the etag digest.
      final Digests.Builder digest = Digests.builder();
      final int status = etagResponse.getStatus();
      digest.digest(Integer.toString(status));
      ImmutableCollection<Map.Entry<HeaderName, String>> headers = etagResponse.getHeaders().entries();
      for(Map.Entry<? extends CharSequence, String> header : headers) {
        final CharSequence name = header.getKey();
        final String value = header.getValue();
        digest.digest(name);
        digest.digest(value);
      }
      final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      // The digest wraps the body stream, so draining it into bytes both feeds the digest and
      // keeps a copy to replay later.
      StreamCopy.drain(digest.stream(etagResponse.getBodyStream()), bytes);
      // digest(false) because the value is already a digest; with digesting on, the builder would
      // only hash the Base64 text a second time.
      EntityTag tag = builder().digest(false).append(Base64.byteArrayToBase64(digest.build())).build();
      if(hasPrecondition) {
        // May throw NotModifiedException or PreConditionFailedException, and at that point nothing
        // has been written to the real response.
        validatePrecondition(request, tag);
      }

      if(isRead) {
        for(Map.Entry<? extends CharSequence, String> header : headers) {
          final String name = header.getKey().toString();
          final String value = header.getValue();
          response.addHeader(name, value);
        }
        // setHeader replaces any ETag header copied from the GET result above.
        response.setHeader("ETag", tag.toString());
        response.setStatus(status);

        final OutputStream out = response.getOutputStream();

        final InputStream in = new ByteArrayInputStream(bytes.toByteArray());
        streams.copy(in, out);
        response.flushBuffer();
        // false tells the caller the response is already written; true means the caller should go
        // on handling the request.
        return false;
      }
    }
    return true;
  }

  public boolean hasPrecondition(HttpServletRequest request)
  {
    if(requests.isRead(request)) {
      final String condition = request.getHeader(HttpHeader.IF_NONE_MATCH.text());
      if(null != condition && !condition.equals("*")) {
        return true;
      }
    } else {
      final String condition = request.getHeader(HttpHeader.IF_MATCH.text());
      if(null != condition && !condition.equals("*")) {
        return true;
      }
    }

    return false;
  }

  public EntityTag parse(CharSequence text)
  {
    if(null == text) {
      return null;
    } else if(text instanceof EntityTag) {
      return (EntityTag)text;
    }

    // value as a quoted-string of the following format:
    // ETag = [ weak ] opaque-tag
    // weak = "W/" (W, forward-slash)
    // opaque-tag = quoted-string
    // quoted-string = (<"> *(qdtext | quoted-pair ) <">) = RFC 2616

    final String value = text.toString();
    int pos = 0;
    // digest(false) keeps the parsed text as the tag's value, so it compares directly with tags
    // computed by etag.
    EntityTag.Builder tag = builder().digest(false);

    // Example: W/"abc" sets WEAK, skips two characters and decodes "abc" to abc; a value without
    // the prefix stays STRONG.
    if(value.startsWith("W/")) {
      tag.strength(EntityTag.Strength.WEAK);
      pos += 2;
    }

    final String decoded = QuotedStringValue.decode(text.subSequence(pos, text.length())).content().toString();
    tag.append(decoded);

    return tag.build();
  }

  public void validatePrecondition(HttpServletRequest request, CharSequence currentEntityTag) throws ServletResponseException
  {
    final EntityTag current = parse(currentEntityTag);
    if(requests.isRead(request)) {
      final EntityTag condition = entityTag(request, "If-None-Match");
      // For reads, an If-None-Match equal to the current tag means the client's copy is current.
      if(null != condition && condition.equals(current)) {
        throw notModified(current);
      }
    } else {
      final EntityTag condition = entityTag(request, "If-Match");
      // For writes, an If-Match that differs from the current tag blocks the change; a missing or
      // wildcard If-Match lets it proceed.
      if(null != condition && !condition.equals(current)) {
        throw preconditionFailed();

      }
    }
  }

  private ServletResponseException notModified(EntityTag entityTag)
  {
    return new NotModifiedException(entityTag);
  }

  private ServletResponseException preconditionFailed()
  {
    return new PreConditionFailedException();
  }

  private final HttpRequests requests;
  private final HttpResponses responses;
  private final IOStreams streams;
}
