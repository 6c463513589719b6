/*
 * Serves PL/SQL gateway requests as a dispatchable servlet, where canDispatch accepts procedure
 * paths only for pools that turn the gateway on, at the lowest priority. service then runs a fixed
 * sequence on one connection: refuse cross-origin requests, check the name against the exclusion
 * list and an optional validation function, collect the parameters, and look up the signature in
 * the plain form only. It then initializes the web toolkit, runs the configured pre-process
 * procedures, calls the procedure, runs the post-process procedures, and finally reads the page
 * and writes it out. A ModApexContext carries the request's state through every step, and its
 * statistics entry records any error and is finished however the request ends.
 */
package oracle.dbtools.apex;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

import javax.inject.Inject;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.fileupload.FileUploadException;
import org.apache.commons.fileupload.servlet.ServletFileUpload;

import oracle.dbtools.apex.security.ValidatedProceduresCache;
import oracle.dbtools.apex.statistics.Statistics;
import oracle.dbtools.common.di.Services;
import oracle.dbtools.common.jdbc.JDBCArrays;
import oracle.dbtools.common.jdbc.JDBCSettings;
import oracle.dbtools.common.pools.DataSourceTarget;
import oracle.dbtools.common.stmt.jdbc.BindableCall;
import oracle.dbtools.common.stmt.jdbc.BindableCallResults;
import oracle.dbtools.common.stmt.jdbc.JDBCStatements;
import oracle.dbtools.common.util.NullOrEmpty;
import oracle.dbtools.dispatch.DispatchScore;
import oracle.dbtools.dispatch.DispatchableResourceType;
import oracle.dbtools.http.dispatch.PriorityDispatchScore;
import oracle.dbtools.http.errors.BadRequestException;
import oracle.dbtools.http.errors.ForbiddenException;
import oracle.dbtools.http.errors.ServletResponseException;
import oracle.dbtools.http.errors.jdbc.JDBCServletResponseExceptions;
import oracle.dbtools.http.plsql.PLSQLRequests;
import oracle.dbtools.http.servlet.DispatchableServlet;
import oracle.dbtools.http.servlet.DispatchableServletBase;
import oracle.dbtools.http.servlet.DispatchableServletDependencies;
import oracle.dbtools.http.servlet.ServletRequests;
import oracle.dbtools.http.servlet.UriRequest;
import oracle.dbtools.plugin.api.conf.Configuration;
import oracle.dbtools.plugin.api.di.InstanceProvider;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.io.IOStreams;
import oracle.dbtools.plugin.api.types.TypeQualifier;

/**
 * The PL/SQL gateway: a request for <code>[schema.][package.]procedure</code> under a pool whose
 * <code>plsql.gateway.mode</code> is not <code>disabled</code> calls that procedure with the request
 * parameters and answers the page it wrote through the PL/SQL web toolkit. A name prefixed with
 * <code>!</code> is called in the flexible form, with all the parameter names and values as two arrays.
 */
@Provides( DispatchableServlet.class )
public class ModApex extends DispatchableServletBase {

  @Inject
  ModApex( final DispatchableServletDependencies deps
         , final JDBCStatements                  jdbc
         , final IOStreams                       streams
         , final OWAProcedures                   procedures
         , final ValidatedProceduresCache        validated
         ) {
    super( deps );
    this.jdbc       = jdbc;
    this.streams    = streams;
    this.procedures = procedures;
    this.validated  = validated;
  }

  /**
   * A procedure path (not an APEX static resource) under a pool whose own configuration turns the
   * gateway on; it ranks below
   * every other kind of resource, so a REST service of the same path wins.
   */
  @Override
  public DispatchScore canDispatch( final ServletRequest request ) {
    // Paths that PLSQLRequests does not recognize, and APEX static resources, are declined before
    // any service lookup is made.
    if( !PLSQLRequests.matches( request ) || PLSQLRequests.matchesAPEXStaticResource( request ) ) {
      return DispatchScore.CANNOT_DISPATCH;
    }
    // The pool is found through the request's services, and a pool that sets no gateway mode
    // counts as disabled, so a pool must set the mode to use the gateway.
    final InstanceProvider<DataSourceTarget> target =
        ServletRequests.getInstance( ).services( request ).select( TypeQualifier.provides( DataSourceTarget.class ) );
    // a request mapped to no pool has no database to call
    if( !target.isAvailable( )
        || DISABLED.equals( target.get( ).conf( ).get( JDBCSettings.PLSQL_GATEWAY_MODE, DISABLED ) ) ) {
      return DispatchScore.CANNOT_DISPATCH;
    }
    return SCORE;
  }

