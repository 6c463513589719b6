/*
 * Turns an XML resource-module document into a tree of tenant entities: a module at the root, its
 * templates below it, and each template's handlers below those. read drives an X3P pull reader to
 * the end, and the work is done by the filter callbacks that filters builds. Those callbacks push
 * entities onto the shared entityGraph builder with enter and exit calls in document order. The
 * module filter enters the module when its element starts and exits it when its content ends. At
 * the end of each template, the template filter validates it together with the handlers collected
 * by the handler and ETag readers, attaches them, and resets those readers for the next template.
 */
package oracle.dbtools.rt.resource.templates.v2;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.xml.namespace.QName;

import oracle.dbtools.common.TranslatableMessage;
import oracle.dbtools.common.util.Arrays;
import oracle.dbtools.common.util.CompoundPrincipal;
import oracle.dbtools.common.util.PrimitiveTypes;
import oracle.dbtools.common.util.Selector;
import oracle.dbtools.common.util.Text;
import oracle.dbtools.common.util.Tree;
import oracle.dbtools.common.util.TreeBuilder;
import oracle.dbtools.common.util.TreeReader;
import oracle.dbtools.common.x3p.ContentFilter;
import oracle.dbtools.common.x3p.MatchFilter;
import oracle.dbtools.common.x3p.X3PAttributes;
import oracle.dbtools.common.x3p.X3PElement;
import oracle.dbtools.common.x3p.X3PException;
import oracle.dbtools.common.x3p.X3PFactory;
import oracle.dbtools.common.x3p.X3PFilter;
import oracle.dbtools.common.x3p.X3PPath;
import oracle.dbtools.common.x3p.X3PReader;
import oracle.dbtools.common.x3p.X3PSelector;
import oracle.dbtools.common.x3p.X3PWriterOptions;
import oracle.dbtools.rt.ResourceTemplateMessages;
import oracle.dbtools.rt.home.tenants.TenantEntity;
import oracle.dbtools.rt.tenants.TenantPrincipal;
import oracle.dbtools.rt.validation.ConstraintViolation;
import oracle.dbtools.rt.validation.Validator;
import oracle.dbtools.http.errors.Reason;
import oracle.dbtools.rt.web.SecurityConstraint;
import oracle.dbtools.rt.web.WebException;

/**
 * The tree builder is an instance field and is never cleared, so each document needs a new reader.
 */
public class ResourceModuleReader implements TreeReader<TenantEntity> {

	public ResourceModuleReader(Validator validator) {
		this.validator = validator;
	}

	@Override
	public Tree<TenantEntity> read(CompoundPrincipal principal, InputStream content) throws IOException {
		// Filters are built on each call, and the empty loop pulls every event so that the filters
		// fire.
		X3PReader r = X3PFactory.newReader(content, filters(principal));
		try {
			while (r.next()) {}
		} catch (X3PException e) {
			// Only X3PException is translated here; its message becomes the reason under the
			// "content" key.
			throw WebException.badRequest(
					Reason.reason("content", new TranslatableMessage(e.getMessage())));
		}
		// Builds the tree from everything the filters entered during the pull.
		return entityGraph.build();
	}

