/*
 * Loads TASH templates from resources and compiles them, resolving partials from a {@code
 * _partials} folder under the same template resources. A template's text is read into a string
 * with {@link IOStreams}. It is then compiled by {@link TashTemplates} together with a {@link
 * Lookup} of partials. Each partial in that lookup is compiled on demand from its own resource
 * when a key is requested. A missing template or partial is logged as a warning and reported as
 * null. Read failures propagate from {@code template} but are logged and turned into null inside
 * the partials lookup.
 */
package oracle.dbtools.common.tash;

import java.io.IOException;
import java.io.InputStream;

import oracle.dbtools.common.resources.Resource;
import oracle.dbtools.common.resources.Resources;
import oracle.dbtools.common.resources.ResourcesContainer;
import oracle.dbtools.common.util.IOStreamsProvider;
import oracle.dbtools.common.util.Lookup;
import oracle.dbtools.plugin.api.io.IOStreams;
import oracle.dbtools.plugin.api.logging.Log;

/**
 * Utilities for TASH template lookups from resources.
 */
public class TashResources {

    /**
     * Build a new instance using the defaults.
     *
     * @param log for logging
     * @param templateResources for resolving template names to resources
     */
    public TashResources(final Log log, final Resources templateResources) {
        // Uses the shared static stream utility and template provider, so instances built this way
        // share the same {@code STREAMS} and {@code TEMPLATES} objects.
        this(log, STREAMS, TEMPLATES, templateResources);
    }

    public TashResources(final Log log, final IOStreams streams, final TashTemplates templates, final Resources templateResources) {
        // The partials lookup is derived from {@code templateResources} with base {@code
        // _partials}, so a template named {@code a/b} and a partial keyed {@code b} are looked up
        // in different folders.
        this(log, streams, templates, templateResources, partials(log, streams, templates, templateResources, "_partials"));
    }

    public TashResources(final Log log,
                         final IOStreams streams,
                         final TashTemplates templates,
                         final Resources templateResources,
                         final Lookup<TashTemplate> partials) {
        this.log = log;
        this.streams = streams;
        this.templates = templates;
        this.templateResources = templateResources;
        this.partials = partials;
    }

    public TashTemplate template(final String path) throws IOException {
        final Resource resource = templateResources.get(path);
        if (resource == null) {
            log.warning("Could not find template named: " + path);
            return null;
        }

        return tashTemplate(streams, templates, partials, resource);
    }

    private static Lookup<TashTemplate> partials(final Log log,
                                                 final IOStreams streams,
                                                 final TashTemplates templates,
                                                 final Resources resources,
                                                 final String subFolder) {
        // Wraps the given resources with a sub-folder base, so a partial key is resolved relative
        // to that folder.
        final Resources partials = ResourcesContainer.builder(resources).base(subFolder).build();
        return new PartialResources(streams, partials, log, templates);
    }

    private static TashTemplate tashTemplate(final IOStreams streams,
                                             final TashTemplates templates,
                                             final Lookup<TashTemplate> partials,
                                             final Resource resource) throws IOException {
        // The resource stream is closed by try-with-resources even when reading or compiling
        // throws.
        try (final InputStream content = resource.inputStream()) {
            final String text = streams.asString(content);
            return templates.template(text, partials);
        }
    }

    private final Log log;
    private final IOStreams streams;
    private final Resources templateResources;
    private final Lookup<TashTemplate> partials;
    private final TashTemplates templates;

    private static final IOStreams STREAMS = IOStreamsProvider.getInstance();
    private static final TashTemplates TEMPLATES = new TashTemplatesProvider();

    private static final class PartialResources implements Lookup<TashTemplate> {

        private PartialResources(final IOStreams streams,
                                 final Resources partials,
                                 final Log log,
                                 final TashTemplates templates) {
            this.streams = streams;
            this.partials = partials;
            this.log = log;
            this.templates = templates;
        }

        @Override
        public TashTemplate get(final Object key) {
            final Resource resource = partials.get(key);
            if (resource == null) {
                log.warning("Could not find a partial named: " + key);
                return null;
            }

            try {
                // Partials are compiled with {@code null} passed as their own partials lookup. Any
                // {@link IOException} while reading is logged at severe level and yields null, so
                // a broken partial does not fail the enclosing lookup call.
                return tashTemplate(streams, templates, null, resource);
            } catch (IOException e) {
                log.severe(e);
                return null;
            }
        }

        private final Log log;
        private final Resources partials;
        private final IOStreams streams;
        private final TashTemplates templates;

    }

}