  @Override
  protected void service( final HttpServletRequest request, final HttpServletResponse response )
    throws ServletException, IOException {
    // The Origin header, when it is sent, must equal the origin of the request's own URI;
    // otherwise the request fails as forbidden before any database work is done.
    final String origin = request.getHeader( "Origin" );
    if( origin != null && !origin.equals( UriRequest.uriRequest( request ).getOrigin( ) ) ) {
      throw new PLSQLGatewayDoesNotSupportCORSException( request, new ForbiddenException( ) );
    }
    // The pool configuration and the connection come from the request's services, and this one
    // connection serves every statement of the request.
    final Services services = ServletRequests.getInstance( ).services( request );
    final Configuration conf = services.acquire( DataSourceTarget.class ).conf( );
    final Connection conn = services.acquire( Connection.class );
    final String requested = requestedName( request, conf );
    // A leading '!' selects the flexible form and is stripped before the name goes into the
    // context, so '!pkg.proc' is stored, checked and called as 'pkg.proc'.
    final boolean flexible = requested.startsWith( "!" );

    final ModApexContext ctx;
    // The database user is read from the connection metadata, which can throw, so a failure here
    // is turned into a servlet response before any statistics entry exists.
    try {
      ctx = new ModApexContext( request, response, conn, conf, procedures, conn.getMetaData( ).getUserName( ),
                                flexible ? requested.substring( 1 ) : requested );
    } catch( final SQLException e ) {
      throw JDBCServletResponseExceptions.handle( e );
    }

    // The request is registered with the shared statistics before any step can fail, and the
    // finally block below finishes it whatever the outcome.
    final Statistics statistics = Statistics.getInstance( );
    statistics.addRequest( ctx.getRequest( ) );
    try {
      // The name is checked before any parameter is read or anything runs in the database, and the
      // parameters must be collected before procedure() because it checks each parameter name
      // against the signature.
      validate( ctx );
      parameters( ctx );
      // With log.logging on, the requested name, including any '!', is recorded on the request's
      // log entry.
      if( ctx.isMonitorInfo( ) ) {
        ctx.getRequest( ).setMonitorInfo( requested );
      }
      // The flexible form skips the signature lookup, so its parameter names are never matched
      // against arguments.
      final Procedure procedure = flexible ? null : procedure( ctx );
      // The toolkit is initialized only after validation and the signature lookup succeed, so a
      // refused or unknown procedure never reaches it.
      init( ctx );
      // The pre-process and post-process settings are comma lists of procedures, run around the
      // main call on the same connection; an unset setting passes null.
      ProcedureUtils.execute( list( conf.get( ModApexSettings.PROCEDURE_PRE_PROCESS ) ), ctx );
      if( flexible ) {
        FlexibleParameters.execute( ctx );
      } else {
        execute( ctx, procedure );
      }
      ProcedureUtils.execute( list( conf.get( ModApexSettings.PROCEDURE_POST_PROCESS ) ), ctx );
      // The page is read last, after the post-process procedures have run.
      page( ctx );
    } catch( final ServletResponseException e ) {
      ctx.getRequest( ).setError( true, e.getMessage( ), new Date( ) );
      throw e;
    } catch( final SQLException e ) {
      ctx.getRequest( ).setError( true, e.getMessage( ), new Date( ) );
      throw JDBCServletResponseExceptions.handle( e );
    } catch( final FileUploadException e ) {
      ctx.getRequest( ).setError( true, e.getMessage( ), new Date( ) );
      throw new BadRequestException( e );
    } finally {
      statistics.finishRequest( ctx.getRequest( ) );
    }
  }