	private X3PFilter[] filters(CompoundPrincipal principal){
		// Every template in the document shares these two readers, which is why templateConsumed
		// resets them after each template.
		final ResourceHandlerReader handlerReader = new ResourceHandlerReader(ResourceTemplatesProfile.HANDLER_PATH, false);
		final ResourceHandlerReader eTagReader = new ETagReader();
		final X3PWriterOptions xmlFormat = ResourceTemplatesProfile.DEFAULT_SERIALIZATION;

		
		class ModuleFilter extends ContentFilter {
			
			public ModuleFilter() {
				super(xmlFormat, new X3PPath[] { X3PPath.path(new QName[] { ResourceTemplatesProfile.MODULE }) });
			}

			@Override
			protected void content(InputStream content) {
				// Runs at the end of the module element and closes the level that startContent
				// opened.
				entityGraph.exit();
			}

			@Override
			protected void startContent(X3PPath path, X3PAttributes atts) {
				// Every attribute is optional, and an absent one keeps the module default: no name
				// gives "(default)", and no page-size leaves 0.
				String name = atts.get("name");
				String pageSize = atts.get("page-size");
				String originsAllowed = atts.get("origins-allowed");
				String uriPrefix = atts.get("uri-prefix");
				String published = atts.get("published");
				// the parsing schema attribute is read but not applied to the module
				atts.get("parsing-schema");

				module = new ResourceModule();
				if (name == null) {
					module.defaultModule();
				} else {
					module.name(name);
				}
				if (pageSize != null)
					module.itemsPerPage(Integer.parseInt(pageSize));

				if (originsAllowed != null)
					module.orignsAllowed(Text.commaDelimited(originsAllowed));

				if (uriPrefix != null)
					module.uriPrefix(uriPrefix);

				if (published != null)
					module.published(PrimitiveTypes.valueOf(published, Boolean.class));

				// Only SECURE and SECURE_AND_AUTHENTICATED make the module require HTTPS; any
				// other constraint sets NO.
				SecurityConstraint securityConstraint = SecurityConstraint.fromString(atts.get("security-constraint"));

				if (securityConstraint == SecurityConstraint.SECURE ||
					 securityConstraint == SecurityConstraint.SECURE_AND_AUTHENTICATED) {
					module.requireHttps(ResourceModule.Https.YES);
				} else {
					module.requireHttps(ResourceModule.Https.NO);
				}

				// Makes the module the current parent, so templates entered later become its
				// children until content exits it.
				entityGraph.enter(module);

			}
			
			private void validateParsingShema(CompoundPrincipal principal, String parsingSchema){
				
				TenantPrincipal tenant = TenantPrincipal.tenant(principal);
				if(tenant != null){
					if(tenant.canAccessSchema(parsingSchema) == false){
						throw WebException.badRequest(Reason.reason("module.parsingSchema",
			                    new TranslatableMessage(
			                            ResourceTemplateMessages.class,
			                            "ResourceModuleReader.0",
			                            "Access to the specified parsing schema is not permitted")));
					}
				}
			}

			/**
			 * The module being built for the current module element.
			 */
			private ResourceModule module = null;
		};

		X3PFilter[] moduleFilters = new X3PFilter[] { new ModuleFilter()};

		class TemplateContentFilter extends ContentFilter {
			
			@Override
			protected void content(InputStream content) {
				// Runs at the end of a template element, once its nested ETag and handler elements
				// have been read.
				templateConsumed(template, handlerReader, eTagReader);
			}

			@Override
			protected void startContent(X3PPath path, X3PAttributes atts) {
				// Priority defaults to 0 when the attribute is absent, matching the writer, which
				// writes priority only when it is above 0.
				int priority = 0;
				String priorityValue = atts.get("priority");

				if (priorityValue != null)
					priority = Integer.parseInt(priorityValue);
				String patternValue = atts.get("pattern");
				
				// A fresh template for each element, because the previous one has already been
				// passed to templateConsumed.
				template = new ResourceTemplate();
				template.priority(priority);
				template.pattern(patternValue);
			}
			public TemplateContentFilter() {
				super(xmlFormat, new X3PPath[] { ResourceTemplatesProfile.TEMPLATE_PATH });
			}
			private ResourceTemplate template;		
		}

		
		X3PFilter[] contentFilters = new X3PFilter[] { new TemplateContentFilter() };
		
		class IsResourceTemplate extends MatchFilter {
			public IsResourceTemplate() {
				super(new Selector<X3PSelector>() {
					@Override
					public Boolean apply(X3PSelector x) {
						// The check runs only at the first element: if MODULE_PATH.within rejects
						// that element's path, the whole document is refused as not a resource
						// template. Earlier non-element events do not match, and after that first
						// element every selector passes.
						if (!isResourceTemplate && x instanceof X3PElement) {
							X3PElement e = (X3PElement) x;
							if (!ResourceTemplatesProfile.MODULE_PATH.within(e.getPath())) {
								throw WebException.badRequest(Reason.reason("content",
								        new TranslatableMessage(
								                ResourceTemplateMessages.class,
								                "ResourceHandlerReader.3",
								                "Not a Resource Template")));
							}
							this.isResourceTemplate = true;
						}
						return isResourceTemplate;
					}

					private final boolean beforeRoot = true;
					private boolean isResourceTemplate = false;
				});
			}
		}
		
		X3PFilter[] templateFilters = new X3PFilter[] { new IsResourceTemplate()};
		

		X3PFilter[] etagFilters = eTagReader.filters();
		X3PFilter[] handlerFilters = handlerReader.filters();
		// Filters are flattened in this order: module, template check, ETag, handler, then
		// template content.
		return Arrays.flatten(
				moduleFilters,
				templateFilters,
				etagFilters, 
				handlerFilters, 
				contentFilters);

	}



	/**
	 * The violation's property path becomes the key of its reason.
	 */
	private String target(ConstraintViolation<?> violation) {
		return violation.getPropertyPath().toString();
	}

	private void templateConsumed(ResourceTemplate template, ResourceHandlerReader handlerReader,
	        ResourceHandlerReader eTagReader) {

		// Validation throws before the template is entered, so a rejected template is never added
		// to the tree.
		validate(template, eTagReader, handlerReader);

		entityGraph.enter(template);
		// The content of each collected ETag handler is applied to the template as its etag query.
		for (ResourceHandler etag : eTagReader.handlers()) {
			template.etagQuery(etag.content());
		}

		for (ResourceHandler handler : handlerReader.handlers()) {
			// Each handler is linked to the template by id and then entered and exited at once, so
			// it becomes a leaf under the template.
			handler.parentId(template.id());
			entityGraph.enter(handler).exit();
		}
		// Closes the template level, then clears both readers so the next template starts with no
		// handlers and no recorded errors.
		entityGraph.exit();
		handlerReader.reset();
		eTagReader.reset();
	}

	private void validate(ResourceTemplate template, ResourceHandlerReader eTagReader, ResourceHandlerReader handlerReader) {
		List<Reason> reasons = new ArrayList<>();
		// Gathers violations from the template, etag and handlers, and the errors the readers
		// recorded, into one bad request instead of failing on the first.
		for (ConstraintViolation<ResourceTemplate> violation : validator.validate(new ResourceTemplate[] { template })) {
			reasons.add(Reason.reason(target(violation), violation));
		}
		for (ConstraintViolation<ResourceHandler> violation : validator.validate(eTagReader.handlers())) {
			reasons.add(Reason.reason(target(violation), violation));
		}
		for (ConstraintViolation<ResourceHandler> violation : validator.validate(handlerReader.handlers())) {
			reasons.add(Reason.reason(target(violation), violation));
		}
		// Errors the readers recorded while parsing are reported together with the validation
		// violations.
		reasons.addAll(eTagReader.errors());
		reasons.addAll(handlerReader.errors());

		// All reasons go out in one bad request; an empty list means the template and its handlers
		// are accepted.
		if (!reasons.isEmpty()) {
			throw WebException.badRequest(reasons);
		}
	}

	/**
	 * Accumulates the entity tree for one document.
	 */
	private final TreeBuilder<TenantEntity> entityGraph = new TreeBuilder<>();
	private final Validator validator;

}
