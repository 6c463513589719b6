/*
 * Models one handler of a resource template: its HTTP method, source text, how that source is run
 * and rendered, parameters, acceptable request types, allowed origins, page size and whether HTTPS
 * is required. The content type seen by callers is not stored. It is derived from a private
 * source-type and format pair, and the builder's contentType() splits a string back into that
 * pair. Handlers are assembled through Builder, which gathers types, origins and parameters in
 * insertion-ordered sets and copies them into arrays on build(). The package-private setters let
 * the builder and readers in this package fill a handler that outside code only reads.
 */
package oracle.dbtools.rt.resource.templates.v2;

import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Set;

import oracle.dbtools.common.stmt.ParameterAccess;
import oracle.dbtools.common.util.Iterables;
import oracle.dbtools.common.util.Pair;
import oracle.dbtools.common.util.Selector;
import oracle.dbtools.rt.home.tenants.TenantEntity;
import oracle.dbtools.rt.home.tenants.TenantEntityBase;
import oracle.dbtools.rt.home.tenants.TenantIdentifier;
import oracle.dbtools.rt.web.SecurityConstraint;
import oracle.dbtools.rt.web.ValidContentType;

public class ResourceHandler
  extends TenantEntityBase
  implements TenantEntity
{
    public void content(String content)
    {
      this.content = content;
    }

    public int itemsPerPage()
    {
      return this.itemsPerPage;
    }

    public String method()
    {
      return this.method;
    }

    public ResourceParameter[] parameters()
    {
      // A null array is reported as the shared empty one, so callers can always iterate the
      // result. The field starts empty but can be set to null through the varargs setter.
      if (this.parameters == null) {
        return NO_PARAMETERS;
      }
      return this.parameters;
    }

    public TenantIdentifier parentId()
    {
      // A handler's parent is its template, so parentId and templateId read and write the same
      // field.
      return this.templateId;
    }

    public void parentId(TenantIdentifier templateId)
    {
        this.templateId = templateId;
    }

   public SecurityConstraint securityConstraint()
    {
      // A handler whose HTTPS flag was explicitly set to null reports no constraint at all rather
      // than NONE.
      if (this.requireHttps == null) {
        return null;
      }
      // Only YES maps back to SECURE, and NO maps to NONE. A handler given
      // SECURE_AND_AUTHENTICATED therefore reads back as SECURE, because only the HTTPS part is
      // stored.
      switch (this.requireHttps) {
      case YES: 
        return SecurityConstraint.SECURE;
      }
      return SecurityConstraint.NONE;
    }

    public void securityConstraint(SecurityConstraint securityConstraint)
    {
      // The constraint is reduced to a YES or NO HTTPS flag by the static helper below.
      Https requireHttps = requireHttps(securityConstraint);
      this.requireHttps = requireHttps;
    }

    /**
     * Content type and security constraint are printed in their derived forms, not as the raw
     * fields behind them.
     */
    public String toString()
    {
      StringBuilder b = new StringBuilder();
      b.append("ResourceHandler [id=");
      b.append(id());
      b.append(", templateId=");
      b.append(this.templateId);
      b.append(", method=");
      b.append(this.method);
      b.append(", parameters=");
      b.append(Arrays.toString(this.parameters));
      b.append(", contentType=");
      b.append(contentType());
      b.append(", content=");
      b.append(this.content);
      b.append(", acceptableTypes=");
      b.append(Arrays.toString(this.acceptableTypes));
      b.append(", originsAllowed=");
      b.append(Arrays.toString(this.originsAllowed));
      b.append(", itemsPerPage=");
      b.append(this.itemsPerPage);
      b.append(", securityConstraint=");
      b.append(securityConstraint());
      b.append(", metadata=");
      b.append(metadata());
      b.append("]");
      return b.toString();
    }

    public String[] acceptableTypes()
    {
      return this.acceptableTypes;
    }

    void acceptableTypes(String... acceptableTypes)
    {
      this.acceptableTypes = acceptableTypes;
    }

    public String content()
    {
      return this.content;
    }

    public String contentType()
    {
      // Recomputed on every call from sourceType and format, so it changes whenever either of them
      // is set.
      return contentType(this.sourceType, this.format);
    }

    Format format()
    {
      return this.format;
    }

    void format(Format format)
    {
      this.format = format;
    }

    public Iterable<ResourceParameter> inbound()
    {
      // Returns a lazily filtered view that keeps IN and INOUT parameters. An INOUT parameter
      // therefore appears in both inbound() and outbound().
      return Iterables.select(Iterables.iterable(this.parameters), new Selector<ResourceParameter>() {
        public Boolean apply(ResourceParameter x) {
          return Boolean.valueOf((x.access() == ParameterAccess.IN) || (x.access() == ParameterAccess.INOUT));
        }
      });
    }

    void itemsPerPage(int itemsPerPage)
    {
      this.itemsPerPage = itemsPerPage;
    }

    void method(String method)
    {
      // Stored upper-cased, so "get" and "GET" are held the same way. The argument must be
      // non-null because toUpperCase is called on it.
      this.method = method.toUpperCase();
    }

    public String[] originsAllowed()
    {
      return this.originsAllowed;
    }

    public Iterable<ResourceParameter> outbound()
    {
      return Iterables.select(Iterables.iterable(this.parameters), new Selector<ResourceParameter>() {
        public Boolean apply(ResourceParameter x) {
          // Keeps OUT and INOUT parameters, the mirror of inbound().
          return Boolean.valueOf((x.access() == ParameterAccess.OUT) || (x.access() == ParameterAccess.INOUT));
        }
      });
    }

    void parameters(ResourceParameter... parameters)
    {
      this.parameters = parameters;
    }

    Https requireHttps()
    {
      return this.requireHttps;
    }

    void requireHttps(Https requireHttps)
    {
        this.requireHttps = requireHttps;
    }

    SourceType sourceType()
    {
      return this.sourceType;
    }

    void sourceType(SourceType sourceType)
    {
      this.sourceType = sourceType;
    }

    TenantIdentifier templateId()
    {
      return this.templateId;
    }

    void templateId(TenantIdentifier templateId)
    {
      this.templateId = templateId;
    }

   public static ResourceHandlerBuilder builder()
    {
      return new ResourceHandlerBuilder();
    }

    public static ResourceHandlerBuilder builder(ResourceHandler existing)
    {
      return new ResourceHandlerBuilder(existing);
    }

    private static String contentType(SourceType type, Format format) {
      // Any source type not matched below, including null, falls back to this string.
      String contentType = "oracle.dbtools.rt.web.ResourceGenerator";
      // For example, QUERY with CSV gives "csv/query", while QUERY with DEFAULT or a null format
      // gives "json/query".
      if (SourceType.QUERY == type) {
        if (Format.CSV == format)
          contentType = "csv/query";
        else
          contentType = "json/query";
      }
      else if (SourceType.QUERY_1_ROW == type) {
        contentType = "json/query;type=single";
      }
      else if (SourceType.PLSQL == type) {
        contentType = "plsql/block";
      }
      else if (SourceType.FEED == type) {
        contentType = "json/query;type=feed";
      }
      else if (SourceType.MEDIA == type) {
        contentType = "resource/lob";
      }
      return contentType;
    }

    private static Https requireHttps(SecurityConstraint securityConstraint) {
      Https requireHttps = Https.YES;
      // SECURE and SECURE_AND_AUTHENTICATED both require HTTPS, and every other constraint maps to
      // NO. A null constraint makes the switch throw NullPointerException.
      switch (securityConstraint) {
      case SECURE_AND_AUTHENTICATED:
      case SECURE: 
        requireHttps = Https.YES;
        break;
      default: 
        requireHttps = Https.NO;
      }

      return requireHttps;
    }

    private static Pair<SourceType, Format> sourceTypeAndFormat(String contentType) {
      // An unrecognized or null content type defaults to QUERY with DEFAULT format, which derives
      // back as "json/query". Each of the six recognized strings round-trips through contentType.
      // The fallback class-name string does not: it comes back as "json/query".
      SourceType sourceType = SourceType.QUERY;
      Format format = Format.DEFAULT;
      // "csv/query" keeps the QUERY source type and changes only the format.
      if ("csv/query".equals(contentType)) {
        format = Format.CSV;
      }
      else if ("json/query;type=single".equals(contentType)) {
        sourceType = SourceType.QUERY_1_ROW;
      }
      else if ("plsql/block".equals(contentType)) {
        sourceType = SourceType.PLSQL;
      }
      else if ("resource/lob".equals(contentType)) {
        sourceType = SourceType.MEDIA;
      }
      else if ("json/query;type=feed".equals(contentType)) {
        sourceType = SourceType.FEED;
      }
      return Pair.pair(sourceType, format);
    }

    /**
     * One shared empty array stands for "no parameters" in every handler.
     */
    private static final ResourceParameter[] NO_PARAMETERS = new ResourceParameter[0];
    @ValidContentType
    private String[] acceptableTypes; private String content;
    private Format format;
    /**
     * Stays -1 until a page size is set.
     */
    private int itemsPerPage = -1;

    private String method;

    private String[] originsAllowed;
    private ResourceParameter[] parameters = NO_PARAMETERS;
    /**
     * Defaults to YES, so a handler never given a constraint reads back as SECURE.
     */
    private Https requireHttps = Https.YES;
    private SourceType sourceType;
    private TenantIdentifier templateId;

    private static enum Format { CSV, DEFAULT;
    }

    private static enum Https {NO, YES;
    }

    public static abstract class Builder<T extends ResourceHandler>
    {
      /**
       * LinkedHashSet keeps first-insertion order and drops entries equal to one already added, so
       * duplicate parameters, types or origins collapse to one.
       */
      protected final Set<ResourceParameter> parameters = new LinkedHashSet();

      private final Set<String> acceptableTypes = new LinkedHashSet();
      private final Set<String> originsAllowed = new LinkedHashSet();
      protected T handler;

      protected Builder() {
        // newHandler runs inside the base constructor, before a subclass's own fields are
        // initialized, so implementations must not depend on subclass instance state.
        this.handler = newHandler();
      }

      /**
       * Starts from a fresh handler and copies each field. The HTTPS flag is copied raw, so YES,
       * NO or null survive exactly, and the content type travels as its source-type and format
       * pair. The copied method is upper-cased again and must be non-null.
       */
      protected Builder(T existing) {
        this();
        Iterables.add(this.acceptableTypes, Iterables.iterable(existing.acceptableTypes()));
        Iterables.add(this.originsAllowed, Iterables.iterable(existing.originsAllowed()));
        Iterables.add(this.parameters, Iterables.iterable(existing.parameters()));
        ((ResourceHandler)this.handler).content(existing.content());
        ((ResourceHandler)this.handler).sourceType(existing.sourceType());
        ((ResourceHandler)this.handler).format(existing.format());
        ((ResourceHandler)this.handler).id(existing.id());
        ((ResourceHandler)this.handler).itemsPerPage(existing.itemsPerPage());
        ((ResourceHandler)this.handler).method(existing.method());
        ((ResourceHandler)this.handler).requireHttps(existing.requireHttps());
        ((ResourceHandler)this.handler).templateId(existing.templateId());
      }

      public ResourceHandler.Builder<T> acceptable(String type)
      {
        this.acceptableTypes.add(type);
        return this;
      }

      /**
       * Writes the gathered sets into the same handler on every call. Building twice returns the
       * same instance, and builder calls made after a build change a handler already handed out.
       */
      public T build()
      {
        ((ResourceHandler)this.handler).acceptableTypes(this.acceptableTypes.toArray(new String[this.acceptableTypes.size()]));
        ((ResourceHandler)this.handler).originsAllowed = this.originsAllowed.toArray(new String[this.originsAllowed.size()]);
        ((ResourceHandler)this.handler).parameters(this.parameters.toArray(new ResourceParameter[this.parameters.size()]));
        int i = 0; for (Iterator params = this.parameters.iterator(); i < ((ResourceHandler)this.handler).parameters().length; i++) {
          ((ResourceHandler)this.handler).parameters()[i] = ((ResourceParameter)params.next());
        }
        return this.handler;
      }

      public ResourceHandler.Builder<T> content(String text)
      {
        ((ResourceHandler)this.handler).content(text);
        return this;
      }

      public ResourceHandler.Builder<T> contentType(String contentType)
      {
        Pair<ResourceHandler.SourceType, ResourceHandler.Format> sourceTypeAndFormat = ResourceHandler.sourceTypeAndFormat(contentType);
        ((ResourceHandler)this.handler).sourceType((SourceType)sourceTypeAndFormat.first());
        ((ResourceHandler)this.handler).format((Format)sourceTypeAndFormat.second());
        return this;
      }

      public boolean hasContent() {
        // True only for non-null content that is not all whitespace; for example, "  " gives
        // false.
        return (((ResourceHandler)this.handler).content() != null) && (!((ResourceHandler)this.handler).content().trim().isEmpty());
      }

      public ResourceHandler.Builder<T> id(TenantIdentifier id)
      {
        ((ResourceHandler)this.handler).id(id);
        return this;
      }

      public ResourceHandler.Builder<T> itemsPerPage(int itemsPerPage)
      {
        ((ResourceHandler)this.handler).itemsPerPage(itemsPerPage);
        return this;
      }

      public ResourceHandler.Builder<T> method(String m)
      {
        ((ResourceHandler)this.handler).method(m.toUpperCase());
        return this;
      }

      public ResourceHandler.Builder<T> originAllowed(String originAllowed)
      {
        this.originsAllowed.add(originAllowed);
        return this;
      }

      public ResourceHandler.Builder<T> parameter(ResourceParameter.Kind type, String bindName, String originalName, Class<?> classOf, ParameterAccess access)
      {
        // A parameter equal to one already added is dropped by the set, and the first one's
        // position is kept.
        this.parameters.add(new ResourceParameter(type, bindName, originalName, classOf, access));
        return this;
      }

      public ResourceHandler.Builder<T> securityConstraint(SecurityConstraint securityConstraint)
      {
        ((ResourceHandler)this.handler).securityConstraint(securityConstraint);
        return this;
      }

      public ResourceHandler.Builder<T> templateId(TenantIdentifier templateId)
      {
        ((ResourceHandler)this.handler).parentId(templateId);
        return this;
      }

      /**
       * Factory for the concrete handler type, called once from the no-argument constructor.
       */
      protected abstract T newHandler();
    }

    /**
     * Builds plain ResourceHandler instances and is reached through the static builder() methods.
     */
    public static final class ResourceHandlerBuilder extends ResourceHandler.Builder<ResourceHandler> {
      protected ResourceHandlerBuilder() {
      }
      protected ResourceHandlerBuilder(ResourceHandler existing) {
        super(existing);
      }

      protected ResourceHandler newHandler() {
        return new ResourceHandler();
      }
    }

    private static enum SourceType { FEED, MEDIA, PLSQL, QUERY, QUERY_1_ROW;
    }
}
