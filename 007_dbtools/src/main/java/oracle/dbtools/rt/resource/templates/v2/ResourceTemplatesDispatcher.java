/*
 * Routes a request to a user-defined resource template and builds the HTTP resource that answers
 * it. canDispatch looks up the template that matches the caller's principal and path, and packs
 * the match into a score. dispatch later casts that score's handle back to the match and picks the
 * handler for the HTTP method. It then checks security and the request content type, chooses a
 * generator by the handler's content type, and attaches database connection details to the
 * request. The returned resource runs the generator only when response is called, and computes an
 * entity tag only for GET and HEAD. JDBC failures with an SQL cause become 400 or 500 errors.
 */
package oracle.dbtools.rt.resource.templates.v2;

import java.io.IOException;
import java.sql.SQLException;

import oracle.dbtools.common.TranslatableMessage;
import oracle.dbtools.common.UnrecoverableException;
import oracle.dbtools.common.errors.SQLExceptions;
import oracle.dbtools.common.jdbc.JDBCException;
import oracle.dbtools.common.mime.ContentType;
import oracle.dbtools.common.service.ServiceLocator;
import oracle.dbtools.common.service.model.Property;
import oracle.dbtools.common.service.model.Reference;
import oracle.dbtools.common.service.model.Service;
import oracle.dbtools.common.util.Closeables;
import oracle.dbtools.common.util.CompoundPrincipal;
import oracle.dbtools.common.util.Iterables;
import oracle.dbtools.common.util.NullOrEmpty;
import oracle.dbtools.common.util.URLEncoding;
import oracle.dbtools.dispatch.DispatchableResourceType;
import oracle.dbtools.rt.ResourceTemplateMessages;
import oracle.dbtools.rt.authentication.AuthenticationRealm;
import oracle.dbtools.rt.authentication.LogonRealm;
import oracle.dbtools.rt.authentication.SecurityConfig;
import oracle.dbtools.rt.entity.Entity;
import oracle.dbtools.rt.resource.generator.ResourceGenerator;
import oracle.dbtools.rt.resource.generator.ResourceRequest;
import oracle.dbtools.rt.uri.URITemplate;
import oracle.dbtools.rt.uri.URITemplates;
import oracle.dbtools.http.HttpHeader;
import oracle.dbtools.rt.web.HttpMethod;
import oracle.dbtools.rt.web.HttpResource;
import oracle.dbtools.http.errors.Reason;
import oracle.dbtools.rt.web.RequestEntity;
import oracle.dbtools.rt.web.Requests;
import oracle.dbtools.rt.web.ResourceDispatcher;
import oracle.dbtools.rt.web.WebException;

@Service
public final class ResourceTemplatesDispatcher
{
    public static final String ETAG_GENERATOR
        = "header/etag";

    /**
     * Injected generator that etag() runs to produce the ETag header for read requests.
     */
    @Reference( properties = @Property( name   = "oracle.dbtools.rt.web.ResourceGenerator", value  = ETAG_GENERATOR) ) //$NON-NLS-1$
    private ResourceGenerator etag;

    /**
     * Returns NO_MATCH when no template in resourceTemplates fits the principal and path.
     * Otherwise the template's URI priority becomes the score value, and the match itself is
     * stored as the score's handle, which dispatch later reads back.
     */
    public ResourceDispatcher.Score canDispatch( final HasResourceTemplates resourceTemplates, final RequestEntity request )
    {
        final CompoundPrincipal principal = request.principal();
        final ResourceTemplateMatch match = resourceTemplates.resourceTemplate( principal, request.path() );
        if ( match == null )
        {
            return ResourceDispatcher.NO_MATCH;
        }
        final ResourceTemplate template = match.template();
        Requests.log( request, template.uriTemplate() + " matches: " + request.path() + " score: " + template.uriTemplate().priority() );
        return new ResourceDispatcher.Score
            (
                DispatchableResourceType.USER_DEFINED_RESOURCE,
                template.uriTemplate().priority(),
                match.securityConfig(),
                match,
                match.module().originsAllowed(),
                match.template().allowedMethods(),
                match.corsEnabled()
            );
    }

