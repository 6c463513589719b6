/*
 * Calls the request's PL/SQL procedure in the flexible form, which takes two arrays holding all
 * parameter names and all parameter values, and then commits. execute builds the block from one of
 * two templates, binds the arrays, runs the block and records parse and execution timings in the
 * context. When the call fails with PLS-00306, it reloads the procedure through
 * Procedure.reloadProcedure and then binds and executes the same statement once more.
 */
package oracle.dbtools.apex;

import java.io.IOException;
import java.sql.CallableStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import oracle.dbtools.common.immutables.ImmutableCollection;
import oracle.dbtools.common.jdbc.JDBCArrays;
import oracle.dbtools.common.util.LongestString;
import oracle.dbtools.common.util.Template;

public class FlexibleParameters {
  /**
   * Its two placeholders are bound by bindParameters to the name and value arrays; with {rawProc}
   * set to p, the call reads p(?,?).
   */
  private final static Template WITH_PARAMETERS = new Template(
    "begin\n"
      + "{rawProc}(?,?);commit;\n"
      + "end;\n" );

  /**
   * Used when the request has no parameters: two empty owa.vc_arr locals are passed so the
   * procedure still receives both arrays, and nothing is bound.
   */
  private final static Template WITHOUT_PARAMETERS = new Template(
    "declare\n"
      + " l_names owa.vc_arr;\n"
      + " l_values owa.vc_arr;\n"
      + "begin\n"
      + "{rawProc}(l_names,l_values);commit;\n"
      + "end;\n" );

  /**
   * Executes the procedure of the <code>ModApexContext</code>, passing all request parameters as name and value arrays.
   * 
   * @param ctx
   *          the <code>ModApexContext</code>
   * @throws SQLException
   *           if a database error occurs
   * @throws IOException
   *           if an I/O error occurs
   */
  public static void execute( final ModApexContext ctx ) throws SQLException,
                                                                               IOException
  {

    ctx.startTimer( "Parse" );

    final String rawProc = ctx.getProcedureName();
    final String sql = statement( ctx, rawProc );

    try(final CallableStatement stmt = ctx.getConnection().prepareCall( sql );)
    {

      try(JDBCArrays arrays = JDBCArrays.arrays( stmt );)
      {

        try
        {
          ctx.printElapsedTime( "Parse" );

          if( ctx.isDebug() )
          {
            ctx.debug( "\n-----\n" + sql + "\n" );
          }

          bindParameters( ctx, stmt, arrays );

          ctx.startTimer( "Exec" );
          stmt.execute();
          // The recorded DB time covers the execute call alone, not parsing or binding.
          ctx.getRequest().setDBTime( ctx.getElapsedTime( "Exec" ) );
          ctx.printElapsedTime( "Exec" );
        }

        catch( final java.sql.SQLException e )
        {
          // Errors whose message lacks PLS-00306 at an index above zero are rethrown unchanged;
          // only that error leads to the reload and retry.
          if( e.getMessage().indexOf( "PLS-00306" ) <= 0 )
          {
            throw e;
          }

          if( ctx.isDebug() )
          {
            ctx.debug( "#### Error occurred in Signature for procedure: " + rawProc
              + ". Reloading... \n" );
          }
          // reload
          ctx.startTimer( "ReloadBindExec" );
          Procedure.reloadProcedure( ctx, rawProc );

        	if( stmt != null )
        	{
        		// Clears the earlier bindings before binding the same names and values again; a
        		// second failure propagates without any further retry.
        		stmt.clearParameters();

        		bindParameters( ctx, stmt, arrays );
        		stmt.execute();
        	}
          // On this path the recorded DB time spans the reload, the rebinding and the execution.
          ctx.getRequest().setDBTime( ctx.getElapsedTime( "ReloadBindExec" ) );
          ctx.printElapsedTime( "ReloadBindExec" );
        }
      }
    }
  }

  private static String statement( final ModApexContext ctx, final String rawProc )
  {
    // Whether any parameter names exist decides the template, and with it whether the block
    // contains placeholders at all.
    final boolean hasParameters = ctx.getParameterNames().size() > 0;
    Template template = WITHOUT_PARAMETERS;
    if( hasParameters )
    {
      template = WITH_PARAMETERS;
    }

    final String sql = template.encode( new String[] { "rawProc", rawProc } );
    return sql;
  }

  /**
   * Binds the parameter names and values as arrays to the <code>CallableStatement</code>.
   * 
   * @param ctx
   *          the <code>ModApexContext</code>
   * @param stmt
   *          the <code>CallableStatement</code> to be bound to the parameters
   * @param arrays
   *          the array binder for the statement
   * @throws SQLException
   *           if a database error occurs
   */

  private static void bindParameters( final ModApexContext ctx, final CallableStatement stmt, final JDBCArrays arrays ) throws SQLException
  {
    final ImmutableCollection<Map.Entry<String, String>> paramEntries = ctx.getParameterEntries();

    // Names and values are appended in the same loop pass, so index i of both arrays refers to the
    // same parameter; array 1 carries the names and array 2 the values.
    if( paramEntries.size() > 0 )
    {
      final List<String> names = new ArrayList<>();
      final List<String> values = new ArrayList<>();
      final LongestString ln = new LongestString();
      final LongestString lv = new LongestString();

      for( final Iterator<Map.Entry<String, String>> iterator = paramEntries.iterator(); iterator.hasNext(); )
      {
        final Map.Entry<String, String> entry = iterator.next();
        ln.string( entry.getKey() );
        lv.string( entry.getValue() );
        names.add( entry.getKey() );
        values.add( entry.getValue() );
      }

      arrays.setStringArray( 1, names );
      arrays.setStringArray( 2, values );
    }
  }

}
