/*
 * Pairs a ResourceRequest with a statement under construction for it. The call and query factories
 * pick the statement kind and append the request content as its text. They declare implicit
 * parameters as String IN, followed by explicit ones with their bind name, type and access.
 * Callers may add further parameters before statement() builds the result. The request also
 * supplies the bound values, the outbound mapping, and paging hints read from request headers.
 */
package oracle.dbtools.rt.resource.generator;

import java.util.Map;

import oracle.dbtools.common.stmt.ParameterAccess;
import oracle.dbtools.common.stmt.Statement;
import oracle.dbtools.common.stmt.StatementBuilder;
import oracle.dbtools.common.util.Pair;
import oracle.dbtools.common.util.PrimitiveTypes;
import oracle.dbtools.rt.entity.EntityHeader;
import oracle.dbtools.rt.entity.EntityHeaders;
import oracle.dbtools.rt.resource.templates.v2.ResourceParameter;

public class SQLResource {
    private final ResourceRequest request;
    private final StatementBuilder stmt;
    
    private SQLResource( ResourceRequest request, StatementBuilder stmt ) {
        this.request = request;
        this.stmt = stmt;
    }

    public Map<String, ?> inboundValues() {
        return request.inboundValues();
    }
    
    public Pair<EntityHeaders, Map<String, Object>> outboundValues( Map<String, Object> values ) {
        return request.outboundValues( values );
    }
    
    public void parameter( String name, Statement.Parameter parameter ) {
        stmt.parameter( name, parameter );
    }

    public void parameter( String name, Class<?> type, ParameterAccess access ) {
        stmt.parameter( name, type, access );
    }
    
    /**
     * Reads the X-APEX-PAGE-OFFSET header as an integer, for example "20" gives 20; -1 means no
     * value was obtained, as when the header is absent.
     */
    public int pageOffset() {
        Integer value = PrimitiveTypes.valueOf( header( "X-APEX-PAGE-OFFSET" ), Integer.class );
        return value != null ? value : -1;
    }
    
    /**
     * The same rule applies to X-APEX-PAGE-SIZE: a missing value gives -1.
     */
    public int pageSize() {
        Integer value = PrimitiveTypes.valueOf( header( "X-APEX-PAGE-SIZE" ), Integer.class );
        return value != null ? value : -1;
    }
    
    /**
     * Returns null when the request has no header of that name.
     */
    private String header( CharSequence name ) {
        String value = null;
        
        EntityHeader h = request.request().headers().header( name.toString() );
        if (h != null) {
            value = h.value();
        }
        return value;
    }
    
    /**
     * Builds from the shared builder, so parameters added through parameter() before this call are
     * included.
     */
    public Statement statement() {
        return stmt.build();
    }

    public static SQLResource call( ResourceRequest request ) {
        StatementBuilder b = StatementBuilder.call();
        return sqlResource( b, request );
    }
    
    public static SQLResource query( ResourceRequest request ) {
        StatementBuilder b = StatementBuilder.query();
        return sqlResource( b, request );
    }

    private static SQLResource sqlResource( StatementBuilder b, ResourceRequest request ) {
        b.append( request.content() );
        
        // Implicit parameters are declared first, each as a String input, ahead of the explicit
        // ones.
        for( String implicit : request.implicitParameters() ) {
            b.parameter( implicit, String.class, ParameterAccess.IN );
        }

        for( ResourceParameter parameter : request.explicitParameters() ) {
            b.parameter( parameter.bindName(), parameter.primitiveType(), parameter.access() );
        }
        return new SQLResource( request, b );
    }
}