  /**
   * The procedure named by the last segment of the path (dispatch let through only one segment under
   * the pool); the pool's root names the default page.
   */
  static String requestedName( final HttpServletRequest request, final Configuration conf ) {
    // Only the text after the last slash counts, so '/ords/pool/pkg.proc' gives 'pkg.proc' and
    // '/ords/pool/' gives an empty name, which means the configured default page, or 'apex' if
    // none is set.
    final String uri = request.getRequestURI( );
    final String path = uri.substring( uri.lastIndexOf( '/' ) + 1 );
    return path.isEmpty( ) ? conf.get( ModApexSettings.MISC_DEFAULT_PAGE, "apex" ) : path;
  }

  /**
   * Whether the default exclusion list refuses the procedure: the database's own schemas, and the
   * database's and the web toolkit's own packages, in any schema.
   */
  static boolean isExcluded( final String procedureName ) {
    // The name is lowercased with the root locale so the lowercase patterns match any case;
    // 'SYS.X' becomes 'sys.x' and is refused, 'hr.owa_util.p' is refused by the second pattern,
    // and 'my_dbms_pkg.p' passes because 'dbms_' there follows '_', not a dot or the start.
    final String name = procedureName.toLowerCase( Locale.ROOT );
    for( final Pattern pattern : DEFAULT_EXCLUSION_LIST ) {
      if( pattern.matcher( name ).find( ) ) {
        return true;
      }
    }
    return false;
  }

  private void validate( final ModApexContext ctx ) throws SQLException, ProcedureForbiddenException {
    final String name = ctx.getProcedureName( );
    final Configuration conf = ctx.getConfiguration( );
    // The default list applies unless the disabling setting parses as true in any case; a missing
    // or other value keeps the list on.
    if( !Boolean.parseBoolean( conf.get( ModApexSettings.SECURITY_DISABLE_DEFAULT_EXCLUSION_LIST, "false" ) )
        && isExcluded( name ) ) {
      throw new ProcedureForbiddenException( name );
    }
    // When a validation function is configured, the cache gives its verdict for this connection,
    // user, function and name; an empty or missing setting skips the check.
    final String function = conf.get( ModApexSettings.SECURITY_REQUEST_VALIDATION_FUNCTION );
    if( !NullOrEmpty.nullOrEmpty( function )
        && !validated.isValid( ctx.getConnection( ), ctx.getDatabaseUser( ), function, name ) ) {
      throw new ProcedureForbiddenException( name );
    }
  }

  /**
   * The parameters of the query string and form, or of the multipart body with its files.
   */
  private static void parameters( final ModApexContext ctx ) throws FileUploadException, IOException {
    final HttpServletRequest request = ctx.getHttpServletRequest( );
    // A multipart body is handed to FileUpload.loadFiles, and the parameter loop below is then
    // skipped.
    if( ServletFileUpload.isMultipartContent( request ) ) {
      new FileUpload( ctx ).loadFiles( );
      return;
    }
    // Every value of a repeated name is added, so '?a=1&a=2' reaches the context as two values for
    // 'a'.
    for( final Enumeration<String> names = request.getParameterNames( ); names.hasMoreElements( ); ) {
      final String name = names.nextElement( );
      for( final String value : request.getParameterValues( name ) ) {
        ctx.addValue( name, value );
      }
    }
  }

  private static Procedure procedure( final ModApexContext ctx ) throws SQLException, ProcedureNotFoundException {
    final String name = ctx.getProcedureName( );
    // A missing or invalid procedure answers not found before the parameters are checked.
    final Procedure procedure = Procedure.getProcedure( ctx, name, true );
    if( procedure == null || !procedure.isValid( ) ) {
      throw new ProcedureNotFoundException( name );
    }
    // An unmatched parameter fails the whole request rather than being ignored; for example,
    // sending p_x to a procedure that has no p_x argument ends here.
    for( final String parameter : ctx.getParameterNames( ) ) {
      if( procedure.getArgument( parameter ) == null ) {
        // no signature of the procedure takes this parameter
        throw new ProcedureNotFoundException( name );
      }
    }
    return procedure;
  }

