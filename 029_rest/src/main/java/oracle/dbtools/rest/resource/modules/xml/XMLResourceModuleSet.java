package oracle.dbtools.rest.resource.modules.xml;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.xml.sax.SAXException;

import oracle.dbtools.http.versioning.APIDescription;
import oracle.dbtools.plugin.api.logging.Log;
import oracle.dbtools.plugin.api.routes.PathTemplates;
import oracle.dbtools.rest.resource.generator.ResourceGenerators;
import oracle.dbtools.rest.resource.jdbc.hooks.JDBCDispatchHooks;
import oracle.dbtools.rest.resource.modules.ResourceModulePatterns;

/**
 * A set of resource modules read from XML definitions, with the privileges protecting them.
 */
public final class XMLResourceModuleSet {

  private final List<Document> modules;
  private final ModulePrivileges privileges;

  private XMLResourceModuleSet(List<Document> modules, ModulePrivileges privileges) {
    this.modules = Collections.unmodifiableList(modules);
    this.privileges = privileges;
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
    private final List<Document> modules = new ArrayList<>();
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
      try {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true);
        Document module = factory.newDocumentBuilder().parse(in);
        modules.add(module);
        log.finer("read module: " + module.getDocumentElement().getAttribute("name"));
      } catch (ParserConfigurationException | SAXException e) {
        throw new IOException(e);
      }
      return this;
    }

    public XMLResourceModuleSet build() {
      return new XMLResourceModuleSet(new ArrayList<>(modules), privileges);
    }
  }
}
