/*
 * Hands out resource handlers that share one set of injected collaborators: content types,
 * privileges, compression, date formatting, entity tags, templates and streams. Each
 * serve(resources) call starts a fresh builder that collects a normalized base path and a filter.
 * build() passes these together with the shared collaborators into a new HttpResourceHandlerImpl.
 * serve(resources, basePath) runs the same chain in one call and keeps the pass-through filter.
 */
package oracle.dbtools.http.resources;

import javax.inject.Inject;
import javax.servlet.http.HttpServletRequest;

import oracle.dbtools.common.mime.ContentTypes;
import oracle.dbtools.common.resources.Resource;
import oracle.dbtools.common.resources.Resources;
import oracle.dbtools.common.tash.TashTemplates;
import oracle.dbtools.http.DateFormatter;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.io.IOStreams;
import oracle.dbtools.plugin.api.security.PrivilegeConstraints;
import oracle.dbtools.plugin.api.servlet.EntityTags;

/**
 * A Servlet that returns static content form a provided {@link Resources} object
 *
 */
@Provides
public class  HttpResourcesProvider implements HttpResources {

    @Inject
    public HttpResourcesProvider(
        final ContentTypes contentTypes,
        final PrivilegeConstraints privileges,
        final CompressionFilter compression,
        final DateFormatter formatter,
        final EntityTags entityTags,
        final TashTemplates tashTemplates,
        final IOStreams streams) {
        this.contentTypes = contentTypes;
        this.privileges = privileges;
        this.compression = compression;
        this.formatter = formatter;
        this.entityTags = entityTags;
        this.tashTemplates = tashTemplates;
        this.streams = streams;
    }

    @Override
    public HttpResources.Builder serve(final Resources resources) {
        // Each call gets its own builder, so base path and filter settings never leak between
        // handlers.
        return new HttpResourcesBuilder(resources);
    }

    @Override
    public HttpResourceHandler serve(final Resources resources, final String basePath) {
        // No filter is set here, so the handler uses the pass-through filter.
        return serve(resources).basePath(basePath).build();
    }
    
    private class HttpResourcesBuilder implements Builder {

        public HttpResourcesBuilder(final Resources resources) {
            this.resources = resources;
        }

        @Override
        public HttpResources.Builder basePath(final String basePath) {
            // Normalizing happens at set time, so build() only ever sees the normalized form.
            this.basePath = normalize(basePath);

            return this;
        }

        @Override
        public HttpResourceHandler build() {
            // The collaborators come from the enclosing provider instance, which is why the
            // builder is an inner class and not a static one.
            return new HttpResourceHandlerImpl(resources, basePath, filter, contentTypes, privileges, compression, formatter, entityTags, tashTemplates, streams);
        }

        @Override
        public HttpResources.Builder filter(final HttpResourceFilter filter) {
            // A null filter falls back to the pass-through filter, so the handler always has a
            // filter to call.
            if (filter == null) {
                this.filter = NOP_FILTER;
            } else {
                this.filter = filter;
            }

            return this;
        }

        /**
         * Strips every leading slash and ensures exactly one trailing slash, so "//docs" and
         * "docs/" both become "docs/"; a lone "/" maps to the empty string, meaning the context
         * root.
         */
        private String normalize(final String basePath) {
            if ("/".equals(basePath)) {
                return "";
            }

            final StringBuilder normalized = new StringBuilder(basePath.length() + 2);
            int start;

            // Only leading slashes are skipped; slashes inside the path are kept.
            for (start = 0; (start < basePath.length()) && ((basePath.charAt(start) == '/')); start += 1) {
                // Scroll to find the start
            }

            normalized.append(basePath, start, basePath.length());

            // An empty result also gets a slash, so "" or "///" becomes "/".
            if ((normalized.length() == 0) || (normalized.charAt(normalized.length() - 1) != '/')) {
                normalized.append('/');
            }

            return normalized.toString();
        }

        private String basePath;
        /**
         * Starts as the pass-through filter, so building without calling filter() still works.
         */
        private HttpResourceFilter filter = NOP_FILTER;

        private final Resources resources;
    }

    /**
     * One stateless instance is shared by all builders.
     */
    private static final HttpResourceFilter NOP_FILTER = new NOPResourceFilter();

    private final ContentTypes contentTypes;
    private final PrivilegeConstraints privileges;
    private final TashTemplates tashTemplates;
    private final IOStreams streams;
    private final CompressionFilter compression;
    private final DateFormatter formatter;
    private final EntityTags entityTags;

    /**
     * Returns the resource unchanged, so filtering becomes a no-op.
     */
    private static final class NOPResourceFilter implements HttpResourceFilter {

        @Override
        public Resource apply(final HttpServletRequest request, final Resource resource) {
            return resource;
        }
    }
}
