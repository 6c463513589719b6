package oracle.dbtools.json.jdbc;

import java.io.IOException;
import java.io.Reader;
import java.io.StringWriter;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Map;

import oracle.dbtools.common.util.Timestamps;
import oracle.dbtools.json.JSONStreamsProvider;
import oracle.dbtools.plugin.api.json.JSONStreams;
import oracle.dbtools.plugin.api.json.JSONWriter;

/**
 * Provides a facility to represent a {@link ResultSet} as a {@link JSONWriter JSON} document.
 * 
 * The JSON representation constructs general JSON, with the following representation
 * of the data types:
 * <ul>
 * 	<li>JDBC {@link ResultSet} -> JSON array
 * 	<li>Row element of the {@link ResultSet} -> JSON object with the row's column names as members (fields).
 * 	<li>Column values within objects -> JSON scalar element
 * 	<li>{@link Reader} value -> JSON string 
 * </ul>
 *
 */
public class JSONResultSet
{
    private static final JSONStreams JSON = new JSONStreamsProvider();
    private static final ResultSets RESULT_SETS = new ResultSets();
    
    private final JSONWriter json;

    private JSONResultSet( JSONWriter json ) {
        this.json = json;
    }
    
    /**
     * Emits one JSON array per result set and consumes it by advancing the cursor to its end.
     */
    private void write( ResultSet rs ) throws SQLException {
        json.startArray();
        while ( rs.next() ) {
            writeRow( rs );
        }
        json.endArray();
    }
    
    private void writeRow( ResultSet rs ) throws SQLException {
        json.startObject();
        // Column values are read through ResultSets, so Oracle timestamp and date values arrive
        // already as Timestamp and CLOBs as readers.
        Map<String, Object> columns = RESULT_SETS.columns( rs );
        for ( Map.Entry<String, Object> column : columns.entrySet() ) {
            writeValue( column.getKey(), column.getValue() );
        }
        json.endObject();
    }
    
    private void writeValue( String name, Object value ) throws SQLException {
        DataType type = DataType.datatype( value );
        // The name is written before the value for every type, so unsupported and null values
        // still appear as JSON null members.
        json.propertyName( name );
        switch ( type ) {
        case BOOLEAN:
            json.value((Boolean)value);
            break;
        case NUMBER:
            json.value((Number)value);
            break;
        case TIMESTAMP:
            // The cast relies on ResultSets having converted Oracle timestamp and date values to
            // Timestamp; other producers of those types would fail here.
            json.value( Timestamps.toString( (Timestamp)value ));
            break;
        case TEXT:
            json.value((CharSequence)value);
            break;
         case READER:
            // The reader is closed after streaming; a read failure is raised as a SQLException.
            try ( Reader r = (Reader)value ) {
                json.value( r );
            } catch ( IOException e ) {
                throw new SQLException( e );
            }
            break;
        case RESULT_SET:
            // Nested result sets become nested arrays and are closed once written.
            try ( ResultSet nested = (ResultSet)value ) {
                write( nested );
            }
            break;
        default:
            json.nullValue();
            break;
        }
    }
    
    /**
     * Writes the whole remaining result set as a JSON array string; the caller still owns and
     * closes rs.
     */
    public static String dump( ResultSet rs ) throws SQLException, IOException {
        StringWriter w = new StringWriter();
        JSONWriter json = JSON.jsonWriter( w );
        JSONResultSet impl = new JSONResultSet( json );
        impl.write( rs );
        return w.toString();
    }
}
