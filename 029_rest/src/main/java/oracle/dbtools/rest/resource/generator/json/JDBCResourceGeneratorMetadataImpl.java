/*
 * Pairs a wrapped general ResourceGeneratorMetadata with four JDBC properties held in final
 * fields. Accessors for shared properties forward to the wrapped instance, and the JDBC accessors
 * return the local fields. The private Builder works the same way: it forwards common setters to a
 * wrapped general builder and stores the JDBC values itself. `build()` builds the wrapped metadata
 * and then combines it with those values. New instances start from `builder()`. `modify()` seeds a
 * builder from the current values, so an edit yields a new object and leaves this one as it is.
 */
package oracle.dbtools.rest.resource.generator.json;

import java.util.Set;

import oracle.dbtools.common.aliasing.Aliasable;
import oracle.dbtools.common.immutables.ImmutableSet;
import oracle.dbtools.common.immutables.Immutables;
import oracle.dbtools.http.routes.RoutePattern;
import oracle.dbtools.plugin.api.pagination.PaginationMetadata;
import oracle.dbtools.plugin.api.pagination.PaginationStrategy;
import oracle.dbtools.rest.resource.generator.ResourceGeneratorMetadata;
import oracle.dbtools.rest.resource.generator.ResourceGeneratorMetadataImpl;
import oracle.dbtools.rest.resource.generator.ResourceGeneratorParameter;
import oracle.dbtools.rest.resource.modules.ResourceHandlerContent;

/**
 * JDBC-specific design-time properties, delegating the common properties to a wrapped metadata instance.
 */
public class JDBCResourceGeneratorMetadataImpl implements JDBCResourceGeneratorMetadata {
    
    /**
     * Reachable only through `builder()` or `modify()`; every setter returns this same builder so
     * calls can be chained in any order before `build()`.
     */
    private static class Builder implements JDBCResourceGeneratorMetadata.Builder {
        
        private boolean hasMetadata;
        /**
         * Accumulates names across calls instead of replacing them; nothing in this builder
         * removes a name once added.
         */
        private final ImmutableSet.Builder<String> ignoredFields;
        private boolean includeKeyFields;
        private final ImmutableSet.Builder<String> keyFields;
        /**
         * General builder that receives every non-JDBC setter; its state becomes the wrapped
         * metadata at `build()` time.
         */
        private final ResourceGeneratorMetadata.Builder metadata;
        
        /**
         * Starts with empty name sets, and both booleans default to false until set.
         */
        Builder(ResourceGeneratorMetadata.Builder metadata) {
            this.metadata = metadata;
            this.ignoredFields = Immutables.sets().builder();
            this.keyFields = Immutables.sets().builder();
        }
        
        @Override
        public Builder add(Iterable<ResourceGeneratorParameter> parameters) {
            this.metadata.add(parameters);
            return (this);
        }

        @Override
        public Builder add(ResourceGeneratorParameter parameter) {
            this.metadata.add(parameter);
            return (this);
        }

        @Override
        public Builder allowedOrigins(String ... origins) {
            this.metadata.allowedOrigins(origins);
            return (this);
        }

        @Override
        public JDBCResourceGeneratorMetadata build() {
            // Builds the wrapped metadata first and then freezes the two name sets. Arguments
            // follow the constructor's order, with the booleans before the sets.
            return (new JDBCResourceGeneratorMetadataImpl(metadata.build(), hasMetadata, 
                includeKeyFields, ignoredFields.build(), keyFields.build()));
        }

        @Override
        public Builder content(CharSequence content) {
            this.metadata.content(content);
            return (this);
        }

        @Override
        public Builder content(ResourceHandlerContent content) {
            this.metadata.content(content);
            return (this);
        }

        @Override
        public Builder describedBy(String describedBy) {
            this.metadata.describedBy(describedBy);
            return (this);
        }

        @Override
        public Builder editable(boolean editable) {
            this.metadata.editable(editable);
            return (this);
        }

        @Override
        public Builder etag(String etag) {
            this.metadata.etag(etag);
            return (this);
        }

        @Override
        public Builder hasMetadata(boolean hasMetadata) {
            this.hasMetadata = hasMetadata;
            return (this);
        }

        @Override
        public Builder ignoredFields(Iterable<String> ignoredFields) {
            this.ignoredFields.add(ignoredFields);
            return (this);
        }
        
        @Override
        public Builder includeKeyFields(boolean includeKeyFields) {
            this.includeKeyFields = includeKeyFields;
            return (this);
        }

        @Override
        public Builder keyFields(Iterable<String> keyFields) {
            this.keyFields.add(keyFields);
            return (this);
        }

        @Override
        public Builder pagination(int limit, PaginationStrategy strategy) {
            this.metadata.pagination(limit, strategy);
            return (this);
        }
        
        @Override
        public Builder pagination(PaginationMetadata pagination) {
            this.metadata.pagination(pagination);
            return (this);
        }
        
        @Override
        public Builder pattern(RoutePattern pattern) {
            this.metadata.pattern(pattern);
            return (this);
        }
        
        @Override
        public Builder remove(String parameterName) {
            this.metadata.remove(parameterName);
            return (this);
        }
        
        @Override
        public Builder resourceBundle(String resourceBundle) {
            this.metadata.resourceBundle(resourceBundle);
            return (this);
        }
        
        @Override
        public Builder sourceType(String sourceType) {
            this.metadata.sourceType(sourceType);
            return (this);
        }

    }
    
