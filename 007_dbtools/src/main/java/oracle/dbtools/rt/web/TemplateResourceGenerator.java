package oracle.dbtools.rt.web;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import oracle.dbtools.common.UnrecoverableException;
import oracle.dbtools.common.mime.ContentType;
import oracle.dbtools.common.util.Arrays;
import oracle.dbtools.common.util.Base64;
import oracle.dbtools.common.util.Closeables;
import oracle.dbtools.common.util.Digests;
import oracle.dbtools.common.util.Maps;
import oracle.dbtools.common.util.StreamCopy;
import oracle.dbtools.common.util.Template;
import oracle.dbtools.common.util.Text;
import oracle.dbtools.common.util.URIs;
import oracle.dbtools.common.version.Version;
import oracle.dbtools.http.HttpHeader;
import oracle.dbtools.rt.entity.Entities;
import oracle.dbtools.rt.entity.Entity;
import oracle.dbtools.rt.locale.LocalePreference;
import oracle.dbtools.rt.web.content.StaticContent;

/**
 * Fills a template with values and serves the result, escaping values for HTML content types.
 */
public class TemplateResourceGenerator
{

	private final CharSequence contentType;
	private final TemplateProvider template;
	private final String[] doNotEscape;

	private TemplateResourceGenerator(CharSequence contentType, TemplateProvider template, String... doNotEscape)
	{
		this.contentType = contentType;
		this.template = template;
		this.doNotEscape = doNotEscape;
	}

	/**
	 * Encode the template with the given values, escaping them first.
	 * 
	 * @param localePreference the locale preference to use.
	 * @param values the values to place in the template.
	 * @return the encoded text
	 */
	public String encode(LocalePreference localePreference, Map<String, String> values)
	{
		// encode always escapes values, whatever the content type; generate escapes only for HTML.
		if (values == null) {
			throw new NullPointerException("values must not be null");
		}
		values = escape(values);

		return template.template(localePreference).encode(values);
	}

	/**
	 * Encode the template using property pairs.
	 * 
	 * @param valuePairs pairs of key/value, ordered key1, value1, key2, value2. It does not make sense
	 *          to use a key value more then once so if this occurs which value is used is a
	 *          consequence of implementation not a promise of behaviour.
	 * @return the encoded text
	 */
	public String encode(LocalePreference localePreference, String... valuePairs)
	{
		if (valuePairs == null) {
			throw new NullPointerException("values must not be null");
		}
		// Keys and values alternate; for example ("a","1","b","2") becomes {a=1, b=2}.
		return encode(localePreference, Maps.toMap(valuePairs));
	}

	/**
	 * Generate a response.
	 * 
	 * @param localePreference the locale preference to use.
	 * @param values the values to use in the HTTP response and the versioning of the resource.
	 * @return the HttpResource
	 */
	public HttpResource generate(LocalePreference localePreference, Map<String, String> values)
	{
		if (values == null) {
			throw new NullPointerException("values must not be null");
		}

		// Non-HTML content types such as JSON get raw values.
		if (isHtml(contentType)) {
			values = escape(values);
		}
		return new TemplateResource(localePreference, values);
	}

	private Map<String, String> escape(Map<String, String> values)
	{
		// Insertion order is kept so that the digest in TemplateResource.version sees the values
		// in the caller's order.
		final Map<String, String> escaped = new LinkedHashMap<String, String>(values.size());
		for (String key : values.keySet()) {
			String escapedValue = values.get(key);
			// Keys listed in doNotEscape are inserted verbatim, so their values must already be
			// safe for HTML.
			if (!Arrays.contains(key, doNotEscape)) {
				escapedValue = Text.escapeHtml(values.get(key));
			}
			escaped.put(key, escapedValue);
		}
		return escaped;
	}

	/**
	 * Returns {@code true} if and only if the given {@code contentType} may be view as HTML content
	 * type.
	 * 
	 * <p>
	 * We don't try and do any kind of validation with the content type. If you give us something
	 * that looks like a html content type then values escaped before rendering.
	 * 
	 * @param contentType ContentType to check
	 * @return {@code true} if HTML content type
	 */
	private boolean isHtml(final CharSequence contentType)
	{
		ContentType ct = ContentType.contentType(contentType);
		return ct.matches(ContentTypes.HTML_TYPES);
	}

	/**
	 * Returns the global property values for placeholders in template strings.
	 * 
	 * @return the properties.
	 */
	public static Map<String, String> globalProperties()
	{
		return globalProperties(new HashMap<String, String>());
	}

