/*
 * Adds four JDBC-specific properties to the general resource generator metadata: a metadata flag,
 * a set of ignored field names, a set of key field names, and whether key fields are included. The
 * nested Builder re-declares inherited setters so that chained calls keep the JDBC builder type,
 * and `modify()` returns that builder so an existing instance can be seeded into a new one.
 */
package oracle.dbtools.rest.resource.generator.json;

import java.util.Set;

import oracle.dbtools.http.routes.RoutePattern;
import oracle.dbtools.plugin.api.pagination.PaginationMetadata;
import oracle.dbtools.plugin.api.pagination.PaginationStrategy;
import oracle.dbtools.rest.resource.generator.ResourceGeneratorMetadata;
import oracle.dbtools.rest.resource.generator.ResourceGeneratorParameter;

/**
 * Extends the design-time metadata model with JDBC-specific information.
 */
public interface JDBCResourceGeneratorMetadata extends ResourceGeneratorMetadata {
    
    /**
     * Re-declares inherited setters with this narrower return type so a chain such as
     * `pattern(p).keyFields(k)` compiles without a cast.
     */
    public static interface Builder extends ResourceGeneratorMetadata.Builder {
        
        @Override
        public JDBCResourceGeneratorMetadata build();
        
        @Override
        public Builder add(Iterable<ResourceGeneratorParameter> parameters);
        
        @Override
        public Builder add(ResourceGeneratorParameter parameter);

        @Override
        public Builder editable(boolean editable);

        @Override
        public Builder etag(String etag);

        @Override
        public Builder pagination(int limit, PaginationStrategy strategy);
        
        @Override
        public Builder pagination(PaginationMetadata pagination);
        
        @Override
        public Builder pattern(RoutePattern pattern);
        
        @Override
        public Builder remove(String parameterName);
        
        @Override
        public Builder sourceType(String sourceType);
        
        /**
         * Setters for the JDBC-only properties; they have no counterpart in the general builder.
         */
        public Builder hasMetadata(boolean hasMetadata);
        
        public Builder ignoredFields(Iterable<String> ignoredFields);
        
        public Builder includeKeyFields(boolean includeKeyFields);
        
        public Builder keyFields(Iterable<String> keyFields);
        
    }
    
    public boolean hasMetadata();
    
    /**
     * Field names to leave out; the Set type means a name counts at most once.
     */
    public Set<String> ignoredFields();
    
    public boolean includeKeyFields();
    
    public Set<String> keyFields();
    
    /**
     * Returns the JDBC builder so callers can also change the four JDBC properties of the copy.
     */
    @Override
    public JDBCResourceGeneratorMetadata.Builder modify();
    
}
