/* Stand-in for the maker's connection pool data source implementation: a small working pool over java.sql.DriverManager. */
package oracle.ucp.jdbc;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Properties;
import java.util.concurrent.TimeUnit;

import oracle.jdbc.OracleConnection;
import oracle.jdbc.pool.OracleDataSource;
import oracle.ucp.ConnectionLabelingCallback;
import oracle.ucp.UniversalConnectionPool;
import oracle.ucp.UniversalConnectionPoolException;
import oracle.ucp.UniversalConnectionPoolLifeCycleState;
import oracle.ucp.UniversalConnectionPoolStatistics;
import oracle.ucp.admin.UniversalConnectionPoolManagerImpl;

/**
 * Keeps up to the maximum pool size of physical connections, opened through
 * {@link DriverManager}; closing a borrowed connection rolls back uncommitted work and returns it
 * to the pool.
 */
class PoolDataSourceImpl extends OracleDataSource implements PoolDataSource {

    @Override
    public Connection getConnection() throws SQLException {
        // The pool waits for a free connection for the login timeout, but never less than 30
        // seconds, unlike the real pool, which waits for its own connection wait timeout.
        final long deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(Math.max(getLoginTimeout(), 30));
        synchronized (this) {
            if (stopped) {
                throw new SQLException("The connection pool " + name + " is stopped");
            }
            while (true) {
                while (!idle.isEmpty()) {
                    final Pooled pooled = idle.pop();
                    if (!validate || pooled.physical.isValid(5)) {
                        return pooled.borrow();
                    }
                    discard(pooled);
                }
                if (open < maxPoolSize) {
                    if (!started) {
                        start();
                    }
                    final Pooled pooled = new Pooled(open(user, password));
                    ++open;
                    return pooled.borrow();
                }
                final long wait = deadline - System.nanoTime();
                if (wait <= 0) {
                    throw new SQLException("No connection available in pool " + name + " within the timeout");
                }
                try {
                    TimeUnit.NANOSECONDS.timedWait(this, wait);
                } catch (final InterruptedException e) {
                    Thread.currentThread().interrupt();
                    throw new SQLException(e);
                }
            }
        }
    }

    /**
     * A connection for another user is not pooled.
     */
    @Override
    public Connection getConnection(final String user, final String password) throws SQLException {
        return open(user, password);
    }

    @Override
    public void setConnectionPoolName(final String name) {
        this.name = name;
    }

    @Override
    public String getConnectionPoolName() {
        return name;
    }

    @Override
    public void setInitialPoolSize(final int size) {
        // connections are opened when first borrowed
    }

    @Override
    public void setMinPoolSize(final int size) {
        // idle connections are kept until the pool is discarded
    }

    @Override
    public void setMaxPoolSize(final int size) {
        this.maxPoolSize = Math.max(1, size);
    }

    @Override
    public void setInactiveConnectionTimeout(final int seconds) {
        // idle connections are kept until the pool is discarded
    }

    @Override
    public void setMaxConnectionReuseCount(final int count) {
        this.maxReuse = count;
    }

    @Override
    public void setMaxStatements(final int count) {
        // statements are not cached
    }

    @Override
    public void setValidateConnectionOnBorrow(final boolean validate) {
        this.validate = validate;
    }

    @Override
    public void setFastConnectionFailoverEnabled(final boolean enabled) {
        // there are no cluster events to follow
    }

    @Override
    public void setONSConfiguration(final String configuration) {
        // there are no cluster events to follow
    }

    @Override
    public void registerConnectionLabelingCallback(final ConnectionLabelingCallback callback) {
        // The callback is kept but never called. Borrowing here ignores labels, and the
        // connections handed out implement neither LabelableConnection nor label matching. The
        // real pool, by contrast, uses the callback's cost and configure methods to pick and set
        // up labeled connections.
        this.callback = callback;
    }

    @Override
    public void setConnectionProperty(final String name, final String value) {
        properties.setProperty(name, value);
    }

    @Override
    public synchronized int getAvailableConnectionsCount() {
        return idle.size();
    }

    @Override
    public synchronized int getBorrowedConnectionsCount() {
        return open - idle.size();
    }

    @Override
    public synchronized JDBCConnectionPoolStatistics getStatistics() {
        final int available = idle.size();
        final int total = open;
        return new JDBCConnectionPoolStatistics() {
            @Override
            public int getAvailableConnectionsCount() {
                return available;
            }

            @Override
            public int getBorrowedConnectionsCount() {
                return total - available;
            }

            @Override
            public int getTotalConnectionsCount() {
                return total;
            }
        };
    }

