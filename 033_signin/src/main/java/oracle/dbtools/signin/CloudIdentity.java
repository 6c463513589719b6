/*
 * Reads the cloud_identity column from v$pdbs over the injected connection and parses that JSON
 * text into a database name, region, tenant, database and compartment identifiers, and a list of
 * outbound IP addresses. The injected constructor runs the query first and hands the text to the
 * string constructor, which does all the parsing. SQL errors and JSON parse errors are logged and
 * leave null strings and an empty address array.
 */
package oracle.dbtools.signin;

import java.io.StringReader;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import javax.inject.Inject;
import javax.inject.Named;
import javax.json.JsonArray;
import javax.json.JsonObject;
import javax.json.JsonReader;
import javax.json.spi.JsonProvider;
import javax.json.stream.JsonParsingException;

import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.logging.Log;

@Provides
public class CloudIdentity {
    @Inject
    CloudIdentity(@Named("ords") Connection conn, Log log) {
        this(cloudIdentity(conn, log),log);
	}
    
    /**
     * Returns "{}" when the query fails, returns no row or the column is NULL, which the parser
     * then turns into all-null fields; only the first row is read.
     */
    private static String cloudIdentity(Connection conn, Log log) {
        String cloudIdentityData="{}";
        try (Statement stmt = conn.createStatement()) {
            try (ResultSet results = stmt.executeQuery(CLOUD_IDENTITY_STMT)) {
                if(results.next()) {
                    String value = results.getString("cloud_identity");
                    // a NULL column keeps the empty identity
                    if (value != null) {
                        cloudIdentityData = value;
                    }
                }
            }
        } catch (SQLException e) {
            // Logged at info with the full exception at fine, and construction continues with the
            // empty identity instead of failing.
            log.info("Unable to obtain Cloud Identity for an ORDS Enabled connection - SQLException: " + e.getMessage());
            log.fine(e);
        }
        
        return cloudIdentityData;
    }
    
    CloudIdentity(String cloudIdentity, Log log) {
        String databaseName = null;
        String region = null;
        String tenantOCID = null;
        String databaseOCID = null;
        String compartmentOCID = null;
        String[] outboundIPAddress = new String[] {};
        
        try(JsonReader cloudIdentityReader = JsonProvider.provider().createReader(new StringReader(cloudIdentity))){
            JsonObject cloudIdentityNode = cloudIdentityReader.readObject();

            // Each key is copied only when it is present and not JSON null, so a missing key
            // leaves its field null.
            if (cloudIdentityNode.containsKey(DATABASE_NAME) && !cloudIdentityNode.isNull(DATABASE_NAME)) {
                databaseName = cloudIdentityNode.getString(DATABASE_NAME);
            }

            if (cloudIdentityNode.containsKey(REGION) && !cloudIdentityNode.isNull(REGION)) {
                region = cloudIdentityNode.getString(REGION);
            }

            if (cloudIdentityNode.containsKey(TENANT_OCID) && !cloudIdentityNode.isNull(TENANT_OCID)) {
                tenantOCID = cloudIdentityNode.getString(TENANT_OCID);
            }

            if (cloudIdentityNode.containsKey(DATABASE_OCID) && !cloudIdentityNode.isNull(DATABASE_OCID)) {
                databaseOCID = cloudIdentityNode.getString(DATABASE_OCID);
            }

            if (cloudIdentityNode.containsKey(COMPARTMENT_OCID) && !cloudIdentityNode.isNull(COMPARTMENT_OCID)) {
                compartmentOCID = cloudIdentityNode.getString(COMPARTMENT_OCID);
            }

            if (cloudIdentityNode.containsKey(OUTBOUND_IP_ADDRESS) && !cloudIdentityNode.isNull(OUTBOUND_IP_ADDRESS)) {
                JsonArray addressArray = cloudIdentityNode.getJsonArray(OUTBOUND_IP_ADDRESS);
                // The array size sets the result length and each element is read as a JSON string,
                // so ["a","b"] gives a two-element array.
                outboundIPAddress = new String[addressArray.size()];

                for (int i = 0; i < addressArray.size(); i++) {
                    outboundIPAddress[i] = addressArray.getString(i);
                }
            }
        } catch (JsonParsingException parsingException) {
	      	log.info("CloudIdentity JSON can not be parsed. Is it a valid JSON structure?");
            log.info(parsingException);
            databaseName = null;
            region = null;
            tenantOCID = null;
            databaseOCID = null;
            compartmentOCID = null;
            outboundIPAddress = new String[] {};
        }
        
        
        this.databaseName = databaseName;
        this.region = region;
        this.tenantOCID = tenantOCID;
        this.databaseOCID = databaseOCID;
        this.compartmentOCID = compartmentOCID;
        this.outboundIPAddress = outboundIPAddress;
    }
    
    public String compartmentOCID() {
        return this.compartmentOCID;
    }
    
    public String databaseName() {
        return this.databaseName;
    }
    
    public String databaseOCID() {
        return this.databaseOCID;
    }
    
    /**
     * Returns the internal array itself, so callers can change its elements.
     */
    public String[] outboundIPAddress() {
        return this.outboundIPAddress;
    }
    
    public String region() {
        return this.region;
    }
    
    public String tenantOCID() {
        return this.tenantOCID;
    }
    
    private final String databaseName;
    private final String region;
    private final String tenantOCID;
    private final String databaseOCID;
    private final String compartmentOCID;
    private final String[] outboundIPAddress;
    
    private static final String CLOUD_IDENTITY_STMT = "SELECT cloud_identity FROM v$pdbs";
    private static final String DATABASE_NAME = "DATABASE_NAME";
    private static final String REGION = "REGION";
    private static final String OUTBOUND_IP_ADDRESS = "OUTBOUND_IP_ADDRESS";
    private static final String TENANT_OCID = "TENANT_OCID";
    private static final String DATABASE_OCID = "DATABASE_OCID";
    private static final String COMPARTMENT_OCID = "COMPARTMENT_OCID";
}
