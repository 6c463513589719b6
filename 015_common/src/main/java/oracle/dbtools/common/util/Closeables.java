package oracle.dbtools.common.util;

import java.io.Closeable;
import java.io.FilterInputStream;
import java.io.FilterReader;
import java.io.Flushable;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLXML;
import java.sql.Statement;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.zip.ZipFile;

import oracle.dbtools.common.CommonMessages;
import oracle.dbtools.common.TranslatableMessage;
import oracle.dbtools.common.UnrecoverableException;
import oracle.dbtools.common.ucp.Connections;
import oracle.jdbc.OracleBfile;
import oracle.ucp.jdbc.LabelableConnection;

@SuppressWarnings( { "rawtypes" })
public abstract class Closeables
{
	/**
	 * <p>
	 * If an instance of <code>Closer</code> successfully closes an instance of their <code>type</code>, it must return true.
	 */
	public interface Closer
	{
		/**
		 * @param c
		 *            the closeable instance
		 * @return true if this handler successfully closed <code>instance</code>.
		 */
		public boolean close(Object c) throws IOException;
	}

	public static abstract class BaseCloser<T> implements Closer
	{
		private final Class<T> type;

		protected BaseCloser(Class<T> expectedType)
		{
			type = expectedType;
		}

		@SuppressWarnings( "unchecked")
		@Override
		public boolean close(Object instance) throws IOException
		{
			// Returns false for null or instances of another type so Closeables.close moves on to
			// the next closer.
			if (instance != null && canClose(instance))
			{
				closeType(type.cast(instance));
				return true;
			}
			return false;
		}

		@Override
		public String toString()
		{
			return "BaseCloser [type=" + type + "]";
		}

		protected boolean canClose(Object instance)
		{
			return type.isAssignableFrom(instance.getClass());
		}

		protected abstract void closeType(T instance) throws IOException;
	}

	public static class AlsoClose extends FilterInputStream
	{
		private final Object[] dependents;

		protected AlsoClose(InputStream in, Object... dependents)
		{
			super(in);
			this.dependents = dependents;
		}

		/**
		 * Closes the wrapped stream and then the dependents.
		 */
		@Override
		public void close() throws IOException
		{
			try
			{
				super.close();
			}
			finally
			{
				Closeables.close(dependents);
			}
		}

	}

	public static class AlsoCloseReader extends FilterReader
	{
		private final Object[] dependents;

		protected AlsoCloseReader(Reader in, Object... dependents)
		{
			super(in);
			this.dependents = dependents;
		}

		/**
		 * Closes the wrapped reader and then the dependents.
		 */
		@Override
		public void close()
		{
			Closeables.close(in);
			Closeables.close(dependents);
		}

	}

	// Lets a caller pass a shared stream, such as a standard stream, to code that closes what it
	// is given.
	private static final class IgnoreCloseStream extends FilterInputStream
	{
		private IgnoreCloseStream(InputStream in)
		{
			super(in);
		}

		@Override
		public void close() throws IOException
		{
			// ignore the close method
		}

		@Override
		public String toString()
		{
			return in.toString();
		}
	}

	private static abstract class SQLCloser<T> extends BaseCloser<T>
	{
		protected SQLCloser(Class<T> expectedType)
		{
			super(expectedType);
		}

		protected abstract void closeSQLType(T closeable) throws SQLException;

		/**
		 * Every SQL failure, and any other Throwable, is logged at finest level and swallowed, so
		 * the closer still reports success.
		 */
		@Override
		protected final void closeType(T closeable) throws IOException
		{
			try
			{
				closeSQLType(closeable);
			}
			catch (Throwable e)
			{
				// ignore exceptions here
				LOG.finest(e);
			}
		}

		protected final static Log LOG = Log.get(SQLCloser.class);
	}

	private static final class EmptyCollectionCloser implements Closer
	{
		@Override
		public boolean close(Object instance) throws IOException
		{
			// Identity checks only: the shared immutable empty collections count as closed without
			// any action.
			return instance == java.util.Collections.EMPTY_LIST || instance == java.util.Collections.EMPTY_SET || instance == java.util.Collections.EMPTY_MAP;
		}
	}

	private static final class CollectionIteratorCloser extends BaseCloser<Iterator>
	{
		private CollectionIteratorCloser()
		{
			super(Iterator.class);
		}

		@Override
		protected boolean canClose(Object instance)
		{
			boolean isIterator = super.canClose(instance);
			// Only iterators from java.util classes are treated as closed; they hold no resources,
			// so there is nothing to do.
			return isIterator && instance.getClass().getName().startsWith("java.util.");
		}

		@Override
		protected void closeType(Iterator instance) throws IOException
		{
			// nothing
		}
	}

	private static final class ZipCloser extends BaseCloser<ZipFile>
	{
		private ZipCloser(Class<ZipFile> expectedType)
		{
			super(expectedType);
		}

		@Override
		protected void closeType(ZipFile closeable) throws IOException
		{
			closeable.close();
		}
	}

	private static final Closer BFILES = new SQLCloser<OracleBfile>(OracleBfile.class) {
		@Override
		protected void closeSQLType(OracleBfile closeable) throws SQLException
		{
			// Only an open BFILE is closed.
			if (closeable.isOpen())
				closeable.close();
		}
	};

	private static final Closer COLLECTIONS_ITERATOR = new CollectionIteratorCloser();

	private static final Closer CONNECTIONS = new SQLCloser<Connection>(Connection.class) {
		@Override
		protected void closeSQLType(Connection instance) throws SQLException
		{
			Connections.getInstance().close(instance);

		}
	};

