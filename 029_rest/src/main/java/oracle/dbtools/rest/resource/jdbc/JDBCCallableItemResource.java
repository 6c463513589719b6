/*
 * Declares the item resource over a procedure call's parameter results. Its Builder overrides the
 * inherited setters so that chained calls keep returning this builder type, and adds an item
 * filter.
 */
package oracle.dbtools.rest.resource.jdbc;

import oracle.dbtools.rest.resource.ItemResource;

public interface JDBCCallableItemResource extends ItemResource<ParameterResult> {
    
    @Override
    Builder modify();
    
    public interface Builder extends ItemResource.Builder {
        
        JDBCCallableItemResource build();
        
        @Override
        Builder hasMetadata(boolean hasMetadata);

        @Override
        Builder editable(boolean editable);
        
        /**
         * This is the only setter here that is not inherited; it attaches the filter applied to
         * columns and links.
         */
        Builder itemFilter(ItemFilter itemFilter);
        
        @Override
        Builder parent(String item);
        
        @Override
        Builder keyFields(String... keyFields);
        
        @Override
        Builder keyFields(Iterable<String> keyFields);
        
        @Override
        Builder includeKeyFields(boolean includeKeyFields);
        
        @Override
        Builder ignoreFields(String... ignoredFields);
    }
    
}