    @Override
    public String toString() {
        return "PoolDataSource [name=" + name + ", url=" + url + ", user=" + user + "]";
    }

    /**
     * The pool starts with its first connection, and is then known to the pool manager by name.
     */
    private void start() {
        started = true;
        stopped = false;
        if (name != null) {
            try {
                UniversalConnectionPoolManagerImpl.getUniversalConnectionPoolManager().setConnectionPool(new Pool());
            } catch (final UniversalConnectionPoolException e) {
                // a pool of that name is known already
            }
        }
    }

    /**
     * Close the idle connections.
     */
    private synchronized void purge() {
        while (!idle.isEmpty()) {
            discard(idle.pop());
        }
    }

    /**
     * The pool as the pool manager sees it.
     */
    private final class Pool implements UniversalConnectionPool {

        @Override
        public String getName() {
            return name;
        }

        @Override
        public UniversalConnectionPoolLifeCycleState getLifeCycleState() {
            return stopped ? UniversalConnectionPoolLifeCycleState.LIFE_CYCLE_STOPPED
                    : UniversalConnectionPoolLifeCycleState.LIFE_CYCLE_RUNNING;
        }

        @Override
        public UniversalConnectionPoolStatistics getStatistics() {
            return PoolDataSourceImpl.this.getStatistics();
        }

        @Override
        public void start() {
            stopped = false;
        }

        @Override
        public void stop() {
            stopped = true;
            purge();
        }

        @Override
        public void purge() {
            PoolDataSourceImpl.this.purge();
        }
    }

    private Connection open(final String user, final String password) throws SQLException {
        final Properties info = new Properties();
        info.putAll(properties);
        if (user != null) {
            info.setProperty("user", user);
        }
        if (password != null) {
            info.setProperty("password", password);
        }
        return DriverManager.getConnection(url, info);
    }

    private void discard(final Pooled pooled) {
        --open;
        try {
            pooled.physical.close();
        } catch (final SQLException e) {
            // a broken connection is dropped
        }
        notifyAll();
    }

    private synchronized void giveBack(final Pooled pooled) {
        try {
            if (!pooled.physical.isClosed() && !pooled.physical.getAutoCommit()) {
                pooled.physical.rollback();
                pooled.physical.setAutoCommit(true);
            }
            if (stopped || pooled.physical.isClosed() || maxReuse > 0 && pooled.uses >= maxReuse) {
                discard(pooled);
            } else {
                idle.push(pooled);
                notifyAll();
            }
        } catch (final SQLException e) {
            discard(pooled);
        }
    }

    /**
     * A physical connection; each borrowing hands out a proxy that gives it back when closed.
     */
    private final class Pooled {

        Pooled(final Connection physical) {
            this.physical = physical;
        }

        Connection borrow() {
            ++uses;
            final Borrowed handler = new Borrowed(this);
            return (Connection) Proxy.newProxyInstance(PoolDataSourceImpl.class.getClassLoader(),
                    new Class<?>[] { physical instanceof OracleConnection ? OracleConnection.class : Connection.class },
                    handler);
        }

        final Connection physical;
        int uses;
    }

    private final class Borrowed implements InvocationHandler {

        Borrowed(final Pooled pooled) {
            this.pooled = pooled;
        }

        @Override
        public Object invoke(final Object proxy, final Method method, final Object[] args) throws Throwable {
            switch (method.getName()) {
            case "close":
                if (args != null) {
                    break;
                }
                if (!closed) {
                    closed = true;
                    giveBack(pooled);
                }
                return null;
            case "isClosed":
                return closed || pooled.physical.isClosed();
            case "equals":
                return proxy == args[0];
            case "hashCode":
                return System.identityHashCode(proxy);
            case "toString":
                return "Pooled " + pooled.physical;
            default:
            }
            if (closed) {
                throw new SQLException("Connection is closed");
            }
            try {
                return method.invoke(pooled.physical, args);
            } catch (final InvocationTargetException e) {
                throw e.getCause();
            }
        }

        private boolean closed;
        private final Pooled pooled;
    }

    private final Deque<Pooled> idle = new ArrayDeque<>();
    private final Properties properties = new Properties();
    private ConnectionLabelingCallback callback;
    /**
     * The maximum pool size defaults to 10 in this stub, whereas the real pool's default maximum
     * size is Integer.MAX_VALUE.
     */
    private int maxPoolSize = 10;
    private int maxReuse;
    private String name;
    private int open;
    private boolean started;
    private volatile boolean stopped;
    private boolean validate;
}