    public HttpResource dispatch( final HasResourceTemplates resourceTemplates,
                                 final ResourceDispatcher.Score score,
                                 final RequestEntity request )
        throws IOException
    {
        // The cast relies on canDispatch having stored a ResourceTemplateMatch as this score's
        // handle.
        final ResourceTemplateMatch match = (ResourceTemplateMatch) score.handle();
        // A template can lack a handler for the request method, for example a POST arriving where
        // only GET is defined; that case answers 404.
        final ResourceHandler handler = match.handler( request.method() );
        if ( handler == null )
        {
            Requests.log( request, "No handler found for method: " + request.method() + " for path: " +
                                   request.path() ); //$NON-NLS-1$ //$NON-NLS-2$
            throw WebException.notFound();
        }
        // Security and content-type checks run before a generator is looked up or any database
        // details are attached.
        validate( request, handler );
        final ResourceTemplate template = match.template();
        final ResourceHandler etag = template.etag();
        String resourceType
            = handler.contentType();
        if ( resourceType == null )
        {
            // Handlers that declare no content type are served by the generator registered under
            // json/query.
            resourceType = "json/query";
        }
        final ResourceGenerator generator = chooseGenerator( resourceType );
        Requests.log( request, "Using generator: " + generator.getClass().getName() );

        //  Get the parsing schema (if any)
        String parsingSchema = null;
        final ResourceModule module = match.module();
        // The marker value !USER_SCHEMA leaves parsingSchema null, so
        // ResourceTemplatesJDBCPrincipal falls back to the tenant name instead of a fixed schema.
        if ( module != null && !ignoreParsingSchema( module ) )
        {
            parsingSchema = module.parsingSchema();
        }
        // The module page size is handed to both the main request and the etag request adapted in
        // HttpResourceGenerator.
        final int pageSize =  module.itemsPerPage();

        Requests.log( request, "Performing JDBC request as: " + parsingSchema );

        // Attach JDBC details
        final RequestEntity rtRequest =
            ResourceTemplatesJDBCPrincipal.request( request, parsingSchema, module.name(), template.uriTemplate().toString() );

        // Nothing is generated here; the database call happens when the returned resource's
        // response method runs.
        return new HttpResourceGenerator( template, handler, etag, pageSize, rtRequest, generator );
    }

    /**
     * Finds the generator whose oracle.dbtools.rt.web.ResourceGenerator service property equals
     * resourceType; an unknown type answers 404.
     */
    private ResourceGenerator chooseGenerator( final String resourceType )
    {
        final ResourceGenerator generator =
            ServiceLocator.acquire( ResourceGenerator.class,
                                                   "oracle.dbtools.rt.web.ResourceGenerator", resourceType );
        if ( generator == null )
        {
            throw WebException.notFound();
        }
        return generator;
    }

    /**
     * Version string for a read request. It is null when there is no etag request, and an empty
     * string when the etag request has null or empty content. Otherwise it is the ETag header
     * value produced by running the etag generator.
     */
    private String currentETag( final ResourceRequest etag )
    {
        if ( etag == null )
        {
            return null;
        }
        if ( NullOrEmpty.nullOrEmpty( etag.content() ) )
        {
            return ""; //$NON-NLS-1$
        }
        return etag( etag );
    }

    /**
     * Keeps only the ETag header of the generated entity and closes the entity on every path.
     * version() declares no checked exception, so an IOException is rethrown unchecked.
     */
    private String etag( final ResourceRequest request )
    {
        Entity entity = null;
        try
        {
            entity = this.etag.generate( request );
            return entity.headers().header( HttpHeader.ETAG ).value();
        }
        catch ( IOException e )
        {
            throw UnrecoverableException.unrecoverable( e );
        }
        finally
        {
            Closeables.close( entity );
        }
    }

    private boolean ignoreParsingSchema( final ResourceModule module )
    {
        // Only this exact, case-sensitive value triggers the fallback to the tenant name.
        if ( "!USER_SCHEMA".equals( module.parsingSchema() ) )
        {
            return true;
        }
        return false;
    }

    /**
     * Reads the method of the adapted request's underlying request; only GET and HEAD count as
     * reads, so only they get an entity tag.
     */
    private boolean isRead( final ResourceRequest request )
    {
        return HttpMethod.GET.equals( request.request().method() )
            || HttpMethod.HEAD.equals( request.request().method() );
    }

    private void validate( final RequestEntity request,
                                  final ResourceHandler handler )
    {
        // The constraint comes from the handler, and it is checked in the resource-templates
        // authentication realm with no logon realm.
        final SecurityConfig
            securityConfig
                = new SecurityConfig
                (
                    handler.securityConstraint(),
                    AuthenticationRealm.RESOURCE_TEMPLATES,
                    LogonRealm.NONE
                );
        request.verifySecurityConstraint( securityConfig );
        // Only requests that are not reads must carry a content type the handler accepts.
        if ( ! Requests.isRead( request ) )
        {
            Requests.acceptable( request, ContentType.contentTypes( handler.acceptableTypes() ) );
        }
    }

