/*
 * Wraps an HTML template built from a string. encode fills the template from alternating name and
 * value arguments under the default locale and renders it with a null request. Names listed in
 * doNotEscape are not escaped.
 */
package oracle.dbtools.rt.web;

import java.io.IOException;

import oracle.dbtools.common.util.Maps;
import oracle.dbtools.rt.entity.Entity;
import oracle.dbtools.rt.locale.LocalePreference;

class ExternalErrorPage {
	final TemplateResourceGenerator template;
	Entity encode(final String... valuePairs) throws IOException {
		return template.generate(LocalePreference.DEFAULT, Maps.toMap(valuePairs)).response(null);
	}
	
	static ExternalErrorPage page(final String template, final String... doNotEscape) {
		return new ExternalErrorPage(template, doNotEscape);
	}
	private ExternalErrorPage(final String template, final String... doNotEscape) {
		this.template = TemplateResourceGenerator.templateFromString(ContentTypes.HTML, template, doNotEscape);
	}
}
