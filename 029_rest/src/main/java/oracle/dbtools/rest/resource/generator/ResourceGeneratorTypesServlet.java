/*
 * Serves GET /rt/resource/types, without pagination, with a JSON array that describes the
 * registered resource generators. The generator classes are read from the dependency registry
 * once, in the constructor, and each request walks that list. A class is listed only when it
 * carries both @Named, whose value becomes "type", and @ResourceGeneratorDescription. The label
 * and description from that annotation are translated into the requester's preferred locale, and
 * its example is copied as is. Classes without both annotations are skipped without notice, and
 * with none listed the body is an empty array.
 */
package oracle.dbtools.rest.resource.generator;

import java.io.IOException;

import javax.inject.Inject;
import javax.inject.Named;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.dbtools.common.TranslatableMessage;
import oracle.dbtools.common.di.Dependencies;
import oracle.dbtools.common.locale.LocalePreferences;
import oracle.dbtools.common.mime.ContentTypes;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.http.annotations.Dispatches;
import oracle.dbtools.plugin.api.http.annotations.PathTemplate;
import oracle.dbtools.plugin.api.i18n.Translatable;
import oracle.dbtools.plugin.api.i18n.annotations.TranslatableText;
import oracle.dbtools.plugin.api.json.JSONStreams;
import oracle.dbtools.plugin.api.json.JSONWriter;
import oracle.dbtools.plugin.api.pagination.PaginationStrategy;

/**
 * REST service for getting information about the {@link ResourceGenerator generators}
 */
@Provides
@Dispatches(@PathTemplate(
    value = "/rt/resource/types",
    pagination = PaginationStrategy.NOT_PAGINATED))
public class ResourceGeneratorTypesServlet extends HttpServlet {

    /**
     * Generator types: every provider of a generator, whatever its name
     */
    private final Iterable<Class<?>> generators;
    /**
     * JSON service
     */
    private final JSONStreams json;
    /**
     * Preferred locales
     */
    private final LocalePreferences locales;

    private static final long serialVersionUID = -4769585735035185862L;

    @Inject
    ResourceGeneratorTypesServlet(JSONStreams json,
        LocalePreferences locales,
        Dependencies dependencies)
    {
        this.json = json;
        this.locales = locales;
        this.generators = dependencies.providers(ResourceGenerator.class);
    }

    @Override
    protected void doGet(HttpServletRequest request,
        HttpServletResponse response)
        throws ServletException, IOException
    {
        // The content type is set before getWriter() is called, so that it and any charset it
        // names apply to the writer.
        response.setContentType(ContentTypes.JSON.mediaType());
        JSONWriter json = this.json.jsonWriter(response.getWriter());
        json.startArray();

        // Find all the items and enumerate them
        for (Class<?> generator : generators) {

            Named named = generator.getAnnotation(Named.class);
            ResourceGeneratorDescription meta = generator.getAnnotation(ResourceGeneratorDescription.class);
            // Both annotations are required; a generator that lacks either one is left out rather
            // than producing a partial entry.
            if ((named != null) && (meta != null)) {
                String type = named.value();
                String label = localize(request, meta.label());
                String description = localize(request, meta.description());
                String example = meta.example();

                json.startObject();
                json.property("type", type);
                json.property("label", label);
                json.property("description", description);
                json.property("example", example);
                json.endObject();
            }
        }

        json.endArray();
    }

    private String localize(HttpServletRequest request,
        TranslatableText text)
    {
        // Builds a message from the annotation's type, id and arguments, then renders it in the
        // locale preferred for this request, so the same generator can be labelled differently for
        // each client.
        Translatable value = new TranslatableMessage(text.type(), text.id(), null,
            (Object[])text.arguments());

        return value.toString(locales.preference(request));
    }
}