  /**
   * Hands the request's CGI environment to the web toolkit; with <code>log.logging</code> on, the
   * database session id goes to the request's log entry.
   */
  private void init( final ModApexContext ctx ) throws SQLException {
    // The request's headers, as OWAHeaders builds them for the database user, are bound as a count
    // plus parallel arrays of names and values.
    final OWA.Headers headers = new OWAHeaders( ctx.getDatabaseUser( ), null ).getHeaders( ctx.getHttpServletRequest( ) );
    final Map<String, Object> binds = new HashMap<>( );
    binds.put( "num_headers", headers.getSize( ) );
    binds.put( "header_names", headers.getNames( ) );
    binds.put( "header_values", headers.getValues( ) );
    // INIT_OUT is chosen when monitoring is on, and only then is its sid result read below.
    final OWAStatement init = ctx.isMonitorInfo( ) ? OWAStatement.INIT_OUT : OWAStatement.INIT;
    if( ctx.isDebug( ) ) {
      ctx.debug( init.text( ) );
    }
    // The call is closed by try-with-resources even when the bind or execute step throws.
    try( BindableCall call = jdbc.call( ctx.getConnection( ), init.stmt( ) ) ) {
      call.bind( binds );
      final BindableCallResults results = call.execute( );
      if( ctx.isMonitorInfo( ) ) {
        ctx.getRequest( ).setMonitorInfo( "SID " + results.get( "sid" ) );
      }
    }
  }

  /**
   * The call of the procedure by name, one named argument for each request parameter.
   */
  static String procedureCall( final String procedureName, final Iterable<String> parameterNames ) {
    // The separator starts empty so no comma precedes the first argument; ("hr.p", [p_id, p_nm])
    // gives "begin\n hr.p(p_id => ?, p_nm => ?);\nend;", and no names give "hr.p()". Names go into
    // the text, and only values are bound.
    final StringBuilder b = new StringBuilder( "begin\n " ).append( procedureName ).append( '(' );
    String separator = "";
    for( final String name : parameterNames ) {
      b.append( separator ).append( name ).append( " => ?" );
      separator = ", ";
    }
    return b.append( ");\nend;" ).toString( );
  }

  /**
   * Whether the argument takes all the values of its parameter, as an array of strings
   * (<code>owa.vc_arr</code>).
   */
  static boolean isArray( final Argument argument ) {
    // A null type name counts as scalar; otherwise "PL/SQL TABLE" counts as an array and
    // "VARCHAR2" does not.
    final String type = argument.getTypeName( ) == null ? "" : argument.getTypeName( ).toUpperCase( Locale.ROOT );
    return type.contains( "TABLE" ) || type.contains( "ARRAY" );
  }

  private static void execute( final ModApexContext ctx, final Procedure procedure ) throws SQLException {
    // Both this loop and the binding loop walk getParameterNames, which keeps the order of first
    // arrival, so the nth named argument in the SQL text gets the nth bind.
    final List<String> names = new ArrayList<>( );
    for( final String name : ctx.getParameterNames( ) ) {
      // the argument's own name, as the database knows it
      names.add( procedure.getArgument( name ).getCol( ) );
    }
    final String sql = procedureCall( ctx.getProcedureName( ), names );
    if( ctx.isDebug( ) ) {
      ctx.debug( "\n-----\n" + sql + "\n" );
    }
    // The Exec timer covers preparing, binding and executing the call.
    ctx.startTimer( "Exec" );
    // The JDBCArrays helper is closed together with the statement.
    try( CallableStatement stmt = ctx.getConnection( ).prepareCall( sql ); JDBCArrays arrays = JDBCArrays.arrays( stmt ) ) {
      int index = 1;
      for( final String name : ctx.getParameterNames( ) ) {
        final List<String> values = ctx.getParameterValues( name );
        // An array argument gets every value of its parameter, while a scalar gets only the first,
        // so any extra values of a repeated name are dropped; the list is never empty because each
        // name entered the context with a value.
        if( isArray( procedure.getArgument( name ) ) ) {
          arrays.setStringArray( index, values.toArray( new String[0] ) );
        } else {
          stmt.setString( index, values.get( 0 ) );
        }
        ++index;
      }
      stmt.execute( );
    }
    // The database time is recorded only when the call returns, so an exception skips it.
    ctx.getRequest( ).setDBTime( ctx.getElapsedTime( "Exec" ) );
    ctx.printElapsedTime( "Exec" );
  }