	private static final Closer EMPTY_COLLECTIONS = new EmptyCollectionCloser();

	private static boolean FAIL_ON_NOT_CLOSED = false;

	private static final Closer JDBC_BLOBS = new SQLCloser<Blob>(Blob.class) {
		@Override
		protected void closeSQLType(Blob closeable) throws SQLException
		{
			closeable.free();
		}
	};

	private static final Closer JDBC_CLOBS = new SQLCloser<Clob>(Clob.class) {
		@Override
		protected void closeSQLType(Clob closeable) throws SQLException
		{
			closeable.free();
		}
	};

	private static final Closer RESULTSETS = new SQLCloser<ResultSet>(ResultSet.class) {
		@Override
		protected void closeSQLType(ResultSet closeable) throws SQLException
		{
			closeable.close();
		}
	};

	private static final Closer SQLXMLS = new SQLCloser<SQLXML>(SQLXML.class) {
		@Override
		protected void closeSQLType(SQLXML closeable) throws SQLException
		{
			closeable.free();
		}
	};

	private static final Closer STATEMENTS = new SQLCloser<Statement>(Statement.class) {
		@Override
		protected void closeSQLType(Statement closeable) throws SQLException
		{
			closeable.close();
		}
	};

	private static final Closer ZIP_FILE = new ZipCloser(ZipFile.class);

	// make sure resultsets get closed before statements who owns them, statements before connections that owns everyones...
	private static final Set<Closer> THE_CLOSERS = new LinkedHashSet<Closer>(java.util.Arrays.asList(RESULTSETS, STATEMENTS, CONNECTIONS, JDBC_BLOBS, JDBC_CLOBS, BFILES, SQLXMLS,
			COLLECTIONS_ITERATOR, EMPTY_COLLECTIONS, ZIP_FILE));

	/**
	 * Closes streams, lobs, connections, resultsets, etc. Instances implementing <code>Closeable</code> are closed directly; others are tried against the known closers and finally
	 * <code>AutoCloseable</code>. <code>Flushable</code> instances are flushed first.
	 * 
	 * @param closeables
	 *            the instances to close, may be <code>null</code>
	 */
	public static void close(Object... closeables)
	{
		if (closeables != null)
			for (Object closeable : closeables)
				close(closeable);
	}

	// Never throws on a failed close unless FAIL_ON_NOT_CLOSED is set; that flag is false here and
	// is never changed in this class.
	public static <T> void close(T closeable)
	{
		if (closeable != null)
		{
			boolean closed = false;
			// Flushable instances are flushed first so buffered output is written before the
			// close.
			flush(closeable);
			// Closeable instances bypass the closers; anything else tries each closer in order and
			// falls back to AutoCloseable.
			if (!(closeable instanceof Closeable))
			{
				for (Closer closer : THE_CLOSERS)
				{
					try
					{
						closed = closer.close(closeable);
						// The first closer that reports success ends the search.
						if (closed)
							break;
					}
					catch (IOException ignore)
					{
						// try the next closer
					}
				}
				// The AutoCloseable fallback does not mark the instance closed, so a
				// FAIL_ON_NOT_CLOSED check would still fail for it.
				if (!closed && closeable instanceof AutoCloseable)
				{
					try
					{
						((AutoCloseable) closeable).close();
					}
					catch (Exception e)
					{
						// stifled :(
					}
				}
			}
			else
			{
				try
				{
					((Closeable) closeable).close();
					closed = true;
				}
				catch (Exception ignore)
				{
					// if we couldn't close it, we're not going to rethrow it
				}
			}
			if (!closed && FAIL_ON_NOT_CLOSED)
				throw UnrecoverableException.unrecoverable(new TranslatableMessage(CommonMessages.class, "Closeables.0", "Don't know how to close instances of type: ", //$NON-NLS-1$ //$NON-NLS-2$
						closeable.getClass().getName()));
		}
	}

	/**
	 * Wraps the input stream with another object that ignores the close.
	 * 
	 * @param doNotClose
	 * @return a stream calling the {@link InputStream#close()} has no effect
	 */
	public static InputStream ignoreClose(InputStream doNotClose)
	{
		return new IgnoreCloseStream(doNotClose);
	}

	static void resetPDBConnection(Connection target)
	{
		if (target instanceof LabelableConnection)
		{
		}
	}

	private static <T> void flush(T closeable)
	{
		if (closeable instanceof Flushable)
			try
			{
				((Flushable) closeable).flush();
			}
			catch (IOException ignore)
			{
				// just stifle...
			}
	}

	/**
	 * Returns <code>input</code> but wraps it so that that {@link InputStream#close()} also closes the <code>dependents</code>.
	 * 
	 * @param input
	 *            the primary stream
	 * @param dependents
	 *            the secondary streams to also close
	 * @return a wrapped stream that will make sure the <code>dependents</code> are closed
	 */
	public static InputStream alsoClose(InputStream input, Object... dependents)
	{
		return new AlsoClose(input, dependents);
	}

	/**
	 * Returns <code>input</code> but wraps it so that that {@link Reader#close()} also closes the <code>dependents</code>.
	 * 
	 * @param input
	 *            the primary reader
	 * @param dependents
	 *            the secondary streams to also close
	 * @return a wrapped reader that will make sure the <code>dependents</code> are closed
	 */
	public static Reader alsoClose(Reader input, Object... dependents)
	{
		return new AlsoCloseReader(input, dependents);
	}
}