	/**
	 * Set the global property values for place-holders in templates strings.
	 * 
	 * @param properties map to populate, will not be null.
	 * @return the map passed in.
	 */
	public static Map<String, String> globalProperties(Map<String, String> properties)
	{
		properties.put("version", Version.INSTANCE.getVersion());
		// Always empty here.
		properties.put("configFolder", "");
		return properties;
	}

	/**
	 * Create a TemplateResourceGenerator from a {@code String} in the raw.
	 * 
	 * @param contentType the content type to use.
	 * @param template the template String to use.
	 * @param doNotEscape names to not escape when performing place-hold replacement.
	 * @return the TemplateResourceGenerator.
	 */
	public static TemplateResourceGenerator templateFromString(CharSequence contentType, String template, String... doNotEscape)
	{
		return new TemplateResourceGenerator(contentType, new StringTemplateProvider(template), doNotEscape);
	}

	/**
	 * Create a TemplateResourceGenerator from a static content path.
	 * 
	 * @param contentType the content type to use.
	 * @param templateName the path to the template.
	 * @param doNotEscape names to not escape when performing place-hold replacement.
	 * @return the TemplateResourceGenerator.
	 */
	public static TemplateResourceGenerator templateFromUrl(CharSequence contentType, String templateName, String... doNotEscape)
	{
		return new TemplateResourceGenerator(contentType, new StaticContentProvider(templateName), doNotEscape);
	}

	/**
	 * Base64 of the digest of the template text; a change to the text changes the version.
	 */
	private static String version(String text)
	{
		try {
			return Base64.byteArrayToBase64(Digests.digest(text));
		}
		catch (IOException e) {
			throw UnrecoverableException.unrecoverable(e);
		}
	}

	/**
	 * Reads the template from static content on every call, so a locale-specific variant is picked
	 * per request.
	 */
	private static class StaticContentProvider implements TemplateProvider
	{
		private final String path;

		StaticContentProvider(String path)
		{
			if (path == null) {
				throw new NullPointerException();
			}
			this.path = path;
		}

		@Override
		public Template template(LocalePreference localePreference)
		{
			return new Template(text(localePreference));
		}

		@Override
		public String version(LocalePreference localePreference)
		{
			return TemplateResourceGenerator.version(text(localePreference));
		}

		private String text(LocalePreference localePreference)
		{
			URI uri = StaticContent.uri(localePreference, path);
			// No static content for this path and locale is treated as a configuration error, not
			// a 404.
			if (uri == null) {
				throw new IllegalStateException(path);
			}
			InputStream in = null;
			try {
				in = URIs.inputStream(uri);
				String text = StreamCopy.string(in);
				return text;
			}
			catch (IOException e) {
				// A read failure becomes an internal server error.
				throw WebException.internalError(e);
			}
			finally {
				Closeables.close(in);
			}
		}

	}

	/**
	 * The template is fixed, so it is parsed and versioned once and the locale is ignored.
	 */
	private static class StringTemplateProvider implements TemplateProvider
	{
		private final Template template;
		private final String version;

		StringTemplateProvider(String text)
		{
			template = new Template(text);
			version = TemplateResourceGenerator.version(text);
		}

		@Override
		public Template template(LocalePreference localePreference)
		{
			return template;
		}

		@Override
		public String version(LocalePreference localePreference)
		{
			return version;
		}
	}

	/**
	 * The rendered result; it is not cached and is rendered again on each response call.
	 */
	private class TemplateResource implements HttpResource
	{
		private final LocalePreference localePreference;
		private final Map<String, String> values;

		public TemplateResource(LocalePreference localePreference, final Map<String, String> values)
		{
			this.localePreference = localePreference;
			this.values = values;
		}

		@Override
		public Entity response(RequestEntity request) throws IOException
		{
			final String text = template.template(localePreference).encode(values);
			final InputStream body = StreamCopy.toInputStream(text);
			return Entities.entity(body, Entities.headers(HttpHeader.CONTENT_TYPE, contentType));
		}

		@Override
		public String version()
		{
			try {
				Digests.Builder digest = Digests.builder();
				digest.digest(contentType);
				digest.digest(template.version(localePreference));
				// Only values are digested, not keys, so two maps with equal values in the same
				// order give the same version.
				for (String value : values.values()) {
					digest.digest(value);
				}
				return Base64.byteArrayToBase64(digest.build());
			}
			catch (Exception e) {
				throw WebException.internalError(e);
			}
		}
	}

	private interface TemplateProvider
	{
		Template template(LocalePreference preference);

		String version(LocalePreference preference);
	}

}