  /**
   * Answers the page the procedure wrote: its headers, then its body or the file it asked to download.
   */
  private void page( final ModApexContext ctx ) throws SQLException, IOException {
    final HttpServletResponse response = ctx.getHttpServletResponse( );
    // GET_PAGE runs with no binds and returns the page either as a LOB reader or as text; the
    // reader is used when present, and no page at all becomes empty text.
    try( BindableCall page = jdbc.call( ctx.getConnection( ), OWAStatement.GET_PAGE.stmt( ) ) ) {
      page.bind( Collections.<String, Object>emptyMap( ) );
      final BindableCallResults results = page.execute( );
      final Reader lob = (Reader) results.get( "lob" );
      final String text = lob != null ? streams.asString( lob ) : (String) results.get( "text" );
      try( OWAResults owa = new OWAResults( null, null, text == null ? "" : text ) ) {
        // The page's headers are applied before any body is written to the response.
        HeaderUtils.processHeaders( owa, ctx );
        // A download needs is_file to be exactly 'TRUE' and doc_info to be 'B'; the blob is then
        // streamed to the output stream, its copied byte count is tallied, and the text content is
        // not written.
        if( "TRUE".equals( results.get( "is_file" ) ) && "B".equals( results.get( "doc_info" ) ) ) {
          ctx.getRequest( ).setFile( true );
          try( BindableCall download = jdbc.call( ctx.getConnection( ), OWAStatement.DOWNLOAD_BLOB.stmt( ) ) ) {
            download.bind( Collections.<String, Object>emptyMap( ) );
            try( InputStream content = (InputStream) download.execute( ).get( "content" ) ) {
              ctx.addBytesWritten( streams.copy( content, response.getOutputStream( ) ) );
            }
          }
        } else if( owa.getContent( ) != null ) {
          response.getWriter( ).write( owa.getContent( ) );
          ctx.addBytesWritten( owa.getContent( ).getBytes( response.getCharacterEncoding( ) ).length );
        }
      }
    }
  }

  /**
   * Spaces are trimmed, then the text is split on commas with any spaces around them, so ' a , b '
   * gives [a, b], while null or empty gives null.
   */
  private static String[] list( final String procedures ) {
    return NullOrEmpty.nullOrEmpty( procedures ) ? null : procedures.trim( ).split( "\\s*,\\s*" );
  }

  /**
   * This is the mode value that turns the gateway off, and also the default when a pool sets no
   * mode.
   */
  private static final String DISABLED = "disabled";

  /**
   * Both patterns are applied with find() to the lowercased name: the first refuses a name that
   * starts with one of these schemas followed by a dot, and the second refuses any name segment
   * that starts with these package prefixes or that is exactly owa, htp or htf followed by a dot.
   */
  private static final List<Pattern> DEFAULT_EXCLUSION_LIST = List.of(
      Pattern.compile( "^(sys|ctxsys|mdsys|ordsys|xdb|wmsys|lbacsys|dvsys|outln)\\." ),
      Pattern.compile( "(^|\\.)(dbms_|utl_|owa_|wpg_|htmldb_|owa\\.|htp\\.|htf\\.)" ) );

  /**
   * A single score at the lowest possible priority among user-defined resources, shared by every
   * gateway request.
   */
  private static final DispatchScore SCORE =
      new PriorityDispatchScore( DispatchableResourceType.USER_DEFINED_RESOURCE, Integer.MIN_VALUE );

  private final JDBCStatements           jdbc;
  private final OWAProcedures            procedures;
  private final IOStreams                streams;
  /**
   * Consulted in validate() with the connection, the user, the validation function and the
   * procedure name.
   */
  private final ValidatedProceduresCache validated;

  private static final long serialVersionUID = 2706839454196226711L;
}
