package oracle.dbtools.rt.entity;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import oracle.dbtools.common.util.Closeables;
import oracle.dbtools.common.util.Iterables;
import oracle.dbtools.common.util.Iterators;
import oracle.dbtools.common.util.NullOrEmpty;
import oracle.dbtools.common.util.Selectors;
import oracle.dbtools.common.util.StreamCopy;
import oracle.dbtools.common.util.Transform;
import oracle.dbtools.rt.web.WebException;

/**
 * <p>
 * Utilitarian class for creating instances of {@link Entity} and related types.
 * </p>
 */
public final class Entities {

  private Entities() {
    // not instantiable
  }

  /**
   * <p>
   * Creates a new {@link Entity} from <i>existing</i> that has <b>additionalValues</b> added to headers that that already exist in
   * <i>existing</i>, adding the headers as new entries if they don’t already exist.
   * </p>
   * <p>
   * The {@link Entity#body()} of the returned entity is the same as the body of <i>existing</i>.
   * </p>
   */
  public static Entity addValues(
    final Entity existing,
    final EntityHeaders additionalValues) {
    try {
      final InputStream body = existing.body();
      final EntityHeaders newHeaders = addValues(existing.headers(), additionalValues);
      return entity(body, newHeaders);
    } catch (final IOException e) {
      throw WebException.internalError(e);
    }
  }

  /**
   * <p>
   * Creates new {@link EntityHeaders} from the union of <i>existing</i> and <i>additionalValues</i>. Values for headers that already exist in
   * <i>existing</i> are merged, and new headers (with no existing values) are added as new entries.
   * </p>
   */
  public static EntityHeaders addValues(
    final EntityHeaders existing,
    final EntityHeaders additionalValues) {
    final EntityHeadersBuilder newHeaders = headers();
    final Set<String> headerNames = new LinkedHashSet<String>();
    // The true flag is passed to Iterables.add for existing names only; the linked set keeps
    // existing names first, then new ones, without duplicates.
    Iterables.add(headerNames, existing, true);
    Iterables.add(headerNames, additionalValues);
    for (final String name : headerNames) {
      // One side's header may be null here; merge handles that, but names are matched
      // case-insensitively by header().
      newHeaders.header(name, merge(existing.header(name), additionalValues.header(name)));
    }
    return newHeaders.build();
  }
  
  /**
   * <p>
   * Creates an {@link Entity} from <i>entity</i> that will close the provided <i>dependents</i> at the same time as the body of
   * <i>entity</i> is closed.
   * </p>
   * <p>
   * If <i>dependents</i> is <code>null</code> or empty, <i>entity</i> is returned.
   * </p>
   */
  public static Entity alsoClose(final Entity entity, final Object... dependents) {
    // No wrapper is made when there is nothing extra to close.
    if (NullOrEmpty.nullOrEmpty(dependents)) {
      return entity;
    } else {
      return new AlsoClose(entity, dependents);
    }
  }
  
  /**
   * The whole body is read into memory and the source entity is always closed, even if reading
   * fails, so the result can be read repeatedly.
   */
  public static Entity buffer(final Entity entity) {
    try {
      return new BufferedEntity(entity);
    } catch (final IOException e) {
      throw WebException.internalError(e);
    } finally {
      Closeables.close(entity);
    }
  }

  /**
   * <p>
   * Performs a case-insensitive comparison of {@link EntityHeader#name()} values of <i>eh1</i> and <i>eh2</i>, and if they’re equal,
   * compares {@link EntityHeader#values()} of each of them using {@link Iterables#compare(Iterable, Iterable)}.
   * </p>
   * @return a negative value, zero, or a positive value based on the relative order of <i>eh1</i> and <i>eh2</i>
   */
  public static int compareTo(
    final EntityHeader eh1,
    final EntityHeader eh2) {
    // Lowercasing makes "Content-Type" and "content-type" compare by their values only.
    final String name1 = eh1.name().toLowerCase();
    final String name2 = eh2.name().toLowerCase();
    int c = name1.compareTo(name2);
    if (c == 0) c = Iterables.compare(eh1.values(), eh2.values());
    return c;
  }

  /**
   * <p>
   * Factory method for creating {@link Entity} instances.
   * </p>
   * @param body content
   * @param headers headers
   * @return a new instance of {@link Entity} composed of the parameter values
   */
  public static Entity entity(
    final InputStream body,
    final EntityHeaders headers) {
    return new EntityImpl(body, headers);
  }
  
  public static boolean equals(
    final EntityHeaders h1,
    final EntityHeaders h2) {
    // Equality requires identical header order, because compareTo walks both in iteration order.
    return h1.compareTo(h2) == 0;
  }

  public static EntityHeader header(
    final CharSequence name,
    final CharSequence... values) {
    return new EntityHeaderImpl(name, values);
  }
  
  public static EntityHeadersBuilder headers() { return new EntityHeadersBuilder(); }

  /**
   * Arguments alternate name, value; a pair whose value is null is skipped.
   */
  public static EntityHeaders headers(final CharSequence... headerPairs) {
    return headers()
      .headers(headerPairs)
      .build();
  }
  
  public static EntityHeaders headers(final EntityHeader... headers) {
    return headers()
      .headers(headers)
      .build();
  }

  public static Iterator<EntityHeader> headers(final EntityHeaders h) {
    return Iterators.transform(
      h.iterator(),
      new Transform<String, EntityHeader>() {
        @Override
        public EntityHeader apply(final String x) {
          return h.header(x);
        }
      });
  }
  
  public static EntityHeaders headers(final Iterator<EntityHeader> headers) {
    return new EntityHeadersImpl(headers);
  }

