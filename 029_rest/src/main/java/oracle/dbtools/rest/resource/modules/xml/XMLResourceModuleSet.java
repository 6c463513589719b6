/*
 * Parses module XML into in-memory module, template, handler and parameter objects and serves the
 * published modules through a dispatchable servlet. The Builder parses each stream as it is added,
 * taking either a lone module root or the module children of another root, and build() fixes that
 * list together with the module privileges and dependencies. dispatcher() turns each template of
 * each published module into a TemplateCandidate holding its compiled route pattern and privilege
 * name, and a ModulesChooser asks the candidates to score a request. A candidate whose pattern
 * matches answers with a HandlerScore carrying resource generator metadata when a handler serves
 * the method, or a MethodsScore listing the allowed methods when none does.
 */
package oracle.dbtools.rest.resource.modules.xml;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TreeSet;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

import oracle.dbtools.common.stmt.ParameterAccess;
import oracle.dbtools.dispatch.DispatchScore;
import oracle.dbtools.dispatch.Dispatchable;
import oracle.dbtools.dispatch.DispatchableResourceType;
import oracle.dbtools.http.cors.CrossOriginSharingConstraints;
import oracle.dbtools.http.dispatch.CommonMetaData;
import oracle.dbtools.http.dispatch.HasAllowedMethods;
import oracle.dbtools.http.dispatch.HasCommonMetaData;
import oracle.dbtools.http.dispatch.MethodMetaData;
import oracle.dbtools.http.dispatch.PathTemplateMetaData;
import oracle.dbtools.http.dispatch.PatternDispatchScore;
import oracle.dbtools.http.errors.MethodNotAllowedException;
import oracle.dbtools.http.routes.RoutePattern;
import oracle.dbtools.http.servlet.DispatchableServlet;
import oracle.dbtools.http.servlet.DispatchableServletBase;
import oracle.dbtools.http.servlet.DispatchableServletDependencies;
import oracle.dbtools.http.versioning.APIDescription;
import oracle.dbtools.plugin.api.logging.Log;
import oracle.dbtools.plugin.api.routes.PathTemplates;
import oracle.dbtools.plugin.api.http.annotations.CrossOriginSharingPolicy;
import oracle.dbtools.plugin.api.pagination.PaginationStrategy;
import oracle.dbtools.rest.resource.generator.ResourceGeneratorMetadata;
import oracle.dbtools.rest.resource.generator.ResourceGeneratorParameter;
import oracle.dbtools.rest.resource.generator.ResourceGeneratorParameterImpl;
import oracle.dbtools.rest.resource.generator.ResourceGenerators;
import oracle.dbtools.rest.resource.jdbc.hooks.JDBCDispatchHooks;
import oracle.dbtools.rest.resource.modules.ModulesChooser;
import oracle.dbtools.rest.resource.modules.ModulesDispatcherDelegate;
import oracle.dbtools.rest.resource.modules.ResourceHandlerScore;
import oracle.dbtools.rest.resource.modules.ResourceModulePatterns;
import oracle.dbtools.rest.resource.modules.ResourceParameter;

/**
 * A set of resource modules read from XML definitions, with the privileges protecting them.
 */
public final class XMLResourceModuleSet {

  /**
   * Child elements count only in this namespace or in none, so module documents with and without a
   * namespace declaration both parse.
   */
  private static final String NAMESPACE = "http://xmlns.oracle.com/apex/resource-template";

  private final List<XMLResourceModule> modules;
  private final ModulePrivileges privileges;
  private final Dependencies deps;

  private XMLResourceModuleSet(List<XMLResourceModule> modules, ModulePrivileges privileges, Dependencies deps) {
    // An unmodifiable view over the list that build() copied, so the set cannot change after it is
    // built.
    this.modules = Collections.unmodifiableList(modules);
    this.privileges = privileges;
    this.deps = deps;
  }

  /**
   * The modules of the set.
   */
  public Iterable<XMLResourceModule> modules() {
    return modules;
  }

