/*
 * Wraps two dbms_av_designer PL/SQL procedures, called on the caller's connection: one flags a
 * model's generation as done, and one stores a model's JSON text.
 */
package oracle.avdesigner;

import java.sql.CallableStatement;
import java.sql.Clob;
import java.sql.Connection;

import oracle.sql.CLOB;

public class UpdateAVModel {
    
    public static void markComplete(Connection conn, String owner, String avname) throws Exception {

        // The owner and model name, or a progress key, go in as the two procedure arguments in
        // that order.
        CallableStatement stmt = conn.prepareCall("{call dbms_av_designer.mark_model_generate_done(?,?)}");
        stmt.setString(1, owner);
        stmt.setString(2, avname);
        stmt.execute();
        stmt.close();
    }
    
    public static void updateModelJSON( Connection conn, String owner, String name,String modeljson) throws Exception {
           
           CallableStatement stmt = conn.prepareCall("{call dbms_av_designer.update_model(?,?)}");
           stmt.setString(1, name);
           // The JSON is passed as a temporary CLOB that lasts for the session, filled from
           // position 1, rather than bound as a plain string.
           Clob clob = CLOB.createTemporary( conn , false , CLOB.DURATION_SESSION );
           clob.setString( 1 , modeljson );
           stmt.setClob( 2 , clob );
           stmt.execute();
           stmt.close();
        }
}
