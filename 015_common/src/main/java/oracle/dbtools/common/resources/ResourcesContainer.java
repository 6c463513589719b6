/*
 * Delegates each lookup to a wrapped Resources tree with a base path put in front; the builder
 * gathers the tree and the base, and the constructor normalises the base once so that get only has
 * to join the two strings.
 */
package oracle.dbtools.common.resources;

import java.util.Objects;

/**
 * The resources of another {@link Resources} tree below a base path: a lookup of {@code js/app.js}
 * with base {@code www/} finds {@code www/js/app.js}.
 */
public final class ResourcesContainer implements Resources {

    public static final class Builder {

        private Builder(final Resources resources) {
            this.resources = Objects.requireNonNull(resources);
        }

        public Builder base(final String base) {
            this.base = base;
            return this;
        }

        public ResourcesContainer build() {
            return new ResourcesContainer(resources, base);
        }

        private final Resources resources;
        private String base = "";
    }

    public static Builder builder(final Resources resources) {
        return new Builder(resources);
    }

    private ResourcesContainer(final Resources resources, final String base) {
        this.resources = resources;
        // A null or empty base becomes empty; otherwise a trailing slash is added if it is
        // missing, so www and www/ both give www/.
        this.base = base == null || base.isEmpty() || base.endsWith("/") ? (base == null ? "" : base) : base + '/';
    }

    @Override
    public Resource get(final Object key) {
        return get(key.toString());
    }

    @Override
    public Resource get(final String path) {
        String relative = path;
        // Leading slashes are dropped only when a base is set: /js/app.js under www/ looks up
        // www/js/app.js, not www//js/app.js.
        while (!base.isEmpty() && relative.startsWith("/")) {
            relative = relative.substring(1);
        }
        return resources.get(base + relative);
    }

    @Override
    public String toString() {
        return "ResourcesContainer [base=" + base + ", resources=" + resources + "]";
    }

    private final Resources resources;
    private final String base;
}