    private final boolean hasMetadata;
    private final Set<String> ignoredFields;
    private final boolean includeKeyFields;
    private final Set<String> keyFields;
    /**
     * Wrapped general metadata that answers every accessor not specific to JDBC.
     */
    private final ResourceGeneratorMetadata metadata;
    
    /**
     * Private, so instances come only from `Builder.build()`; note the parameter order (booleans
     * before sets) differs from the field order.
     */
    private JDBCResourceGeneratorMetadataImpl(ResourceGeneratorMetadata metadata, boolean hasMetadata,
        boolean includeKeyFields, Set<String> ignoredFields, Set<String> keyFields) {
        
        this.metadata = metadata;
        this.hasMetadata = hasMetadata;
        this.includeKeyFields = includeKeyFields;
        this.ignoredFields = ignoredFields;
        this.keyFields = keyFields;
        
    }
    
    /**
     * Like the other shared accessors below, returns exactly what the wrapped metadata returns.
     */
    @Override
    public Iterable<String> allowedOrigins() {
        return (metadata.allowedOrigins());
    }

    @Override
    public ResourceHandlerContent content() {
        return (metadata.content());
    }

    @Override
    public String describedBy() {
        return (metadata.describedBy());
    }

    @Override
    public boolean editable() {
        return (metadata.editable());
    }

    /**
     * The `getClass()` check means a subclass instance is never equal to this class. Fields are
     * compared null-safely, and the wrapped metadata uses its own `equals`.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        JDBCResourceGeneratorMetadataImpl other = (JDBCResourceGeneratorMetadataImpl) obj;
        if (hasMetadata != other.hasMetadata) {
            return false;
        }
        if (ignoredFields == null) {
            if (other.ignoredFields != null) {
                return false;
            }
        } else if (!ignoredFields.equals(other.ignoredFields)) {
            return false;
        }
        if (includeKeyFields != other.includeKeyFields) {
            return false;
        }
        if (keyFields == null) {
            if (other.keyFields != null) {
                return false;
            }
        } else if (!keyFields.equals(other.keyFields)) {
            return false;
        }
        if (metadata == null) {
            if (other.metadata != null) {
                return false;
            }
        } else if (!metadata.equals(other.metadata)) {
            return false;
        }
        return true;
    }

    @Override
    public String etag() {
        return (metadata.etag());
    }
    
    @Override
    public String getAlias(Aliasable component) {
        return (metadata.getAlias(component));
    }

    /**
     * Combines the same five fields that `equals` compares, so equal objects get equal hashes.
     * Booleans map to 1231 or 1237 and null fields contribute 0. For example, with `hasMetadata`
     * true the first step gives 31*1+1231 = 1262.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + (hasMetadata ? 1231 : 1237);
        result = prime * result + ((ignoredFields == null) ? 0 : ignoredFields.hashCode());
        result = prime * result + (includeKeyFields ? 1231 : 1237);
        result = prime * result + ((keyFields == null) ? 0 : keyFields.hashCode());
        result = prime * result + ((metadata == null) ? 0 : metadata.hashCode());
        return result;
    }

    @Override
    public boolean hasMetadata() {
        return (hasMetadata);
    }

    @Override
    public Set<String> ignoredFields() {
        return (ignoredFields);
    }
    
    @Override
    public boolean includeKeyFields() {
        return (includeKeyFields);
    }
    
    @Override
    public Set<String> keyFields() {
        return (keyFields);
    }

    @Override
    public JDBCResourceGeneratorMetadataImpl.Builder modify() {
        
        // Seeds a new builder from the wrapped metadata's own builder, then copies the JDBC
        // values. Because `ignoredFields` and `keyFields` add, the returned builder already holds
        // the current names, and further calls extend them.
        return (new Builder(metadata.modify()).hasMetadata(hasMetadata).ignoredFields(ignoredFields)
            .includeKeyFields(includeKeyFields).keyFields(keyFields));
        
    }

    @Override
    public PaginationMetadata pagination() {
        return (metadata.pagination());
    }
    
    @Override
    public Iterable<ResourceGeneratorParameter> parameters() {
        return (metadata.parameters());
    }

    @Override
    public RoutePattern pattern() {
        return (metadata.pattern());
    }
    
    @Override
    public String resourceBundle() {
        return (metadata.resourceBundle());
    }
    
    @Override
    public String sourceType() {
        return (metadata.sourceType());
    }
    
    @Override
    public String toString() {
        final StringBuilder builder2 = new StringBuilder();
        builder2.append("JDBCResourceGeneratorMetadataImpl [metadata=");
        builder2.append(metadata);
        builder2.append(", hasMetadata=");
        builder2.append(hasMetadata);
        builder2.append(", ignoredFields=");
        builder2.append(ignoredFields);
        builder2.append(", includeKeyFields=");
        builder2.append(includeKeyFields);
        builder2.append(", keyFields=");
        builder2.append(keyFields);
        builder2.append("]");
        return builder2.toString();
    }

    @Override
    public boolean uses(String parameterName) {
        return (metadata.uses(parameterName));
    }

    /**
     * Starts from a fresh general builder, so all shared properties begin at that builder's
     * defaults.
     */
    public static JDBCResourceGeneratorMetadataImpl.Builder builder() {
        return (new Builder(ResourceGeneratorMetadataImpl.builder()));
    }
    
}
