/*
 * A SQLException subclass for Oracle-style errors, whose messages read "ORA" plus the code, a
 * colon, and the text. Instances come only from the static factories, and none of them sets a SQL
 * state or a cause.
 */
package oracle.dbtools.common.jdbc.ora.emulator;

import java.sql.SQLException;
import java.text.MessageFormat;

public class OracleEmulatorException
extends SQLException {
    
    private OracleEmulatorException(final int errorCode,
            final String message,
            final Throwable cause) {
        // The code becomes the vendor error code; the SQL state is null.
        super(msg(errorCode, message), null, errorCode, cause);
    }
    
    private static String msg(final int errorCode,
            final String message) {
        // The "#" pattern prints the number without grouping, so -65011 with container PDB1 yields
        // "ORA-65011: Pluggable database PDB1 does not exist.", while 1017 yields "ORA1017: ...".
        return MessageFormat.format("ORA{0,number,#}: {1}", errorCode, message);
    }
    
    public static OracleEmulatorException containerDoesNotExist(final String containerName) {
        return new OracleEmulatorException(
               -65011,
               MessageFormat.format(
                   "Pluggable database {0} does not exist.",
                   containerName),
                   null);
    }

    public static OracleEmulatorException invalidUserEnvParameter() {
        return new OracleEmulatorException(
            2003,
            "invalid USERENV parameter",
            null);
    }
    
    public static OracleEmulatorException invalidCredentials() {
        return new OracleEmulatorException(
            1017,
            "invalid username/password; logon denied",
            null);
    }
    
    private static final long serialVersionUID = -926575465966256338L;
}
