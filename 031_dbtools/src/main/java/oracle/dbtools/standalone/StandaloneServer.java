package oracle.dbtools.standalone;

import java.net.URI;
import java.util.concurrent.atomic.AtomicReference;

import oracle.dbtools.plugin.api.logging.Log;

import org.eclipse.jetty.server.Server;

/**
 * A running Standalone server
 * 
 */
public class StandaloneServer implements AutoCloseable
{
    public static enum State
    {
        JOINED, STARTED, STOPPED;
    }
    
    /**
     * Stop the Jetty server
     */
    @Override
    public void close()
    {
        // Either STARTED or JOINED moves to STOPPED exactly once, so repeated close calls stop the
        // server only the first time.
        boolean stop = state.compareAndSet(State.STARTED, State.STOPPED);
        stop = stop || state.compareAndSet(State.JOINED, State.STOPPED);
        if(stop)
        {
            try
            {
                server.stop();
            }
            catch(Exception e)
            {
                // Stop failures are logged, not thrown, so close does not propagate an exception.
                log.warning(e);
            }
        }
    }
    
    /**
     * Join the Standalone server
     */
    public StandaloneServer join() throws StandaloneException
    {
        // Only the first join from STARTED blocks until Jetty stops. Joining again, or after
        // close, returns at once.
        if(state.compareAndSet(State.STARTED, State.JOINED))
        {
            try
            {
                server.join();
            }
            catch(InterruptedException e)
            {
                // An interruption while waiting is reported as ERR_COULD_NOT_START.
                throw new StandaloneException(StandaloneMessages.ERR_COULD_NOT_START, e, e.getMessage());
            }
        }
        return this;
    }
    
    /**
     * Get the server state
     * 
     * @return the server {@link State}
     */
    public State state()
    {
        return state.get();
    }
    
    /**
     * Get the embedded Jetty server base {@link URI}
     * 
     * @return the base URI for the embedded server
     */
    public URI base()
    {
        return base;
    }
    
    /**
     * Constructs a new server with its {@link Log} and base {@link URI}
     * 
     * @param log
     *            the application {@link Log}
     * @param base
     *            the base for server
     */
    StandaloneServer(final Log log, final URI base, final Server server)
    {
        this.log = log;
        this.base = base;
        this.server = server;
        // The Jetty server passed in is treated as already started.
        this.state = new AtomicReference<>(State.STARTED);
    }
    
    /**
     * Get a {@link StandaloneConfiguration.Builder} instance
     * 
     * @return {@link StandaloneConfiguration.Builder}.
     * @see StandaloneConfiguration.Builder
     */
    public static StandaloneConfiguration.Builder newServer()
    {
        return StandaloneConfiguration.builder();
    }
    
    private final Server server;
    private final URI base;
    private final Log log;
    private final AtomicReference<State> state;
}
