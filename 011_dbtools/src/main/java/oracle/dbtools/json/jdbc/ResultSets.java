package oracle.dbtools.json.jdbc;

import java.sql.Clob;
import java.sql.Date;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import javax.inject.Inject;

import oracle.dbtools.common.aliasing.AliasingGenerator;
import oracle.dbtools.common.immutables.ImmutableMap;
import oracle.dbtools.common.immutables.Immutables;
import oracle.dbtools.common.jdbc.ClobReader;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.sql.Datum;
import oracle.sql.TIMESTAMP;
import oracle.sql.TIMESTAMPLTZ;
import oracle.sql.TIMESTAMPTZ;

/**
 * Provides a facility that transforms the row within the provided
 * JDBC {@link ResultSet} into a map of column-name-column-value entries.
 * 
 * Naming of the columns is essentially similar to that of the JDBC
 * {@link ResultSet#getObject(int)} method; however, the columns that refer
 * to a date-time time moment are treated in a specific way.
 *
 */
@Provides
public class ResultSets
{
    @Inject
    ResultSets() {
    }
    
    /**
     * Extracts the map of column-name-column-value entries from
     * the provided {@link ResultSet}
     * @param rs a JDBC {@link ResultSet} (must not be {@code null})
     * @return an immutable map with columns contained in the provided
     * {@link ResultSet}
     * @throws SQLException 
     */
    Map<String, Object> columns( ResultSet rs ) throws SQLException {
        return columns( rs, Collections.emptySet() );
    }
    
    /**
     * Extracts the map of column-name-column-value entries from
     * the provided {@link ResultSet}
     * @param rs a JDBC {@link ResultSet} (must not be {@code null})
     * @param ignore names of the columns to leave out
     * @return an immutable map with columns contained in the provided
     * {@link ResultSet}
     * @throws SQLException 
     */
    Map<String, Object> columns( ResultSet rs, Set<String> ignore ) throws SQLException {
        ImmutableMap.Builder<String, Object> map = Immutables.maps().builder();
        ResultSetMetaData metadata = rs.getMetaData();
        // Column names are collected first so aliases can be generated for the full set at once,
        // keeping them distinct from one another.
        Map<String, String> columnAliasing = new HashMap<>();
        for (int column = 1; column <= metadata.getColumnCount(); column++) {
              columnAliasing.put(metadata.getColumnName(column), null);
        }
        columnAliasing = AliasingGenerator.ALIASINGGENERATOR.generateAliasings(AliasingGenerator.NAME2ALIASING, columnAliasing);
        
        // JDBC column indexes start at 1.
        for ( int column=1; column<=metadata.getColumnCount(); column++ ) {
            String name = metadata.getColumnName( column );
            // Ignored columns are matched by their original database name, not by the alias used
            // as the map key.
            if ( ! ignore.contains( name )) {
                Object value = massage( rs, column );
                map.add( AliasingGenerator.getAlias(columnAliasing,name), value );
            }
        }
        return map.build();
    }
    
    private Object massage( ResultSet rs, int column ) throws SQLException {        
        Object dbValue = rs.getObject( column );
        Object value = massage( dbValue, rs, column );
        return value;
    }
    
    private Object massage( Object value, ResultSet rs, int column ) throws SQLException {
        if ( Clob.class.isInstance( value )) {
            value = new ClobReader( (Clob) value );
        } else if ( TIMESTAMP.class.isInstance( value ) || TIMESTAMPTZ.class.isInstance( value ) || TIMESTAMPLTZ.class.isInstance( value ) || Date.class.isInstance( value )) {
            // Date-time values are re-read as java.sql.Timestamp so the JSON writer sees one type
            // for all date-time columns.
            value = rs.getTimestamp( column );
        } else if ( value instanceof Datum ) {
            Datum datum = (Datum)value;
            // Other Oracle datums become strings only when convertible; otherwise the raw datum is
            // kept and later written as null.
            if ( datum.isConvertibleTo( String.class )) {
                value = datum.stringValue();
            }
        }
        return value;
    }
}
