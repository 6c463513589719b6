/*
 * Gives the program one shared front end over the local DataTypeFactory, which resolves data
 * types, type metadata, bind contexts and parameters for a connection. Most methods hand their
 * arguments straight to that factory. The statement-based getBindContext first asks the statement
 * for its connection, falls back to null if that fails, and then attaches the statement to the
 * context it gets back. applyColumnDataType turns catalog column attributes into either a plain
 * Java class or a DataType and stores one of them on a DataIdentifier builder, preferring the
 * DataType whenever one resolves.
 */
package oracle.dbtools.common.jdbc;

import java.io.InputStream;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import oracle.dbtools.common.stmt.DataIdentifier;
import oracle.dbtools.common.stmt.jdbc.BindableBase;
import oracle.dbtools.raptor.datatypes.BindContext;
import oracle.dbtools.raptor.datatypes.BindingMode;
import oracle.dbtools.raptor.datatypes.DataParameter;
import oracle.dbtools.raptor.datatypes.DataType;
import oracle.dbtools.raptor.datatypes.DataTypeConnectionProvider;
import oracle.dbtools.raptor.datatypes.DataTypeFactory;
import oracle.dbtools.raptor.datatypes.NamedValue;
import oracle.dbtools.raptor.datatypes.TypeMetadata;
import oracle.dbtools.raptor.datatypes.metadata.ArgMetadata;
import oracle.dbtools.raptor.utils.DataTypesUtil;

public class JDBCDataTypeFactory {

     /**
      * Obtained once in the private constructor; every public method goes through this single
      * instance.
      */
     private final DataTypeFactory datatypeFactory;
     
     /*
      * Lazy initialization holder.
      */
     private static class JDBCDataTypeFactoryInit {
         /**
          * The holder class is loaded only on first access to this field, so the factory is built
          * on the first getInstance call, and class initialization guarantees one instance across
          * threads.
          */
         public final static JDBCDataTypeFactory instance = new JDBCDataTypeFactory();
     }
     
     /*
      * Prevent deserialization from creating new instance.
      */
     private JDBCDataTypeFactory readResolve() {
         return JDBCDataTypeFactoryInit.instance;
     }
     
     /*
      * No public access instance constructor.
      */
     private JDBCDataTypeFactory() {
         datatypeFactory = DataTypeFactory.getLocalInstance();
     }     
     
    /*
     * Get the JDBCDataTypeFactory singleton.
     */
     public static JDBCDataTypeFactory getInstance() {
         return JDBCDataTypeFactoryInit.instance;
     }

    /*
     * Release all resources associated with connection.
     */
     public void release(Connection conn) {
          datatypeFactory.release(conn);
     }

     public DataType getDataType(Connection connection, TypeMetadata typeMetaData) {
         return datatypeFactory.getDataType(connection, typeMetaData);
     }

     public DataType getDataType(Connection connection, ResultSetMetaData metadata, int column) {
         // Works in two steps: it derives TypeMetadata from the result set column, then resolves
         // that metadata against the connection.
         return datatypeFactory.getDataType(connection, datatypeFactory.getTypeMetadata(metadata, column));
     }

     public DataType getDataType(Connection connection, String dataType) {
         // Same two steps as above, but the metadata comes from a type name instead of a result
         // set column.
         return datatypeFactory.getDataType(connection, datatypeFactory.getTypeMetadata(connection, dataType));
     }

     public TypeMetadata getTypeMetadata(Map<TypeMetadata.Attribute, Object> attributeMap) {
         return datatypeFactory.getTypeMetadata(attributeMap);
     }

     public TypeMetadata getTypeMetadata(Connection connection, String typeName) {
         return datatypeFactory.getTypeMetadata(connection, typeName);
     }

    /*
    * Get a BindContext from connection provider.
    */
     public <S extends Statement> BindContext<S> getBindContext(Class<? extends S> stmtclass, DataTypeConnectionProvider connectionProvider) {
         return datatypeFactory.getBindContext(stmtclass, connectionProvider);
     }

     /*
      *  Convenience method. Get a BindContext from statement. 
      */
     public <S extends Statement> BindContext<S> getBindContext(Class<? extends S> stmtclass, S statement) {
         Connection connection;
         try {
             // A failure to read the connection is not fatal; a null connection is passed to
             // getDataTypeConnectionProvider instead.
             connection = statement.getConnection();
         } catch (SQLException e) {
             connection = null;
         }
         BindContext<S> bindContext = getBindContext(stmtclass, datatypeFactory.getDataTypeConnectionProvider(connection));
         // The statement is attached only after the context exists, so callers receive a context
         // already tied to it.
         bindContext.setStatement(statement);
         return bindContext;
     }