    /**
     * Used after an SQL failure. If the URL-decoded request path still parses as a URI template
     * with parameters, the client sent a placeholder instead of a value. It then returns a 400
     * whose reason lists those parameter names joined by a comma and a space. Otherwise it returns
     * null.
     */
    public static WebException checkForUnboundParameters( final String path )
    {
        final URITemplate
            mightHaveUnboundParameters = URITemplates.uriTemplate( URLEncoding.decode( path ) );
        final boolean
            hasUnboundParameters = ! mightHaveUnboundParameters.parameters().isEmpty();
        if ( hasUnboundParameters )
        {
            final Reason
                reason
                    = Reason.reason
                    (
                        "uri",
                        new TranslatableMessage( ResourceTemplateMessages.class, "ResourceTemplatesDispatcher.1",
                                                 "Request path contains unbound parameters: {0}",
                                                 new Object[] { Iterables.join( mightHaveUnboundParameters.parameters(), ", " ) } )
                    );
            return WebException.badRequest( reason );
        }
        else
        {
            return null;
        }
    }

    /**
     * Resource returned by dispatch that defers all database work. It holds the main request and
     * the etag request, each adapted once in the constructor, together with the chosen generator.
     */
    private final class HttpResourceGenerator
        implements HttpResource
    {
        private final URITemplate uriTemplate; // For error-reporting purposes

        /**
         * Adapted from the template's etag handler; only version() reads it.
         */
        private final ResourceRequest etag;
        private final ResourceGenerator generator;
        private final ResourceRequest request;
        /**
         * Cached entity tag. It stays null for requests that are not reads and when currentETag
         * yields null, so the check repeats on each call.
         */
        private transient String version;

        private HttpResourceGenerator
            (
                final ResourceTemplate template,
                final ResourceHandler handler,
                final ResourceHandler etag,
                final int itemsPerPage,
                final RequestEntity request,
                final ResourceGenerator generator
            )
        {
            super();
            this.uriTemplate = template.uriTemplate();

            // Both adapted requests share the template, page size and JDBC-enriched request; only
            // the handler differs.
            this.etag = ResourceTemplateRequest.adapt( template, etag, itemsPerPage, request );
            this.request = ResourceTemplateRequest.adapt( template, handler, itemsPerPage, request );
            this.generator = generator;
        }

        @Override
        public Entity response( final RequestEntity request )
            throws IOException
        {
            try
            {
                // A JDBCException raised while generating is turned into an HTTP error by
                // checkForTemplateEvaluationError.
                return this.generator.generate( this.request );
            }
            catch ( final JDBCException e )
            {

                throw checkForTemplateEvaluationError( this.uriTemplate, this.request.request(), e );
            }
        }

        @Override
        public String version()
        {
            // Once a non-null tag is computed, later calls return the cached value without running
            // the etag generator again.
            if ( this.version == null )
            {
                try
                {
                    if ( isRead( this.request ) )
                    {
                        this.version = currentETag( this.etag );
                    }
                }
                catch ( JDBCException e )
                {
                    throw checkForTemplateEvaluationError( this.uriTemplate, this.request.request(), e );
                }
            }
            return this.version;
        }
    }

    /**
     * Picks the exception to throw for a JDBC failure. It returns the original exception when the
     * cause is absent or not an SQLException. It returns a 400 when the request path still holds
     * unbound template parameters. Otherwise it returns a 500 whose reason gives the method,
     * template, SQL error code and message.
     */
    private static RuntimeException checkForTemplateEvaluationError
        (
            final URITemplate uriTemplate,
            final RequestEntity request,
            final JDBCException e
        )
    {
        final String path = request.path();
        final Throwable cause = e.getCause();
        if ( cause == null || ! ( cause instanceof SQLException ) )
        {
            return e;
        }
        else
        {
            // An unfilled placeholder in the path takes precedence over the SQL error in the
            // reply.
            final WebException mightHaveUnboundParameters = checkForUnboundParameters( path );
            if ( mightHaveUnboundParameters == null )
            {
                final SQLException se = (SQLException) cause;
                Requests.log( request, "Error during evaluation of resource template: " + cause.getMessage() );
                return WebException.internalError( e,
                    Reason.reason
                    (
                        "resource.template.evaluation",
                        new TranslatableMessage( ResourceTemplateMessages.class, "ResourceTemplatesDispatcher.0",
                                                 "Error during evaluation of resource template: {0} {1}, SQL Error Code: {2}, SQL Error Message: {3}",
                                                 new Object[] { request.method(), uriTemplate,
                                                                Integer.valueOf( SQLExceptions.getErrorCode( se ) ),
                                                                se.getMessage() } )
                    )
                );
            }
            else
            {
                Requests.log( request, mightHaveUnboundParameters.toString() );
                return mightHaveUnboundParameters;
            }
        }
    }
}
