/*
 * Serves a resource built from a template. Subclasses supply the placeholder values for each
 * request, and these are handed to the generator together with the request's locale preference.
 * The resulting resource provides both the entity tag and the GET body.
 */
package oracle.dbtools.rt.web;

import java.io.IOException;
import java.util.Map;

import oracle.dbtools.rt.entity.Entity;
import oracle.dbtools.rt.locale.LocalePreference;

public abstract class TemplateRequestHandler extends RequestHandler
{
	private final TemplateResourceGenerator generator;

	protected TemplateRequestHandler(RequestHandlerMetaData config, TemplateResourceGenerator generator)
	{
		super(config);
		this.generator = generator;
	}

	@Override
	protected String etag(RequestEntity request) throws IOException
	{
		return httpResource(request).version();
	}

	@Override
	protected Entity get(RequestEntity request) throws IOException
	{
		return httpResource(request).response(request);
	}

	protected abstract Map<String, String> values(RequestEntity request);

	/**
	 * A fresh resource is built on each call, so etag and get each rerun values and generate; the
	 * tag matches the body only if values gives the same map for the same request.
	 */
	private HttpResource httpResource(RequestEntity request)
	{
		LocalePreference localePreference = LocalePreference.preference(request);
		final Map<String, String> values = values(request);
		return generator.generate(localePreference, values);
	}

}