  /**
   * A servlet serving the published modules of the set: it claims a request whose path matches a
   * template of a module, and generates the resource with the handler for the request's method.
   */
  public DispatchableServlet dispatcher(DispatchableServletDependencies dispatchableDependencies,
      ResourceGenerators generators) {
    List<TemplateCandidate> candidates = new ArrayList<>();
    for (XMLResourceModule module : modules) {
      // Unpublished modules get no candidates, so their templates never match a request.
      if (!module.published()) {
        continue;
      }
      // The privilege is looked up once per module and shared by all its templates; without
      // ModulePrivileges no template carries a privilege.
      String privilege = privileges == null ? null : privileges.modulePrivilege(module.name());
      for (XMLResourceTemplate template : module.templates()) {
        // Joins the module's URI prefix to the template pattern; with
        // ResourceModulePatternsProvider, e.g. prefix "/hr/" and pattern "emp/{id}" give
        // "/hr/emp/{id}", which holds '{' and so compiles as a URI template with the template's
        // priority.
        RoutePattern pattern = deps.routes.servicePattern(module.uriPrefix(), template.pattern(), template.priority());
        candidates.add(new TemplateCandidate(module, template, pattern, privilege, generators));
      }
    }
    // Each call builds a new servlet with its own candidate list and its own chooser.
    return new Dispatcher(dispatchableDependencies, generators, candidates);
  }

  /**
   * What the module sets need to read and serve their modules.
   */
  public static final class Dependencies {
    final XMLResourceModules modules;
    final PathTemplates uriTemplates;
    final ResourceModulePatterns routes;
    final JDBCDispatchHooks hooks;
    final APIDescription api;
    public final ResourceGenerators resourceGenerators;

    public Dependencies(XMLResourceModules modules, PathTemplates uriTemplates, ResourceModulePatterns routes,
        JDBCDispatchHooks hooks, APIDescription api, ResourceGenerators resourceGenerators) {
      this.modules = modules;
      this.uriTemplates = uriTemplates;
      this.routes = routes;
      this.hooks = hooks;
      this.api = api;
      this.resourceGenerators = resourceGenerators;
    }
  }

  /**
   * Collects module definitions; each one is parsed as it is added.
   */
  public static final class Builder {
    private final Dependencies deps;
    private final List<XMLResourceModule> modules = new ArrayList<>();
    private ModulePrivileges privileges;

    public Builder(Dependencies deps) {
      this.deps = deps;
    }

    public Builder modulePrivileges(ModulePrivileges privileges) {
      this.privileges = privileges;
      return this;
    }

    /**
     * Add the module defined by the XML document read from the stream.
     */
    public Builder add(InputStream in, Log log) throws IOException {
      // Uses the API description held in the dependencies, which may be null.
      return add(deps.api, in, log);
    }

    /**
     * Add the modules defined by the XML document read from the stream, as part of the API
     * described (or none); the log may be null.
     */
    public Builder add(APIDescription api, InputStream in, Log log) throws IOException {
      try {
        // A new namespace-aware factory is made on each call; namespace awareness is needed
        // because children() matches on local name and namespace URI, which a non-aware parser
        // leaves null.
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true);
        Document document = factory.newDocumentBuilder().parse(in);
        Element root = document.getDocumentElement();
        // A root named module is read as one module; any other root contributes its direct module
        // children, e.g. a root holding three module elements adds three modules.
        List<Element> read = "module".equals(root.getLocalName()) ? Arrays.asList(root) : children(root, "module");
        for (Element module : read) {
          // Modules are parsed and appended in document order; a malformed number attribute throws
          // NumberFormatException out of add, and modules already appended from the same document
          // stay in the builder.
          modules.add(module(module));
          if (log != null) {
            log.finer("read module: " + module.getAttribute("name"));
          }
        }
      } catch (ParserConfigurationException | SAXException e) {
        // Parser setup and XML syntax errors are rethrown as IOException, so callers handle one
        // checked exception.
        throw new IOException(e);
      }
      return this;
    }

