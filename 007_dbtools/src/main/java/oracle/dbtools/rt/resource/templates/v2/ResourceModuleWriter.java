/*
 * Serializes a stored module, with its templates, handlers and parameters, into the XML form that
 * ResourceModuleReader parses. content opens a transaction and writes the module element. It then
 * walks the templates stored under the module and, for each one, the handlers stored under that
 * template, nesting elements through the overloaded render methods. Attributes that hold default
 * values are left out, such as the default name, a zero page size, a zero priority or the
 * json/query handler type. For module and template attributes, the reader restores those same
 * defaults.
 */
package oracle.dbtools.rt.resource.templates.v2;

import java.io.IOException;
import java.io.InputStream;

import oracle.dbtools.common.txn.Transaction;
import oracle.dbtools.common.util.Closeables;
import oracle.dbtools.common.util.CompoundPrincipal;
import oracle.dbtools.common.util.Iterables;
import oracle.dbtools.common.util.NullOrEmpty;
import oracle.dbtools.common.util.PrimitiveTypes;
import oracle.dbtools.common.x3p.X3PBuilder;
import oracle.dbtools.common.x3p.X3PFactory;
import oracle.dbtools.rt.csv.CommaSeparatedValues;
import oracle.dbtools.rt.home.NestedEntityStorage;
import oracle.dbtools.rt.uri.URITemplate;
import oracle.dbtools.rt.web.HttpMethod;
import oracle.dbtools.rt.web.SecurityConstraint;

class ResourceModuleWriter {

	private final NestedEntityStorage<ResourceModule, ResourceTemplate> modules;
	private final NestedEntityStorage<ResourceTemplate, ResourceHandler> templates;

	ResourceModuleWriter(NestedEntityStorage<ResourceModule, ResourceTemplate> modules, NestedEntityStorage<ResourceTemplate, ResourceHandler> templates) {
		this.modules = modules;
		this.templates = templates;
	}

	public InputStream content(CompoundPrincipal principal, ResourceModule module) throws IOException {
		Transaction txn = null;
		Iterable<ResourceTemplate> templates = null;
		try {

			// This one transaction serves every children lookup in the walk below.
			txn = modules.newTransaction(principal);

			X3PBuilder xml = X3PBuilder.builder(true);
			xml.startDocument();
			X3PBuilder.AttributeBuilder attrs = X3PBuilder.attributes();
			// A default module writes no name attribute; on reading, the reader calls
			// defaultModule and restores "(default)".
			if (!ResourceModule.isDefaultModule(module)) {
				attrs.attribute("name", module.name());
			}
			if (module.published()) {
				attrs.attribute("published", "true");
			}
			if (!NullOrEmpty.nullOrEmpty(module.uriPrefix())) {
				attrs.attribute("uri-prefix", module.uriPrefix());
			}
			// Only a positive size is written: 0 is omitted, and 25 becomes page-size="25".
			if (module.itemsPerPage() > 0) {
				attrs.attribute("page-size", PrimitiveTypes.string(Integer.valueOf(module.itemsPerPage())));
			}
			if (!NullOrEmpty.nullOrEmpty(module.originsAllowed())) {
				// Origins are joined with ", ", so [a, b] gives "a, b", which the reader splits
				// back into two origins.
				attrs.attribute("origins-allowed", Iterables.join(module.originsAllowed(), ", "));
			}
			xml.startElement(ResourceTemplatesProfile.MODULE, attrs.build());

			templates = modules.children(txn, principal, module.id());
			for (ResourceTemplate template : templates) {
				render(txn, principal, xml, template);
			}

			xml.endElement(ResourceTemplatesProfile.MODULE);
			xml.endDocument();
			// The return expression, including xml.build(), is evaluated before the finally closes
			// the template iterable and the transaction.
			return X3PFactory.newStream(xml.build(), ResourceTemplatesProfile.DEFAULT_SERIALIZATION);
		} finally {
			Closeables.close(templates, txn);
		}
	}

