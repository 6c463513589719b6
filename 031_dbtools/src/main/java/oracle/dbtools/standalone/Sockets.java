/*
 * Probes local TCP ports by trying to open a ServerSocket: a successful bind means free, and any
 * IOException counts as in use. Each socket is closed before returning, so a result holds only at
 * the moment of the check.
 */
package oracle.dbtools.standalone;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;

public class Sockets {

    @Deprecated
    public static int findFreePort() {
        // Port 0 lets the operating system pick an unused port, which is then read back.
        try ( ServerSocket socket = new ServerSocket( 0 ) ) {
            return socket.getLocalPort();
        } catch ( IOException e ) {
            throw new IllegalStateException( e );
        }
    }

    @Deprecated
    public static boolean isPortInUse( int port ) {
        try ( ServerSocket socket = new ServerSocket( port ) ) {
            // port is free
            return false;
        } catch ( IOException e ) {
            return true;
        }
    }

    public static boolean isPortInUse( int port, InetAddress inetAddress ) {
        try ( ServerSocket socket = new ServerSocket( port, 50, inetAddress ) ) {
            // success => port is free
            return false;
        } catch ( IOException e ) {
            // fail => someone has the port
            return true;
        }
    }

    public static int findFreePort( InetAddress inetAddress ) {
        try ( ServerSocket socket = new ServerSocket( 0, 50, inetAddress ) ) {
            return socket.getLocalPort();
        } catch ( IOException e ) {
            throw new IllegalStateException( e );
        }
    }
}
