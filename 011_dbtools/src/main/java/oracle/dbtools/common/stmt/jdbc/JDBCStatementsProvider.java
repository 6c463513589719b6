/*
 * Turns Statement objects into JDBC prepared statements and wraps them as bindable calls, bindable
 * queries or plain query adapters, and hands batch text to a builder. Both call and query encode
 * the statement to SQL and copy its generated column names into an array. They then prepare it
 * through prepareCall, which applies the timeout fixed at construction.
 */
package oracle.dbtools.common.stmt.jdbc;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.concurrent.TimeUnit;

import javax.inject.Inject;
import javax.inject.Named;

import oracle.dbtools.common.immutables.Immutables;
import oracle.dbtools.common.immutables.Maps;
import oracle.dbtools.common.stmt.Statement;
import oracle.dbtools.common.util.Iterables;
import oracle.dbtools.common.util.NullOrEmpty;
import oracle.dbtools.plugin.api.conf.TimeDuration;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.logging.Log;

@Provides
public class JDBCStatementsProvider implements JDBCStatements
{
    private final transient Log log;
    private final Maps maps;
    private final int statementTimeout;

    @Inject
    public JDBCStatementsProvider( Log log, @Named("jdbc.statementTimeout") TimeDuration statementTimeout ) {
        this.log = log;
        // The duration is converted once to seconds and narrowed to int, because setQueryTimeout
        // takes whole seconds as an int.
        this.statementTimeout = (int)statementTimeout.convertTo( TimeUnit.SECONDS );
        maps = Immutables.maps();
    }
    
    /* (non-Javadoc)
     * @see oracle.dbtools.common.stmt.jdbc.JDBCStatements#batchStatements(java.lang.CharSequence)
     */
    @Override
    public JDBCBatchStatements batchStatements( CharSequence text ) {
        return new JDBCBatchStatementsImpl.Builder()
            .append( text )
            .build();
    }
    
    /* (non-Javadoc)
     * @see oracle.dbtools.common.stmt.jdbc.JDBCStatements#call(java.sql.Connection, oracle.dbtools.common.stmt.Statement)
     */
    @Override
    public BindableCall call( Connection conn, Statement stmt ) throws SQLException {
        PreparedStatement cStmt = prepareStatement( conn, stmt );
        // Unlike the query wrapper, the call wrapper also receives the logger and the shared map
        // factory.
        return new BindableCallImpl( log, cStmt, stmt, maps );
    }
    
    /* (non-Javadoc)
     * @see oracle.dbtools.common.stmt.jdbc.JDBCStatements#query(java.sql.Connection, oracle.dbtools.common.stmt.Statement)
     */
    @Override
    public BindableQuery query( Connection conn, Statement stmt ) throws SQLException {
        PreparedStatement pStmt = prepareStatement( conn, stmt );
        return new BindableQueryImpl( pStmt, stmt );
    }
    
    /* (non-Javadoc)
     * @see oracle.dbtools.common.stmt.jdbc.JDBCStatements#query(java.sql.PreparedStatement)
     */
    @Override
    public QueryStatement query( PreparedStatement stmt ) {
        return new QueryStatementAdapter( stmt );
    }
    
    private PreparedStatement prepareCall( Connection conn, String sql, String... generatedColumns ) throws SQLException {
        PreparedStatement stmt = null;
        
        // With no generated columns the statement is prepared as a callable statement. Otherwise
        // prepareStatement with the column names asks the driver to return those columns'
        // generated values.
        if ( NullOrEmpty.nullOrEmpty( generatedColumns )) {
            stmt = conn.prepareCall( sql );
        } else {
            stmt = conn.prepareStatement( sql, generatedColumns );
        }
        // A timeout of zero is passed on, which JDBC treats as no limit. A negative one skips the
        // call and leaves the driver default.
        if ( statementTimeout >= 0 ) {
            stmt.setQueryTimeout( statementTimeout );
        }
        return stmt;
    }
    
    private PreparedStatement prepareStatement( Connection conn, Statement stmt ) throws SQLException {
        String sql = Statement.encode( stmt );

        // The iterable is walked twice, once to size the array and once to fill it, so it must
        // yield the same names both times. For example, ID and CREATED give a two-element array,
        // which selects the prepareStatement branch.
        int size = Iterables.size( stmt.generatedColumns() );
        String[] generatedColumns = new String[size];
        int i = 0;
        for ( String generatedColumn : stmt.generatedColumns() ) {
            generatedColumns[i] = generatedColumn;
            i++;
        }
        PreparedStatement cStmt = prepareCall( conn, sql, generatedColumns );
        return cStmt;
    }
}
