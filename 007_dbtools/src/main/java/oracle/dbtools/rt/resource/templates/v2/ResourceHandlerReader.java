/*
 * Builds resource handlers from a streamed XML document by supplying four X3P filters rooted at a
 * given handler element path. The handler filter opens a new builder for each handler element. The
 * method, parameter and content filters then fill the most recently opened builder through
 * current(), which fails if no builder has been opened yet. Validation problems are collected as
 * Reasons rather than thrown, and handlers() builds each gathered builder as it is iterated.
 */
package oracle.dbtools.rt.resource.templates.v2;

import java.util.ArrayList;
import java.util.List;

import javax.xml.namespace.QName;

import oracle.dbtools.common.TranslatableMessage;
import oracle.dbtools.common.stmt.ParameterAccess;
import oracle.dbtools.common.util.Iterables;
import oracle.dbtools.common.util.PrimitiveTypes;
import oracle.dbtools.common.util.Selector;
import oracle.dbtools.common.util.Text;
import oracle.dbtools.common.util.Transform;
import oracle.dbtools.common.x3p.ElementFilter;
import oracle.dbtools.common.x3p.MatchFilter;
import oracle.dbtools.common.x3p.X3PAttributes;
import oracle.dbtools.common.x3p.X3PFilter;
import oracle.dbtools.common.x3p.X3PPath;
import oracle.dbtools.rt.ResourceTemplateMessages;
import oracle.dbtools.rt.web.HttpMethod;
import oracle.dbtools.http.errors.Reason;
import oracle.dbtools.rt.web.SecurityConstraint;

public class ResourceHandlerReader
{
    private class ContentFilter
        extends ElementFilter
    {
      ContentFilter()
      {
        super(new X3PPath[] { ResourceHandlerReader.this.contentPath });
      }

      protected void element(X3PPath path, X3PAttributes atts, String text, X3PFilter.Mutator mutator)
      {

        // Blank-after-trim content is reported only when empty content is not allowed. The trimmed
        // text is stored either way.
        if ((!ResourceHandlerReader.this.emptyContentAllowed) && (text.trim().isEmpty())) {
          ResourceHandlerReader.this.errors.add(Reason.reason(path.toString(), new TranslatableMessage(ResourceTemplateMessages.class, "ResourceHandlerReader.0", "Content cannot be empty", new Object[0])));
        }

        ResourceHandlerReader.this.current().content(text.trim());
      }
    }

    private class HandlerFilter
        extends MatchFilter
    {
      HandlerFilter()
      {
        super((Selector) ResourceHandlerReader.this.handlerPath);
      }

      protected void endElement(X3PPath path, X3PFilter.Mutator mutator)
      {
        // Checked at the end of the handler element, so a handler with no content element at all
        // is also reported when empty content is not allowed.
        if ((!ResourceHandlerReader.this.emptyContentAllowed) && (!ResourceHandlerReader.this.current().hasContent())) {
          ResourceHandlerReader.this.errors.add(Reason.reason(path.toString(), new TranslatableMessage(ResourceTemplateMessages.class, "ResourceHandlerReader.2", "Must have a content element", new Object[0])));
        }
      }

      protected void startElement(X3PPath path, X3PAttributes atts, X3PFilter.Mutator mutator)
      {
        ResourceHandlerReader.this.handlers.add(ResourceHandler.builder());
        if (ResourceHandlerReader.this.emptyContentAllowed) {
          // Seeds empty content so that, when empty content is allowed, a handler with no content
          // element still ends with non-null content.
          ResourceHandlerReader.this.current().content("");
        }

        String contentType = atts.get("type");
        // A missing type attribute arrives as null and resolves to QUERY with DEFAULT format, i.e.
        // "json/query".
        ResourceHandlerReader.this.current().contentType(contentType);
        String text = atts.get("security-constraint");
        // The constraint is reduced to a required-HTTPS flag by ResourceHandler, so only its HTTPS
        // part is kept.
        ResourceHandlerReader.this.current().securityConstraint(SecurityConstraint.fromString(text));
        String pageSize = atts.get("page-size");
        // Page size is set only when the attribute is present; otherwise it stays -1.
        if (pageSize != null) {
          ResourceHandlerReader.this.current().itemsPerPage(((Integer)PrimitiveTypes.valueOf(pageSize, Integer.class)).intValue());
        }

        text = atts.get("accept");
        if (text != null) {
          // The accept list is split on commas, and each entry is added in order, with duplicates
          // dropped by the builder's set.
          String[] accepts = Text.commaDelimited(text);
          for (String accept : accepts) {
            ResourceHandlerReader.this.current().acceptable(accept);
          }
        }
      }
    }

