/*
 * Holds shared ContentType constants for responses. JSON and XML are each the first entry of their
 * group, so the plain types must stay first. HTML_TYPES gathers the APEX, plain and XHTML
 * variants.
 */
package oracle.dbtools.rt.web;

import oracle.dbtools.common.mime.ContentType;

public abstract class ContentTypes {
	public static final ContentType APEX_HTML = ContentType.contentType("text/x-apex-html");
	public static final ContentType CSV = ContentType.contentType("text/csv");
	public static final ContentType[] JSON_TYPES = ContentType.contentTypes("application/json", "*/*+json");
	public static final ContentType JSON = JSON_TYPES[0];
    public static final ContentType MICRODATA_JSON = ContentType.contentType("application/microdata+json");
	public static final ContentType TEXT = ContentType.contentType("text/plain");
	public static final ContentType XHTML = ContentType.contentType("application/xhtml+xml");
	public static final ContentType[] XML_TYPES = ContentType.contentTypes("text/xml", "application/xml", "*/*+xml");
	public static final ContentType XML = XML_TYPES[0];
	public static final ContentType HTML = ContentType.contentType("text/html");
	public static final ContentType[] HTML_TYPES = {APEX_HTML, HTML, XHTML};
	public static final ContentType ZIP = ContentType.contentType("application/zip");
	private ContentTypes() {}
}
