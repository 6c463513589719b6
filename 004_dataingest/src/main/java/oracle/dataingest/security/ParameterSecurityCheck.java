/*
 * Validates one request parameter by its declared type, checking presence and UTF-8 byte length
 * against fixed limits, and asks DataCopyDBUtils whether a database link or source table exists.
 * The constructor fixes the value, type, empty-value policy, error-log table prefix and logger.
 * checkParameter works only on this in-memory state, while both existence checks use the
 * connection supplied through setConnection, cast to OracleConnection.
 */
package oracle.dataingest.security;

import java.nio.charset.Charset;
import java.sql.Connection;

import oracle.dataingest.databaseutil.DataCopyDBUtils;
import oracle.dataingest.metadata.model.CloudDatabaseLink;
import oracle.dataingest.model.ADPDIRunTimeException;
import oracle.dataingest.model.SourceObject;
import oracle.dbtools.plugin.api.logging.Log;
import oracle.jdbc.OracleConnection;

public class ParameterSecurityCheck {
    private String parameterValue =  "" ;
    private String parameterType =  "" ;
    private boolean emptyAllowed;
    private Connection connection;
    private SourceObject tableObj;
    private final String errorLogTablePrefix;
    private final Log ordsLogger;
    public static final String SCHEMA_TYPE = "SCHEMA";
    public static final String TABLE_TYPE = "TABLE";
    public static final String DATABASE_LINK_TYPE = "DATABASE_LINK";
    public static final String WHERE_CLAUSE_TYPE = "WHERE_CLAUSE";
    /**
     * Byte limit, measured as UTF-8, applied to untyped parameters and WHERE_CLAUSE values.
     */
    public static final int MAX_PARAMETER_LENGTH = 8192;
    /**
     * Object names are compared against this plus 2, so a 130-byte name passes and 131 bytes
     * fails.
     */
    public static final int MAX_DATABASE_OBJECT_LENGTH = 128;
  



    public ParameterSecurityCheck(String parameterValue, String parameterType, boolean emptyAllowed , String errorLogTablePrefix, final Log ordsLogger) {
        this.parameterValue = parameterValue;
        this.parameterType = parameterType;
        this.emptyAllowed = emptyAllowed;
        this.errorLogTablePrefix = errorLogTablePrefix ;
        this.ordsLogger = ordsLogger;
  
    }
    public boolean checkIfDatabaseLinkExists(String databaseLinkName) throws ADPDIRunTimeException{
        boolean ret = false ;
 		// A new helper is built on each call; if the stored connection is not an OracleConnection,
 		// the cast throws ClassCastException.
 		DataCopyDBUtils dbUtils = new DataCopyDBUtils((OracleConnection) this.connection, null,  errorLogTablePrefix, ordsLogger);
		ret = dbUtils.checkIfDatabaseLinkExists(databaseLinkName);
         return ret;
    }
    public boolean checkParameter(){
        boolean ret = true ;
        if ( null == parameterType ){
            // With no type, only the empty-value policy and the general byte limit apply.
            if ( parameterValue == null || parameterValue.length() == 0 ){
                 if ( !emptyAllowed  )
                     ret = false ;
                 else
                    ret = true;
            }else  {
                // Length is counted in bytes, not characters: 4096 two-byte characters such as "é"
                // make exactly 8192 bytes and pass, one more fails.
                if ( getStringLengthInBytes(parameterValue) > MAX_PARAMETER_LENGTH  )  {
                    ret = false ;
                }
            } 
        } else {
  
            // The null type is handled above because switching on a null String throws
            // NullPointerException.
            switch (parameterType) {
                 
                case SCHEMA_TYPE:
                case TABLE_TYPE:
                // Schema and table names reject a null or empty value even when emptyAllowed is
                // true.
                if ( parameterValue == null || parameterValue.length() == 0 ){
                    ret = false ;
                } else if ( getStringLengthInBytes(parameterValue) > ( MAX_DATABASE_OBJECT_LENGTH + 2 )  ) {
                    ret = false ;
                }
                    
                    
                    
                    break;  
                
                case DATABASE_LINK_TYPE:
                 // There is no emptiness test here, so a null or empty link name passes, since its
                 // byte length is 0.
                 if ( getStringLengthInBytes(parameterValue) > ( MAX_DATABASE_OBJECT_LENGTH + 2 ) )  {
                    ret = false ;
                 }
                    
                    break;
                    
                case WHERE_CLAUSE_TYPE:
                      // As with links, a null or empty clause passes; only the length is bounded.
                      if ( getStringLengthInBytes(parameterValue) > MAX_PARAMETER_LENGTH  ) {
                        ret = false ;
                     }
                      
                    break;   
                // Unrecognised types are not checked at all and return true.
                default:
                    break;
            }
        }
        return ret; 
    }
 
    /**
     * Method to check if source source Owner  and table  name exists in source db  
     * @throws ADPDIRunTimeException 
     */
    public boolean checkSourceOwnerAndTableNameExists( SourceObject tableObj  , CloudDatabaseLink  cloudDBLink) throws ADPDIRunTimeException {
        boolean ret = false ;
 		// Uses the overload that takes the cloud link, and checks the tableObj argument rather
 		// than the tableObj field.
 		DataCopyDBUtils dbUtils = new DataCopyDBUtils((OracleConnection) this.connection, null, cloudDBLink,  errorLogTablePrefix, ordsLogger);
		ret = dbUtils.checkIfSourceTableExists(tableObj);
         return ret;
    }
    
    /**
     * @return the connection
     */
    public Connection getConnection() {
        return connection;
    }
    /**
     * @return the parameterType
     */
    public String getParameterType() {
        return parameterType;
    }
    /**
     * @return the parameterValue
     */
    public String getParameterValue() {
        return parameterValue;
    }
     /**
     * @return the tableObj
     */
    public SourceObject getTableObj() {
        return tableObj;
    }

    /**
     * @return the emptyAllowed
     */
    public boolean isEmptyAllowed() {
        return emptyAllowed;
    }
    /**
     * @param connection the connection to set
     */
    public void setConnection(Connection connection) {
        this.connection = connection;
    }
    /**
     * @param emptyAllowed the emptyAllowed to set
     */
    public void setEmptyAllowed(boolean emptyAllowed) {
        this.emptyAllowed = emptyAllowed;
    }
    /**
     * @param parameterType the parameterType to set
     */
    public void setParameterType(String parameterType) {
        this.parameterType = parameterType;
    }
    /**
     * @param parameterValue the parameterValue to set
     */
    public void setParameterValue(String parameterValue) {
        this.parameterValue = parameterValue;
    }
    /**
     * @param tableObj the tableObj to set
     */
    public void setTableObj(SourceObject tableObj) {
        this.tableObj = tableObj;
    }


    /**
     * Returns the length of the string in bytes when encoded as UTF-8
     */
    public static int getStringLengthInBytes(String inputStr) {
        int byteLen = 0 ;
        // Returning 0 for null makes a null value count as within every length limit.
        if ( inputStr == null )
          return 0 ;
        else   {
            // UTF-8 sizes vary per character: "ab€" encodes to 1 + 1 + 3 = 5 bytes.
            Charset charset =  Charset.forName("UTF-8");
            byte[] bytes = inputStr.getBytes(charset);
            byteLen = bytes.length ;
        }
        return byteLen;
    }

    

}