    private class MethodFilter extends MatchFilter
    {
      MethodFilter()
      {
        super((Selector) ResourceHandlerReader.this.handlerPath);
      }

      protected void startElement(X3PPath path, X3PAttributes atts, X3PFilter.Mutator mutator)
      {
        String m = atts.get("method");

        // A handler element without a method attribute is treated as GET.
        if (m == null) {
          m = HttpMethod.GET.method();
        }
        ResourceHandlerReader.this.current().method(m);
      }
    }

    private class ParameterFilter
        extends ElementFilter
    {
      ParameterFilter()
      {
        super(new X3PPath[] { ResourceHandlerReader.this.parameterPath });
      }

      protected void element(X3PPath path, X3PAttributes atts, String text, X3PFilter.Mutator mutator)
      {
        // Only source="header" gives a header parameter; any other value, or none, gives a URI
        // parameter.
        ResourceParameter.Kind type = ResourceParameter.Kind.URI;
        String source = atts.get("source");
        if ("header".equals(source)) {
          type = ResourceParameter.Kind.HEADER;
        }
        String name = atts.get("name");
        if (name == null) {
          // A missing name is recorded as an error, but the parameter is still added with a null
          // bind name.
          ResourceHandlerReader.this.errors.add(Reason.reason(path.toString(), new TranslatableMessage(ResourceTemplateMessages.class, "ResourceHandlerReader.1", "A {0} attribute must be supplied", new Object[] { "name" })));
        }

        String aliasing = atts.get("aliasing");
        String primitiveType = atts.get("type");
        if (primitiveType == null) {
          // Parameters without a type attribute are typed as String.
          primitiveType = "String";
        }
        ParameterAccess access = ParameterAccess.value(atts.get("access"));
        ResourceHandlerReader.this.current().parameter(type, name, aliasing, PrimitiveTypes.classOf(primitiveType), access);
      }
    }

    /**
     * Qualified name of the content child element in the resource-template namespace.
     */
    public static final QName CONTENT = new QName("http://xmlns.oracle.com/apex/resource-template", "content");
    private final boolean emptyContentAllowed;
    private final X3PPath contentPath;

    public ResourceHandlerReader(X3PPath root, boolean emptyContentAllowed)
    {
      // Content and parameter elements are matched as direct children of the root path, and the
      // handler element is the root itself.
      this.contentPath = X3PPath.path(root, new QName[] { CONTENT });
      this.parameterPath = X3PPath.path(root, new QName[] { ResourceTemplatesProfile.PARAMETER });
      this.handlerPath = root;
      this.emptyContentAllowed = emptyContentAllowed;
    }

    public X3PFilter[] filters()
    {
      // Returns fresh filter instances on every call, all sharing this reader's builder list and
      // error list.
      return new X3PFilter[] { new HandlerFilter(), new MethodFilter(), new ParameterFilter(), new ContentFilter() };
    }

    /**
     * The validation problems recorded while reading, kept across reset().
     */
    public List<Reason> errors()
    {
      return this.errors;
    }

    public Iterable<ResourceHandler> handlers()
    {
      // The view is lazy. Each iteration calls build() again on the same builders, so it returns
      // the same handler instances, updated with any later changes.
      return Iterables.transform(this.handlers, new Transform<ResourceHandler.Builder, ResourceHandler>() {
        public ResourceHandler apply(ResourceHandler.Builder b) {
          return b.build();
        }
      });
    }

    public void reset()
    {
      this.handlers.clear();
    }

    private ResourceHandler.Builder current()
    {
      // Returns the last opened builder. With an empty list, get(-1) throws
      // IndexOutOfBoundsException.
      return (ResourceHandler.Builder)this.handlers.get(this.handlers.size() - 1);
    }

    private final List<Reason> errors = new ArrayList();
    private final X3PPath handlerPath;
    private final List<ResourceHandler.Builder> handlers = new ArrayList();
    private final X3PPath parameterPath;
}