  /**
   * <p>
   * Creates a new {@link Entity} from <i>entity</i> with the same content from <i>entity</i>, but with headers as merged from
   * <i>existing</i> and <i>newValues</i> using {@link Entities#merge(EntityHeaders, EntityHeaders)}.
   * </p>
   */
  public static Entity merge(
    final Entity entity,
    final EntityHeaders newValues) {
    try {
      // The body stream is shared, not copied, so closing either entity affects the other.
      return entity(entity.body(), merge(entity.headers(), newValues));
    } catch (final IOException e) {
      throw WebException.internalError(e);
    }
  }

  /**
   * <p>
   * Merges headers from the union of <i>existing</i> and <i>newValues</i>.
   * </p>
   * <p>
   * Headers that appear in <i>newValues</i> replace any header of the same name (case-insensitive) in <i>existing</i>; headers that
   * appear only in <i>existing</i> are carried over to the result.
   * </p>
   */
  public static EntityHeaders merge(
    final EntityHeaders existing,
    final EntityHeaders newValues) {
    // New values come later in the sequence, so when EntityHeadersImpl puts them under the same
    // lowercase key they overwrite the existing header while its original position is kept.
    final Iterator<EntityHeader> headers =
      Iterators.sequence(
        Iterators.iterator(Arrays.asList(
          headers(existing),
          headers(newValues))));
    return headers(headers);
  }

  public static String string(final EntityHeader h) {
    return h.name() + ": " + Iterables.join(h, ", ");
  }
  
  /**
   * <p>
   * Creates a new {@link EntityHeaders} from <i>existing</i> after removing all headers named in <i>toSuppress</i> (case-insensitive).
   * </p>
   */
  public static EntityHeaders suppress(final EntityHeaders existing, final CharSequence... toSuppress) {
    final List<String> names = new ArrayList<String>(toSuppress.length);
    for (final CharSequence name : toSuppress) {
      names.add(name.toString());
    }
    return suppress(existing, names);
  }
  
  public static EntityHeaders suppress(
    final EntityHeaders existing,
    final List<String> toSuppress) {
    final List<EntityHeader> headers = new ArrayList<EntityHeader>();
    for (final String name : existing) {
      // Matching is case-insensitive, so suppressing "etag" removes "ETag".
      if (!Iterables.contains(toSuppress, Selectors.equalsIgnoreCase(name))) {
        headers.add(existing.header(name));
      }
    }
    return new EntityHeadersImpl(headers.iterator());
  }
  
  public static String toString(final EntityHeaders headers) {
    final Iterator<EntityHeader> i = headers(headers);
    return Iterators.join(i, "\r\n");
  }
  
  /**
   * Null yields -1 as the "absent" sentinel; text that does not parse is rethrown unchecked.
   */
  static long toDateLong(final CharSequence value) {
    try {
      if (null == value) {
        return -1;
      } else {
        final Date d;
        synchronized (RFC_822_FORMAT) {
          d = RFC_822_FORMAT.parse(value.toString());
        }
        return d.getTime();
      }
    } catch (final ParseException e) {
      throw new RuntimeException(e);
    }
  }
  
  static int toInt(final CharSequence value) {
    if (value == null) {
      return -1;
    } else {
      return Integer.parseInt(value.toString());
    }
  }
  
  private static Iterable<String> merge(
    final EntityHeader existing,
    final EntityHeader additional) {
    if (existing == null) {
      return additional.values();
    } else if (additional == null) {
      return existing.values();
    } else {
      // Linked set keeps the existing values first and drops duplicates, e.g. [a,b] + [b,c] gives
      // [a,b,c].
      final Set<String> merged = new LinkedHashSet<String>();
      Iterables.add(merged, existing.values());
      Iterables.add(merged, additional.values());
      return merged;
    }
  }
  
  private static final class AlsoClose implements Entity {
    
    private AlsoClose(final Entity entity, final Object[] dependents) {
      this.entity = entity;
      this.dependents = dependents;
    }
    
    @Override
    public InputStream body() throws IOException {
      return new AlsoCloseStream(entity.body());
    }

    @Override
    public void close() throws IOException {
      // Closing goes through a fresh wrapper so the dependents are released along with the body.
      Closeables.close(body());
    }

    @Override
    public boolean equals(final Object obj) {
      return entity.equals(obj);
    };

    @Override
    public int hashCode() {
      return entity.hashCode();
    }

    @Override
    public EntityHeaders headers() {
      return entity.headers();
    }
    
    @Override
    public String toString() { return entity.toString(); }
    
    private boolean closed = false;
    private final Object[] dependents;
    private final Entity entity;
    
    private class AlsoCloseStream extends FilterInputStream {
      
      protected AlsoCloseStream(final InputStream in) {
        super(in);
      }
      
      @Override
      public void close() throws IOException {
        // The flag lives on the outer entity, so dependents are closed at most once across all
        // wrappers it hands out.
        if (!closed) {
          closed = true;
          Closeables.close(dependents);
          Closeables.close(in);
        }
      }
    }
  }
  
  private static class BufferedEntity implements Entity {

    private BufferedEntity(final Entity entity) throws IOException {
      this.headers = entity.headers();
      final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      StreamCopy.drain(entity.body(), bytes);
      this.bytes = bytes.toByteArray();
    }
    
    @Override
    public InputStream body() throws IOException { return new ByteArrayInputStream(bytes); }

    @Override
    public void close() throws IOException {
      // ignore
    }

    @Override
    public EntityHeaders headers() { return headers; }
    
    private final byte[] bytes;
    private final EntityHeaders headers;
  }
  
  /**
   * SimpleDateFormat is not thread-safe, so access to this shared instance is synchronised on it.
   */
  private static final DateFormat RFC_822_FORMAT = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss z", Locale.ENGLISH);
}
