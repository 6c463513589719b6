/*
 * Builds a Script from the XML content of a resource handler, without reading the request.
 * getScript walks the document three levels down: every element child of the root becomes a
 * process, each query child of a process becomes a request whose SQL comes from its sql children,
 * and version attributes on a query become that request's one condition. The document is either
 * taken already parsed from the handler content or parsed here from its text.
 */
package oracle.dbtools.rest.script;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

import oracle.dbtools.rest.resource.generator.ResourceGeneratorMetadata;
import oracle.dbtools.rest.resource.modules.ResourceHandlerContent;
import oracle.dbtools.rest.script.model.ConditionImpl;
import oracle.dbtools.rest.script.model.SQLProcess;
import oracle.dbtools.rest.script.model.SQLProcessAll;
import oracle.dbtools.rest.script.model.SQLProcessOne;
import oracle.dbtools.rest.script.model.SQLRequestImpl;
import oracle.dbtools.rest.script.model.Script;
import oracle.dbtools.rest.script.model.ScriptImpl;

/**
 * Reads a script from a handler's XML content: {@code <script>} holding {@code <statements>} (every
 * query whose conditions hold runs) or {@code <statement>} elements, each holding {@code <query>}
 * elements with their {@code <sql>} text; a query's {@code minversion} and {@code maxversion}
 * bound the database versions it runs on.
 */
public class XMLRecognizer implements InputRecognizer {

  /**
   * Source of the handler content the script is read from.
   */
  private final ResourceGeneratorMetadata metadata;
  /**
   * Passed to each request builder, so the requests run with these services.
   */
  private final SQLDependencies sqlDeps;

  /**
   * The request is not read: the statements' binds are resolved when they run.
   */
  public XMLRecognizer(ResourceGeneratorMetadata metadata, SQLDependencies sqlDeps, HttpServletRequest request) {
    this.metadata = metadata;
    this.sqlDeps = sqlDeps;
  }

  @Override
  public Script getScript() throws InputRecognitionException {
    // Parsing happens first, so malformed text fails with InputRecognitionException before any
    // builder is made.
    final Element script = document().getDocumentElement();
    final ScriptImpl.Builder builder = new ScriptImpl.Builder();
    // A null tag name takes every element child of the root, whatever its name; text and comment
    // nodes between them are skipped.
    for (final Element process : children(script, null)) {
      // Only the tag SQLProcessOne.TAG_NAME gives a one-process; any other element child,
      // including an unknown tag, gives an all-process.
      final SQLProcess.Builder processBuilder = SQLProcessOne.TAG_NAME.equals(process.getTagName())
          ? new SQLProcessOne.Builder() : new SQLProcessAll.Builder();
      for (final Element query : children(process, QUERY)) {
        final SQLRequestImpl.Builder request = new SQLRequestImpl.Builder(sqlDeps, null);
        // Several sql elements in one query are added in document order, each with its surrounding
        // whitespace trimmed.
        for (final Element sql : children(query, SQL)) {
          request.addSQL(sql.getTextContent().trim());
        }
        final List<oracle.dbtools.rest.script.model.Condition> conditions = new ArrayList<>();
        // A condition is built only when at least one bound is given, so a query with neither
        // attribute carries an empty list. For example minversion="12" alone gives one condition
        // with only a minimum set.
        if (query.hasAttribute(MIN_VERSION) || query.hasAttribute(MAX_VERSION)) {
          final ConditionImpl.Builder condition = new ConditionImpl.Builder();
          if (query.hasAttribute(MIN_VERSION)) {
            condition.setMinVersion(query.getAttribute(MIN_VERSION));
          }
          if (query.hasAttribute(MAX_VERSION)) {
            condition.setMaxVersion(query.getAttribute(MAX_VERSION));
          }
          conditions.add(condition.build());
        }
        processBuilder.addSQLRequest(request.setConditions(conditions).build());
      }
      builder.addSQLProcess(processBuilder.build());
    }
    return builder.build();
  }

  /**
   * Content already held as XML is used as it is; any other kind is parsed from its text.
   */
  private Document document() throws InputRecognitionException {
    final ResourceHandlerContent content = metadata.content();
    if (content.contentKind() == ResourceHandlerContent.ContentKind.XML) {
      return content.xml();
    }
    try {
      final DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
      // External entities, external DTDs, XInclude and entity expansion are all switched off, so
      // parsing does not fetch anything named outside the given text.
      factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
      factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
      factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
      factory.setXIncludeAware(false);
      factory.setExpandEntityReferences(false);
      return factory.newDocumentBuilder()
          .parse(new InputSource(new StringReader(content.text())));
    } catch (final Exception e) {
      // Any failure, from a feature the parser factory does not support to malformed text,
      // surfaces as one InputRecognitionException with the cause attached.
      throw new InputRecognitionException("the script is not well-formed XML", e);
    }
  }

  /**
   * Direct element children only, in document order; grandchildren are not searched, and a null
   * tag name matches every element.
   */
  private static List<Element> children(final Element parent, final String tagName) {
    final List<Element> elements = new ArrayList<>();
    for (Node node = parent.getFirstChild(); node != null; node = node.getNextSibling()) {
      if (node instanceof Element && (tagName == null || tagName.equals(((Element) node).getTagName()))) {
        elements.add((Element) node);
      }
    }
    return elements;
  }

  private static final String QUERY = "query";
  private static final String SQL = "sql";
  private static final String MIN_VERSION = "minversion";
  private static final String MAX_VERSION = "maxversion";
}
