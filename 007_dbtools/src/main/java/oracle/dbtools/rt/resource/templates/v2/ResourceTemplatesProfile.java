/*
 * Defines the XML namespace, the element and attribute names, and the element paths of the
 * resource template document format, plus the options used to write it. On activation it gives the
 * injected XML-to-JSON converter the repeatable element paths and the modules/link path. Element
 * names are QNames in one namespace, while attribute names are plain strings. Each X3P path is
 * built from the path of its parent element.
 */
package oracle.dbtools.rt.resource.templates.v2;

import javax.xml.namespace.QName;

import oracle.dbtools.common.mime.ContentType;
import oracle.dbtools.common.service.ServiceProperties;
import oracle.dbtools.common.service.model.Reference;
import oracle.dbtools.common.service.model.Service;
import oracle.dbtools.common.x3p.X3PPath;
import oracle.dbtools.common.x3p.X3PWriterOptions;
import oracle.dbtools.rt.json.xml.XMLToJSON;
import oracle.dbtools.rt.resource.collection.CollectionUriTemplates;

@Service(immediate = true)
public class ResourceTemplatesProfile {

	@Reference
	private XMLToJSON xmlToJson;

	/**
	 * Runs when the service activates; it uses xmlToJson, so that reference must already be
	 * injected.
	 */
	protected void activate( final ServiceProperties props )
	{
		xmlToJson.multipleElements(MULTIPLE_ELEMENTS);
		xmlToJson.rewritePath(MODULES_LINK_PATH);
	}

    /**
     * Namespace shared by every element QName declared below.
     */
    public static final String _NS = "http://xmlns.oracle.com/apex/resource-template";

    public static final String ACCEPT                 = "accept";
    public static final String ACCESS                 = "access";
    public static final String ALIASING				  = "aliasing";
    public static final QName  CONTENT                = new QName( _NS, "content" );
    /**
     * CONTENT_TYPE and PRIMITIVE_TYPE both hold the attribute name type.
     */
    public static final String CONTENT_TYPE           = "type";
    public static final QName  ETAG                   = new QName( _NS, "etag" );
    public static final QName  HANDLER                = new QName( _NS, "handler" );
    public static final String HEADER                 = "header";
    public static final String HREF                   = "href";
    public static final String INLINE                 = "inline";
    public static final QName  KEY_FIELDS             = new QName( _NS, "key-fields" );
    public static final QName  LINK                   = new QName( _NS, "link" );
    public static final ContentType
        MEDIA_TYPE = ContentType.contentType( "application/vnd.oracle.apex+xml" );
    public static final String METHOD                 = "method";
    public static final QName  MODULE                 = new QName( _NS, "module" );
    public static final QName  MODULES                = new QName( _NS, "modules" );
    public static final X3PPath MODULES_PATH
        = X3PPath.path( MODULES );
    public static final X3PPath MODULES_LINK_PATH
        = X3PPath.path( MODULES_PATH, LINK );
    public static final String NAME = "name";
    public static final QName  ORDER_BY = new QName( _NS, "order-by" );
    public static final String ORIGINS
        = "origins-allowed";
    public static final String PAGE_SIZE = "page-size";
    public static final QName  PARAMETER = new QName( _NS, "parameter" );
    public static final String PARSING_SCHEMA = "parsing-schema";
    public static final String PATTERN                = "pattern";
    public static final String PRIMITIVE_TYPE         = "type";
    public static final String PRIORITY                = "priority";
    public static final String PUBLISHED = "published";
    public static final String REL                    = "rel";
    public static final String SECURITY_CONSTRAINT    = "security-constraint";
    public static final String SHOW_KEYS = "show-keys";
    public static final String SOURCE                 = "source";
    public static final QName  SUMMARY_FIELDS = new QName( _NS, "summary-fields" );
    public static final QName  TABLE = new QName( _NS, "table" );
    public static final QName  TEMPLATE               = new QName( _NS, "template" );
    /**
     * Paths nest as module, then template, then handler, then content or parameter; the etag paths
     * branch off template the same way.
     */
    public static final X3PPath MODULE_PATH
        = X3PPath.path( MODULE );
    public static final X3PPath TEMPLATE_PATH
        = X3PPath.path( MODULE_PATH, TEMPLATE );
    public static final X3PPath HANDLER_PATH
        = X3PPath.path( TEMPLATE_PATH, HANDLER );
    public static final X3PPath HANDLER_CONTENT_PATH
        = X3PPath.path( HANDLER_PATH, CONTENT );
    public static final X3PPath PARAMETER_PATH
        = X3PPath.path( HANDLER_PATH, PARAMETER );
    public static final X3PPath ETAG_PATH
        = X3PPath.path( TEMPLATE_PATH, ETAG );
    public static final X3PPath ETAG_CONTENT_PATH
        = X3PPath.path( ETAG_PATH, CONTENT );
    /**
     * Unlike TEMPLATE_PATH, these two are built from element names that start at template rather
     * than from MODULE_PATH.
     */
    public static final X3PPath TEMPLATE_CONTENT_PATH
        = X3PPath.path( TEMPLATE, HANDLER, CONTENT );
    public static final X3PPath TEMPLATE_ETAG_PATH
        = X3PPath.path( TEMPLATE, ETAG, CONTENT );
    public static final String TITLE = "title";
    public static final String URI_PREFIX             = "uri-prefix";

    /**
     * Paths handed to the converter's multipleElements setting in activate: templates, handlers,
     * parameters and module links.
     */
    public static final X3PPath[] MULTIPLE_ELEMENTS
        = { TEMPLATE_PATH,
            HANDLER_PATH,
            PARAMETER_PATH,
            MODULES_LINK_PATH
          };

    /**
     * Writer options that list the four content paths: handler and etag content under the module
     * root, and the same two under the template root.
     */
    public static final X3PWriterOptions DEFAULT_SERIALIZATION
        = new X3PWriterOptions
            (
                1,
                true,
                ETAG_CONTENT_PATH,
                HANDLER_CONTENT_PATH,
                TEMPLATE_CONTENT_PATH,
                TEMPLATE_ETAG_PATH
            );

    /**
     * URI templates for the module collection rooted at rt/modules.
     */
    public static final CollectionUriTemplates
        URI_TEMPLATES = CollectionUriTemplates.collectionUriTemplates( "rt/modules" );
}