    public XMLResourceModuleSet build() {
      // Copies the list, so the builder can keep adding without changing a set already built.
      return new XMLResourceModuleSet(new ArrayList<>(modules), privileges, deps);
    }
  }

  private static XMLResourceModule module(Element element) {
    ParsedModule module = new ParsedModule();
    // DOM getAttribute returns an empty string, not null, for a missing attribute, so an absent
    // name or prefix becomes "".
    module.name = element.getAttribute("name");
    module.uriPrefix = element.getAttribute("uri-prefix");
    // Published unless the attribute is "false" in any case; a missing attribute gives "" and so a
    // published module.
    module.published = !"false".equalsIgnoreCase(element.getAttribute("published"));
    // The module page size defaults to 25; handler page sizes default to -1 below, which the
    // Handler builder treats as the module's size.
    module.pageSize = integer(element.getAttribute("page-size"), 25);
    // text() maps the empty string of a missing attribute to null.
    module.parsingSchema = text(element.getAttribute("parsing-schema"));
    module.originsAllowed = list(element.getAttribute("origins-allowed"));
    for (Element templateElement : children(element, "template")) {
      Template.Builder template = new Template.Builder()
          .pattern(templateElement.getAttribute("pattern"))
          .priority(integer(templateElement.getAttribute("priority"), 0));
      for (Element etag : children(templateElement, "etag")) {
        template.etag(etag.getTextContent().trim());
      }
      for (Element handlerElement : children(templateElement, "handler")) {
        Handler.Builder handler = Handler.builder()
            .method(handlerElement.getAttribute("method"))
            .type(handlerElement.getAttribute("type"))
            .pageSize(integer(handlerElement.getAttribute("page-size"), -1));
        List<String> accept = list(handlerElement.getAttribute("accept"));
        // The comma-separated accept attribute becomes the acceptable media types, e.g.
        // "application/json, text/csv" gives two entries.
        handler.acceptable(accept.toArray(new String[0]));
        for (Element content : children(handlerElement, "content")) {
          // Each content element replaces the previous content in the builder, so with several the
          // last one wins.
          handler.content(content.getTextContent().trim());
        }
        for (Element parameter : children(handlerElement, "parameter")) {
          // Missing aliasing, source, access or type attributes become null, which
          // generatorParameter() then reads as defaults.
          handler.add(new Parameter(parameter.getAttribute("name"), text(parameter.getAttribute("aliasing")),
              text(parameter.getAttribute("source")), text(parameter.getAttribute("access")),
              text(parameter.getAttribute("type"))));
        }
        // Handlers are added in document order, and handler(method) later takes the first one
        // whose method matches.
        template.add(handler.build());
      }
      module.templates.add(template.build());
    }
    return module;
  }

  /**
   * Looks only at direct children, not deeper descendants, matching by local name and by this
   * namespace or none.
   */
  private static List<Element> children(Element parent, String localName) {
    List<Element> children = new ArrayList<>();
    NodeList nodes = parent.getChildNodes();
    for (int i = 0; i < nodes.getLength(); i++) {
      Node node = nodes.item(i);
      if (node instanceof Element && localName.equals(node.getLocalName())
          && (node.getNamespaceURI() == null || NAMESPACE.equals(node.getNamespaceURI()))) {
        children.add((Element) node);
      }
    }
    return children;
  }

  private static int integer(String text, int otherwise) {
    // A missing or empty attribute gives the default; otherwise the trimmed text is parsed, e.g. "
    // 10 " gives 10 and "ten" throws NumberFormatException.
    return text == null || text.isEmpty() ? otherwise : Integer.parseInt(text.trim());
  }

  private static String text(String text) {
    return text == null || text.isEmpty() ? null : text;
  }

  /**
   * Splits on commas, trims each item and drops blank ones, e.g. "a, ,b," gives [a, b]; null gives
   * an empty list.
   */
  private static List<String> list(String text) {
    List<String> list = new ArrayList<>();
    if (text != null) {
      for (String item : text.split(",")) {
        if (!item.trim().isEmpty()) {
          list.add(item.trim());
        }
      }
    }
    return list;
  }

  /**
   * A module as read from its XML element.
   */
  private static final class ParsedModule implements XMLResourceModule {
    /**
     * Fields are assigned directly by module(); getters for settings this XML does not carry
     * return null or empty lists.
     */
    private String name;
    private List<String> originsAllowed;
    private int pageSize;
    private String parsingSchema;
    private boolean published;
    private final List<XMLResourceTemplate> templates = new ArrayList<>();
    private String uriPrefix;

    @Override
    public String describedBy() {
      return null;
    }

    @Override
    public List<String> disabledBy() {
      return Collections.emptyList();
    }

    @Override
    public List<String> enabledBy() {
      return Collections.emptyList();
    }

    @Override
    public String enabledByCondition() {
      return null;
    }

    @Override
    public String introducedSince() {
      return null;
    }

    @Override
    public String name() {
      return name;
    }

    @Override
    public List<String> originsAllowed() {
      return originsAllowed;
    }

    @Override
    public int pageSize() {
      return pageSize;
    }

    @Override
    public String parsingSchema() {
      return parsingSchema;
    }

    @Override
    public String preHook() {
      return null;
    }

    @Override
    public boolean published() {
      return published;
    }

    @Override
    public String removedSince() {
      return null;
    }

    @Override
    public String resourceBundle() {
      return null;
    }

    @Override
    public Iterable<? extends XMLResourceTemplate> templates() {
      return templates;
    }

    @Override
    public String uriPrefix() {
      return uriPrefix;
    }
  }

  /**
   * A handler parameter as read from its XML element.
   */
  private static final class Parameter implements XMLResourceParameter {
    private final String name;
    private final String alias;
    private final String source;
    private final String access;
    private final String type;

    Parameter(String name, String alias, String source, String access, String type) {
      this.name = name;
      this.alias = alias;
      this.source = source;
      this.access = access;
      this.type = type;
    }

    @Override
    public String access() {
      return access;
    }

    @Override
    public String alias() {
      return alias;
    }

    @Override
    public String name() {
      return name;
    }

    @Override
    public String source() {
      return source;
    }

    @Override
    public String type() {
      return type;
    }

    @Override
    public boolean equals(Object obj) {
      // Equality and hash both go through toString(), so two parameters are equal exactly when all
      // five fields, nulls included, print the same.
      return obj instanceof Parameter && toString().equals(obj.toString());
    }

    @Override
    public int hashCode() {
      return toString().hashCode();
    }

    @Override
    public String toString() {
      return "Parameter [name=" + name + ", alias=" + alias + ", source=" + source + ", access=" + access
          + ", type=" + type + "]";
    }

    /**
     * The source selects the kind; a null access means IN, otherwise it is upper-cased in the root
     * locale and must name a ParameterAccess constant, e.g. "in" gives IN, while an unknown name
     * makes valueOf throw IllegalArgumentException. A type, when present, is read in the XML type
     * system.
     */
    ResourceGeneratorParameter generatorParameter() {
      ResourceGeneratorParameter.Builder builder = ResourceGeneratorParameterImpl.builder()
          .name(name)
          .aliasing(alias)
          .kind(ResourceGeneratorParameter.Kind.value(source))
          .access(access == null ? ParameterAccess.IN : ParameterAccess.valueOf(access.toUpperCase(Locale.ROOT)));
      if (type != null) {
        builder.type(ResourceGeneratorParameter.Kind.xmlType(
            ResourceGeneratorParameter.Kind.xmlTypeName(type, ResourceParameter.TypeSystem.XML)));
      }
      return builder.build();
    }
  }

  /**
   * Serves the requests that one of its templates matches.
   */
  private static final class Dispatcher extends DispatchableServletBase {
    private static final long serialVersionUID = 1L;
    /**
     * Transient, so these fields are not part of the servlet's serialized form and are null after
     * deserialization.
     */
    private final transient ModulesChooser chooser;
    private final transient ModulesDispatcherDelegate delegate;

    Dispatcher(DispatchableServletDependencies deps, ResourceGenerators generators, List<TemplateCandidate> candidates) {
      super(deps);
      // The chooser gets its own copy of the candidates, typed as dispatchables, and does all the
      // scoring.
      this.chooser = new ModulesChooser(deps.log(), deps.timers(), new ArrayList<Dispatchable<ServletRequest>>(candidates));
      this.delegate = new ModulesDispatcherDelegate(deps, generators);
    }

    @Override
    public DispatchScore canDispatch(ServletRequest request) {
      return chooser.canDispatch(request);
    }

    @Override
    protected void service(HttpServletRequest request, HttpServletResponse response)
        throws ServletException, IOException {
      // Serving is left entirely to the delegate; this servlet only claims requests through the
      // chooser.
      delegate.service(request, response);
    }
  }

  /**
   * One template of a module: matches the request path against the template's pattern, then the
   * request method against its handlers.
   */
  private static final class TemplateCandidate implements Dispatchable<ServletRequest> {
    private final XMLResourceModule module;
    private final XMLResourceTemplate template;
    private final RoutePattern pattern;
    private final String privilege;
    private final ResourceGenerators generators;

    TemplateCandidate(XMLResourceModule module, XMLResourceTemplate template, RoutePattern pattern, String privilege,
        ResourceGenerators generators) {
      this.module = module;
      this.template = template;
      this.pattern = pattern;
      this.privilege = privilege;
      this.generators = generators;
    }

    @Override
    public DispatchScore canDispatch(ServletRequest request) {
      // Non-HTTP requests and requests whose path the pattern does not match are refused outright.
      if (!(request instanceof HttpServletRequest) || pattern.matches((HttpServletRequest) request) == null) {
        return DispatchScore.CANNOT_DISPATCH;
      }
      String method = ((HttpServletRequest) request).getMethod();
      // The method is matched case-insensitively and the first matching handler wins.
      XMLResourceHandler handler = handler(method);
      if (handler != null) {
        return score(handler);
      }
      // A path match without a handler for the method still claims the request, with a score that
      // lists the allowed methods.
      return new MethodsScore(this);
    }

    XMLResourceHandler handler(String method) {
      for (XMLResourceHandler handler : template.handlers()) {
        if (handler.method().equalsIgnoreCase(method)) {
          return handler;
        }
      }
      return null;
    }

    Set<String> allowedMethods() {
      // The TreeSet sorts and removes duplicates, e.g. handlers for "post", "GET" and "get" give
      // [GET, POST].
      Set<String> methods = new TreeSet<>();
      for (XMLResourceHandler handler : template.handlers()) {
        methods.add(handler.method().toUpperCase());
      }
      return methods;
    }

    CommonMetaData common(PaginationStrategy pagination) {
      PathTemplateMetaData.Builder builder = PathTemplateMetaData.builder(pattern);
      // The pagination may be null, as it is when MethodsScore asks for common metadata.
      builder.pagination(pagination);
      for (String allowed : allowedMethods()) {
        builder.add(MethodMetaData.builder(allowed).build());
      }
      // Only templates of a module with a privilege name require that privilege.
      if (privilege != null) {
        builder.requiresPrivilege(privilege);
      }
      return builder.build().common();
    }

    HandlerScore score(XMLResourceHandler handler) {
      // Generator metadata is rebuilt on each call, so each scoring of a matching request builds
      // fresh metadata.
      XMLPaginationMetadata pagination = new XMLPaginationMetadata(module, handler, generators);
      ResourceGeneratorMetadata.Builder metadata = generators.builder()
          .sourceType(handler.type())
          .content(handler.content())
          .pattern(pattern)
          .etag(template.etag())
          .pagination(pagination)
          .allowedOrigins(module.originsAllowed().toArray(new String[0]))
          .editable(false);
      for (XMLResourceParameter parameter : handler.parameters()) {
        // The cast requires the handler's parameters to be Parameter instances, as module()
        // creates them.
        metadata.add(((Parameter) parameter).generatorParameter());
      }
      return new HandlerScore(this, metadata.build(), common(pagination.type()));
    }
  }

  /**
   * A template matched with a handler for the request's method.
   */
  private static final class HandlerScore extends PatternDispatchScore implements ResourceHandlerScore {
    private final TemplateCandidate candidate;
    private final ResourceGeneratorMetadata metadata;
    private final CommonMetaData common;

    HandlerScore(TemplateCandidate candidate, ResourceGeneratorMetadata metadata, CommonMetaData common) {
      // Both score kinds rank as user-defined resources by the template's priority, the module
      // name and the compiled pattern.
      super(DispatchableResourceType.USER_DEFINED_RESOURCE, candidate.template.priority(), candidate.module.name(),
          candidate.pattern, false);
      this.candidate = candidate;
      this.metadata = metadata;
      this.common = common;
    }

    @Override
    public Iterable<String> allowedOrigins() {
      return metadata.allowedOrigins();
    }

    @Override
    public CommonMetaData common() {
      return common;
    }

    @Override
    public ResourceHandlerScore handler(HttpServletRequest request) throws MethodNotAllowedException {
      // Looks the handler up again for the given request's method; with none,
      // MethodNotAllowedException carries the template's allowed methods.
      XMLResourceHandler handler = candidate.handler(request.getMethod());
      if (handler == null) {
        throw new MethodNotAllowedException(candidate.allowedMethods());
      }
      return candidate.score(handler);
    }

    @Override
    public CrossOriginSharingPolicy policy() {
      return common.cors();
    }

    @Override
    public ResourceGeneratorMetadata resourceGeneratorMetadata() {
      return metadata;
    }
  }

  /**
   * A template matched without a handler for the request's method.
   */
  private static final class MethodsScore extends PatternDispatchScore
      implements HasAllowedMethods, HasCommonMetaData, CrossOriginSharingConstraints {
    private final TemplateCandidate candidate;

    MethodsScore(TemplateCandidate candidate) {
      super(DispatchableResourceType.USER_DEFINED_RESOURCE, candidate.template.priority(), candidate.module.name(),
          candidate.pattern, false);
      this.candidate = candidate;
    }

    @Override
    public Set<String> allowedMethods() {
      return candidate.allowedMethods();
    }

    @Override
    public Iterable<String> allowedOrigins() {
      return candidate.module.originsAllowed();
    }

    @Override
    public CommonMetaData common() {
      // No handler is chosen here, so the common metadata carries no pagination strategy.
      return candidate.common(null);
    }

    @Override
    public CrossOriginSharingPolicy policy() {
      // common() rebuilds the metadata on each call, so each policy lookup builds it afresh.
      return common().cors();
    }
  }
}