	private void render(Transaction txn, CompoundPrincipal principal, X3PBuilder xml, ResourceTemplate template) {
		URITemplate pattern = template.uriTemplate();
		X3PBuilder.AttributeBuilder attrs = X3PBuilder.attributes();
		attrs.attribute("pattern", pattern.toString());
		// Priority 0 is omitted, and the reader treats an absent priority as 0.
		if (pattern.priority() > 0) {
			attrs.attribute("priority", PrimitiveTypes.valueOf(pattern.priority(), String.class));
		}
		xml.startElement(ResourceTemplatesProfile.TEMPLATE, attrs.build());

		ResourceHandler etag = template.etag();
		if (etag != null) {
			// An ETag handler with no content is written as an empty element; otherwise its
			// content becomes the element text.
			if (NullOrEmpty.nullOrEmpty(etag.content())) {
				xml.element(ResourceTemplatesProfile.ETAG);
			} else {
				xml.element(ResourceTemplatesProfile.ETAG, null, etag.content());
			}
		}

		Iterable<ResourceHandler> handlers = null;
		try {
			// The handler iterable for each template is closed in the finally, even if rendering a
			// handler throws.
			handlers = templates.children(txn, principal, template.id());
			for (ResourceHandler handler : handlers) {
				render(txn, principal, xml, handler);
			}
		} finally {
			Closeables.close(handlers);
		}

		xml.endElement(ResourceTemplatesProfile.TEMPLATE);
	}

	private void render(Transaction txn, CompoundPrincipal principal, X3PBuilder xml, ResourceHandler handler) {
		X3PBuilder.AttributeBuilder attrs = X3PBuilder.attributes();
		String method = handler.method();
		// GET is the implied method, so GET and a null method are both omitted.
		if (null != method && !HttpMethod.GET.equals(method)) {
			attrs.attribute("method", method);
		}
		String type = handler.contentType();
		// json/query is the implied type and is left out; any other value is written as the type
		// attribute.
		if (!"json/query".equals(type)) {
			attrs.attribute("type", type);
		}
		String[] accept = handler.acceptableTypes();
		if (!NullOrEmpty.nullOrEmpty(accept)) {
			attrs.attribute("accept", CommaSeparatedValues.string(accept));
		}

		 
		 // Only NONE is written as is; every other constraint, null included, is written as
		 // SECURE.
		 SecurityConstraint securityConstraint = handler.securityConstraint();
		 if (SecurityConstraint.NONE == securityConstraint) {
			 attrs.attribute("security-constraint", SecurityConstraint.NONE.toString());
		 } else {
			 attrs.attribute("security-constraint", SecurityConstraint.SECURE.toString());		 
		 }
		 
		
		int pageSize = handler.itemsPerPage();
		// Unlike on the module, 0 is written here; only negative sizes are omitted.
		if (pageSize >= 0) {
			attrs.attribute("page-size", PrimitiveTypes.valueOf(pageSize, String.class));
		}
		xml.startElement(ResourceTemplatesProfile.HANDLER, attrs.build());

		ResourceParameter[] parameters = handler.parameters();
		if (!NullOrEmpty.nullOrEmpty(parameters)) {
			for (ResourceParameter parameter : parameters) {
				render(txn, principal, xml, parameter);
			}
		}
		// The content element is always written, after any parameter elements.
		xml.element(ResourceTemplatesProfile.CONTENT, null, handler.content());

		xml.endElement(ResourceTemplatesProfile.HANDLER);
	}

	private void render(Transaction txn, CompoundPrincipal principal, X3PBuilder xml, ResourceParameter parameter) {
		X3PBuilder.AttributeBuilder attrs = X3PBuilder.attributes();
		attrs.attribute("name", parameter.bindName());
		attrs.attribute("aliasing", parameter.originalName());
		// source is the parameter kind's string form in lower case.
		attrs.attribute("source", parameter.kind().toString().toLowerCase());
		attrs.attribute("access", parameter.access().toString());
		Class<?> type = parameter.primitiveType();
		// String is the implied parameter type, so only other types get a type attribute, written
		// as the simple class name, for example "Integer".
		if (String.class != type) {
			attrs.attribute("type", type.getSimpleName());
		}
		xml.element(ResourceTemplatesProfile.PARAMETER, attrs.build());
	}
}
