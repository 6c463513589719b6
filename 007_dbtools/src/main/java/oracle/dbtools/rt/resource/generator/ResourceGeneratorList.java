/*
 * Publishes a JSON listing of the registered ResourceGenerator services at the public path
 * rt/resource/types. A GET acquires all generators from the ServiceLocator. It maps each one
 * through the shared TO_JSON transform to an entry holding its type, label, description and
 * example service properties. The result is rendered as the JSON body of the response.
 */
package oracle.dbtools.rt.resource.generator;

import java.io.IOException;

import oracle.dbtools.common.service.ServiceLocator;
import oracle.dbtools.common.service.ServiceProperties;
import oracle.dbtools.common.service.model.Service;
import oracle.dbtools.common.util.Iterables;
import oracle.dbtools.common.util.StreamCopy;
import oracle.dbtools.common.util.Transform;
import oracle.dbtools.json.JSONBuilder;
import oracle.dbtools.json.JSONOptions;
import oracle.dbtools.json.JSONValue;
import oracle.dbtools.rt.entity.Entity;
import oracle.dbtools.rt.web.ContentTypes;
import oracle.dbtools.http.HttpHeader;
import oracle.dbtools.rt.web.RequestEntity;
import oracle.dbtools.rt.web.RequestHandler;
import oracle.dbtools.rt.web.RequestHandlerMetaData;
import oracle.dbtools.rt.web.ResourceDispatcher;

@Service( provides = ResourceDispatcher.class )
public class ResourceGeneratorList extends RequestHandler {
    /**
     * META_DATA is static, so it is already initialised when the constructor hands it to the
     * superclass.
     */
    public ResourceGeneratorList() {
        super( META_DATA );
    }
    
    @Override
    protected Entity get( RequestEntity request ) throws IOException {
        @SuppressWarnings( "rawtypes" )
        JSONBuilder b = JSONBuilder.a( 
            JSONOptions.DEFAULT_JSON_OPTIONS,
            Iterables.transform(
                ServiceLocator.acquireAll( ResourceGenerator.class ), TO_JSON
            )
        );
        
        // The listing is rendered fully to a string before responding, so it reflects only the
        // generators registered when this request ran.
        String content = JSONBuilder.render( b.build() );
        return entity( StreamCopy.toInputStream( content ), headers( HttpHeader.CONTENT_TYPE, ContentTypes.JSON ) );
    }
    
    private static final RequestHandlerMetaData META_DATA =
        publicResource("rt/resource/types");
    
    private final static class ResourceGeneratorToJSON implements Transform<ResourceGenerator,JSONValue<?>> {
        ResourceGeneratorToJSON() {
        }
        
        @Override
        public JSONValue<?> apply( ResourceGenerator x ) {
            // Values come from each service's @Property declarations; for LobGenerator, type is
            // "resource/lob" and label is "Media Resource".
            String type = ServiceProperties.get( x, ResourceGenerator.TYPE );
            String label = ServiceProperties.get( x, ResourceGenerator.LABEL );
            String description = ServiceProperties.get( x, ResourceGenerator.DESCRIPTION );
            String example = ServiceProperties.get( x, ResourceGenerator.EXAMPLE );

            return JSONBuilder.v( JSONBuilder.o( JSONOptions.DEFAULT_JSON_OPTIONS )
                .p( "type",        JSONBuilder.v( type ) )
                .p( "label",       JSONBuilder.v( label ) )
                .p( "description", JSONBuilder.v( description ) )
                .p( "example",     JSONBuilder.v( example ) ) );
        }
    }
    
    /**
     * A single instance is shared across all requests, which works because the transform keeps no
     * state.
     */
    private static final ResourceGeneratorToJSON TO_JSON = new ResourceGeneratorToJSON();
}
