/*
 * Groups the cached template matches of one resource module and answers which of them fit a
 * request path. A Builder turns each ProtectedResourceTemplateMatch candidate into a
 * CachedResourceTemplateMatch with its own lazily filled handler cache. build then freezes the set
 * into a module whose module identity is taken from the first added template. matches first
 * rejects paths outside the module's URI prefix, and otherwise leaves the choice to URITemplates.
 */
package oracle.dbtools.rt.resource.templates.cache;

import java.util.LinkedHashSet;
import java.util.Set;
import java.util.TreeSet;

import oracle.dbtools.common.jdbc.JDBCCallProvider;
import oracle.dbtools.common.util.CompoundPrincipal;
import oracle.dbtools.common.util.Iterables;
import oracle.dbtools.rt.resource.templates.v2.ProtectedResourceTemplateMatch;
import oracle.dbtools.rt.resource.templates.v2.ResourceModule;
import oracle.dbtools.rt.uri.URITemplates;

class CachedResourceModule {

    static class Builder {

        Builder(JDBCCallProvider jdbc,
                CompoundPrincipal principal) {
            this.jdbc = jdbc;
            this.principal = principal;
            // Insertion order keeps the templates in the order the candidates were added.
            this.templates = new LinkedHashSet<>();
        }

        Builder add(ProtectedResourceTemplateMatch template) {
            this.templates.add(
                    new CachedResourceTemplateMatch(jdbc,
                            principal, template.module(),
                            template.privilegeId(),
                            template.template()));
            return this;
        }

        /**
         * The constructor reads the module from the first template, so at least one add must come
         * before build.
         */
        CachedResourceModule build() {
            return new CachedResourceModule(templates);
        }

        private final JDBCCallProvider jdbc;
        private final CompoundPrincipal principal;
        private final Set<CachedResourceTemplateMatch> templates;

    }

    private CachedResourceModule(
            Set<CachedResourceTemplateMatch> templates) {
        this.templates = templates;
        this.module = Iterables.first(templates).module();
    }

    public Set<CachedResourceTemplateMatch> matches(
            String path) {
        String uriPrefix = module.uriPrefix();
        // A null prefix disables the filter. With the prefix "/hr/" and the path "/sales/x", an
        // empty set is returned without looking at any template.
        if (uriPrefix != null
                && !path.startsWith(uriPrefix)) {
            return new TreeSet<>();
        } else {
            return URITemplates.choose(templates, path);
        }
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("CachedResourceModule [module=");
        builder.append(module);
        builder.append(", templates=");
        builder.append(templates);
        builder.append("]");
        return builder.toString();
    }

    private final ResourceModule module;
    private final Set<CachedResourceTemplateMatch> templates;

}