     public DataParameter getDataParameter(String name, DataType dataType, BindingMode mode) {
         return datatypeFactory.getDataParameter(name, dataType, mode);
     }
     

     /**
      * Update target identifier's data type with the given 
      * information. 
      */
     public void applyColumnDataType(Connection conn, DataIdentifier.Builder identifierBuilder,
             String datatype,
             String dataTypeOwner, String dataTypeCode,
             Integer dataPrecision, Integer dataScale,
             Integer dataCharLength, String dataCharUsed) {
         Class<?> type = null;
         DataType dt = null;

         // Types with an owner start as String and always take the metadata path below; names
         // without an owner are mapped by JDBCType.javaType, and a null result also sends them
         // down the metadata path.
         if (dataTypeOwner == null) {
             type = JDBCType.javaType(datatype);
         } else {
             type = String.class;
         }

         // Unowned types whose Java class BindableBase accepts skip the metadata path, and only
         // InputStream among them gets a DataType.
         if (dataTypeOwner == null && type != null && isBindableType(type)) {
             // streams are bound through a data type
             if (type == InputStream.class) {
                 dt = getDataType(conn, datatype);
             }
         } else {
             // could be scalar or composite.
             try {
                 String _data_type;
                 // Collection and object codes are rewritten to the generic VARRAY and STRUCT base
                 // types; for example, datatype ADDR_T with code OBJECT yields BASE_TYPE from
                 // STRUCT and TYPE_NAME ADDR_T.
                 if ("COLLECTION".equals(dataTypeCode)) {
                     _data_type = "VARRAY";
                 } else if ("OBJECT".equals(dataTypeCode)) {
                     _data_type = "STRUCT";
                 } else {
                     _data_type = datatype;
                 }

                 HashMap<TypeMetadata.Attribute, Object> attributes = new HashMap<>();
                 addAttribute(attributes, TypeMetadata.Attribute.BASE_TYPE, DataTypesUtil.reformatDataTypeString(_data_type));
                 addAttribute(attributes, TypeMetadata.Attribute.DATA_PRECISION, dataPrecision);
                 addAttribute(attributes, TypeMetadata.Attribute.DATA_SCALE, dataScale);
                 // This is a reference comparison; it is true only when one of the literals above
                 // replaced datatype, so owner and type name are recorded only for collections and
                 // objects.
                 if (_data_type != datatype) {
                     addAttribute(attributes, TypeMetadata.Attribute.TYPE_OWNER, dataTypeOwner);
                     addAttribute(attributes, TypeMetadata.Attribute.TYPE_NAME, datatype);
                 }if (dataCharLength != null && dataCharLength != 0) {
                     addAttribute(attributes, TypeMetadata.Attribute.CHAR_LENGTH, dataCharLength);
                     addAttribute(attributes, TypeMetadata.Attribute.CHAR_USED, dataCharUsed);
                 }
                 final TypeMetadata typeMetadata = getTypeMetadata(attributes);
                 if (typeMetadata != null) {
                     dt = getDataType(conn, typeMetadata);
                 }
             } catch (Exception ex) {

             }
         }
         // A resolved DataType always takes precedence over the plain Java class.
         if (dt != null) {
             type = null;
         }

         if (null == type && dt == null) {
             // Reached when neither a class nor a DataType was found; the column's type name
             // becomes the exception message.
             throw new IllegalArgumentException(datatype);
         } else {
              if (dt != null) {
                  identifierBuilder.type(dt);
              } else {
                  identifierBuilder.type(type);
              }
         }
     }

    /*
     * Extract the type metadata of an argument.
     */
     public NamedValue<TypeMetadata> extractTypeMetadata(ArgMetadata argMetadata) {
         return argMetadata.extractTypeMetadata(datatypeFactory);
     }

     public Set<String> getSupportedTypes(Class<? extends Connection> connectionClass) {
           return datatypeFactory.getSupportedTypes(connectionClass);
     }
     
     /*
      * Helpers.
      */
     private static void addAttribute(HashMap<TypeMetadata.Attribute, Object> attributes, TypeMetadata.Attribute attribute, Object value) {
         // Null inputs are left out, so the map holds only attributes that were actually supplied.
         if (value != null) {
             attributes.put(attribute, value);
         }
     }

     private boolean isBindableType(Class<?> type) {
         try {
             // sqlType signals an unsupported class by throwing IllegalArgumentException; its
             // return value is not needed.
             BindableBase.sqlType(type);
             return true;
         } catch (IllegalArgumentException ex) {
             return false;
         }
     }
     
     private static Integer getIntegerResult(ResultSet rset, String name) throws SQLException {
         // getObject is checked first so that SQL NULL gives null rather than the 0 that getInt
         // would return.
         return rset.getObject(name) != null ? rset.getInt(name) : null;
     }
     
}
