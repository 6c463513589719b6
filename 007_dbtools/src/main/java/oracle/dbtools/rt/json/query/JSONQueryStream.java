/*
 * Converts a result row, which may hold nested rows, row iterators and object arrays, into JSON
 * text that is delivered as a series of byte chunks through ChunkedInputStream. A plain iterator
 * of rows is first wrapped in a one-column root row named "items". JSONChunker keeps a stack of
 * cursors. Each advance call writes from the top cursor until that cursor closes or reaches a
 * nested container; the container is pushed and is continued on a later call. After each step the
 * text buffered in the one shared renderer becomes the chunk, and the renderer is reset.
 */
package oracle.dbtools.rt.json.query;

import java.io.IOException;
import java.io.Reader;
import java.sql.Timestamp;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Deque;
import java.util.Iterator;

import javax.xml.namespace.QName;

import oracle.dbtools.common.query.ColumnIterator;
import oracle.dbtools.common.query.ResultRow;
import oracle.dbtools.common.query.ResultRowIterator;
import oracle.dbtools.common.query.ResultRows;
import oracle.dbtools.common.util.AbstractIterator;
import oracle.dbtools.common.util.ChunkedInputStream;
import oracle.dbtools.common.util.Closeables;
import oracle.dbtools.common.util.IteratorState;
import oracle.dbtools.common.util.Text;
import oracle.dbtools.common.util.Timestamps;
import oracle.dbtools.json.JSONBuilder;
import oracle.dbtools.json.JSONOptions;
import oracle.dbtools.json.JSONRenderer;
import oracle.dbtools.rt.json.JSONStringRenderer;

/**
 * Streams an iterator of {@link ResultRow}s in JSON form.
 * <p>
 * If an iterator of rows is provided, the final returned document will have the following form:
 <pre>{ "items" : [ { ... }, { ... } ] }</pre>
 * <p>
 * If a single result row is provided, the final returned document will simply be the object.
 * <p>
 * The order of the properties within the object are rendered in the order in which they appear
 * within the row.
 *
 */
public class JSONQueryStream extends ChunkedInputStream
{
	/**
	 * Constructs a new {@link JSONQueryStream} initialized with the supplied
	 * 
	 * @param rows The underlying data 
	 * @param options The JSON rendering options
	 */
	public JSONQueryStream( Iterator<ResultRow> rows, JSONOptions options )
	{
		// Wrapping the rows as the single column of a root row makes the output {"items":[...]}
		// instead of a bare array.
		this( root( rows ), options );
	}


	/**
	 * Constructs a new {@link JSONQueryStream} initialized with the supplied
	 * @param row The underlying data
	 */
	public JSONQueryStream( ResultRow row )
	{
		this( row, JSONOptions.DEFAULT_JSON_OPTIONS );
	}


	/**
	 * Constructs a new {@link JSONQueryStream} initialized with the supplied
	 * @param row The underlying data
	 * @param options The JSON rendering options
	 */
	public JSONQueryStream( ResultRow row, JSONOptions options )
	{
		// Each stream gets its own renderer; the chunker keeps it for the stream's whole life and
		// closes it in close().
		super( new JSONChunker( options, row, renderer() ) );
	}


	static ResultRow root( Iterator<ResultRow> rows )
	{
		ResultRows.RowBuilder b = new ResultRows.RowBuilder();
		b.add( ANTI_HIJACKING , rows );
		return b.build();
	}


	/**
	 * Builds the whole object at once: nested ResultRow values are converted recursively and
	 * Timestamps become text. Every other value, including iterators and arrays, is passed to p
	 * unchanged.
	 */
	static JSONBuilder toJson( JSONOptions options, ResultRow result )
	{
		JSONBuilder b = JSONBuilder.o( options );
		b.options( options );
		for( int i = 1; i <= result.size(); i++ )
		{
			String n = result.name( i );
			Object v = result.get( i );
			if( v instanceof Timestamp ) v = Timestamps.toString( ( (Timestamp) v ).getTime() );
			else if( v instanceof ResultRow ) v = toJson( options, (ResultRow) v );
			b.p( n, v );
		}
		return b;
	}


	private static boolean isArray( Object o )
	{
		// Only arrays of reference types count, so an int[] matches no branch of dataType and
		// makes it throw IllegalStateException.
		boolean isArray = ( o != null )
			&& o.getClass().isArray() && !o.getClass().getComponentType().isPrimitive();
		return isArray;
	}


	private static ScalarIterator iterator( Object [] v )
	{
		return new ScalarArray( v );
	}


	/**
	 * Data types understood by {@link JSONQueryStream.JSONChunker}.
	 *
	 */
	private enum DataType
	{
		/**
		 * The entries marked false are containers; renderValue pushes a cursor for them instead of
		 * writing a value.
		 */
		ARRAY_OF_OBJECT( false ),
		ARRAY_OF_SCALAR( false ),
		BOOLEAN,
		NULL,
		NUMBER,
		OBJECT( false ),
		READER,
		TEXT,
		TIMESTAMP,
		UNKNOWN,
		;


		private DataType()
		{
			this( true );
		}


		private DataType( boolean scalar )
		{
			this.scalar = scalar;
		}


		boolean scalar()
		{
			return scalar;
		}


		/**
		 * ResultRow is tested before the Iterator checks, and both iterator kinds map to
		 * ARRAY_OF_OBJECT. Any other type, such as a Map, throws IllegalStateException, and
		 * UNKNOWN is never returned.
		 */
		public static DataType dataType( Object value )
		{
			if( value == null ) return NULL;
			if( value instanceof CharSequence ) return TEXT;
			if( value instanceof Number ) return NUMBER;
			if( value instanceof Reader ) return READER;
			if( value instanceof Boolean ) return BOOLEAN;
			if( value instanceof Timestamp ) return TIMESTAMP;
			if( value instanceof ResultRow ) return OBJECT;
			if( JSONQueryStream.isArray( value ) ) return ARRAY_OF_SCALAR;
			if( value instanceof ResultRowIterator ) return ARRAY_OF_OBJECT;
			if( value instanceof Iterator ) return ARRAY_OF_OBJECT;
			throw new IllegalStateException();
		}


		private boolean scalar;

	}


	/**
	 * Iterator state.
	 *
	 */
	private static class CursorState
	{
		public CursorState( ScalarIterator array )
		{
			this( DataType.ARRAY_OF_SCALAR, array );
		}


		CursorState( ColumnIterator row )
		{
			this( DataType.OBJECT, row );
		}


		CursorState( ResultRowIterator rows )
		{
			this( DataType.ARRAY_OF_OBJECT, rows );
		}


		/**
		 * dataType decides which render overload advance casts iter to.
		 */
		private CursorState( DataType dataType,
			Iterator<?> iter )
		{
			this.dataType = dataType;
			this.iter = iter;
		}


		/*
		 * (non-Javadoc)
		 * 
		 * @see java.lang.Object#toString()
		 */
		@Override
		public String toString()
		{
			return "CursorState [dataType=" + dataType + ", iter=" + iter + "]";
		}


		final DataType dataType;

		final Iterator<?> iter;
	}


	/**
	 * JSON-based query {@link JSONChunker}.
	 *
	 */
	private static class JSONChunker extends AbstractIterator<byte[]> implements Chunker
	{

		JSONChunker( JSONOptions options, ResultRow root,
			JSONStringRenderer writer )
		{
			this.options = options;
			// The root row's cursor is the bottom of the stack, so the stack is empty only after
			// the outermost closing brace has been written.
			state.push( new CursorState( root.columns() ) );
			this.writer = writer;
		}


		public void close() throws IOException
		{
			Closeables.close( writer );
		}


		/*
		 * (non-Javadoc)
		 * 
		 * @see java.lang.Object#toString()
		 */
		@Override
		public String toString()
		{
			return "JSONChunker [w=" + writer + ", state=" + state + "]";
		}


		/**
		 * Returns null once the stack is empty. For example, with root {items:[r1]}: call 1 writes
		 * {"items": and pushes the array cursor; call 2 writes [ and pushes r1; call 3 writes r1
		 * and pops it; call 4 writes ] and pops; call 5 writes } and pops the root, then flushes.
		 */
		@Override
		protected byte [] advance()
		{
			byte [] chunk = null;
			if( !finished() )
			{
				boolean yield = false;
				CursorState state = this.state.peek();
				switch( state.dataType )
				{
					case OBJECT:
						yield = render( (ColumnIterator)state.iter, writer );
						break;
					case ARRAY_OF_OBJECT:
						yield = render( (ResultRowIterator)state.iter, writer );
						break;
					case ARRAY_OF_SCALAR:
						yield = render( (ScalarIterator)state.iter, writer );
						break;
					default:
						throw new IllegalArgumentException();
				}
				// false means the top cursor has written its closing bracket; true means a child
				// was pushed above it, so the parent must stay.
				if( !yield ) this.state.pop();
				if( finished() ) writer.flush( true );
				// The chunk holds only the text written since the previous reset.
				chunk = Text.getBytes( writer.toString() );
				writer.reset();
			}
			return chunk;
		}


		private boolean finished()
		{
			return state.isEmpty();
		}


		/**
		 * ARRAY_OF_OBJECT accepts either a ResultRowIterator or a plain Iterator, which
		 * ResultRows.adapt wraps; ARRAY_OF_SCALAR expects an Object[].
		 */
		private void push( DataType dataType, Object v )
		{
			CursorState state;
			switch( dataType )
			{
				case OBJECT:
					state = new CursorState( ( (ResultRow)v ).columns() );
					this.state.push( state );
					break;

				case ARRAY_OF_OBJECT:
					ResultRowIterator objects = null;
					if( v instanceof ResultRowIterator ) objects = (ResultRowIterator)v;
					else objects = ResultRows.adapt( v );
					state = new CursorState( objects );
					this.state.push( state );
					break;

				case ARRAY_OF_SCALAR:
					ScalarIterator array = JSONQueryStream.iterator( (Object [])(Object [])v );
					state = new CursorState( array );
					this.state.push( state );
					break;

				default:
					throw new IllegalArgumentException();
			}
		}


		private boolean render( ColumnIterator row, JSONRenderer writer )
		{
			// The beforeNext guard keeps the opening brace from being written again when this
			// method is re-entered after a nested value closes.
			if( row.beforeNext() ) writer.start();
			while( row.hasNext() )
			{
				Object v = row.next();
				String n = row.columnName();
				// A null column is skipped entirely, name included, unless includeNulls is set.
				boolean emit = null != v || options.includeNulls();
				if( emit )
				{
					writer.name( new QName( n ) );
					boolean more = renderValue( v, writer );
					// The iterator stays positioned after this column, so once the pushed child
					// pops, the loop continues with the next column.
					if( more ) return true;
				}
			}
			writer.end();
			return false;
		}


		/**
		 * Handles at most one row per call: the row is pushed as its own cursor, so each row is
		 * rendered in a separate step.
		 */
		private boolean render( ResultRowIterator rows, JSONRenderer writer )
		{
			if( rows.beforeNext() ) writer.startArray();
			if( rows.hasNext() )
			{
				ResultRow row = rows.next();
				push( DataType.OBJECT, row );
				return true;
			}
			writer.endArray();
			return false;
		}


		private boolean render( ScalarIterator rows, JSONRenderer writer )
		{
			if( rows.beforeNext() ) writer.startArray();
			while( rows.hasNext() )
			{
				Object v = rows.next();
				// An element that is itself a row, iterator or array pushes a child cursor, and
				// the array resumes after it.
				boolean more = renderValue( v, writer );
				if( more ) return true;
				yieldForChunk();
			}
			writer.endArray();
			return false;
		}


		private void renderScalar( Object v, DataType dataType, JSONRenderer writer )
		{
			switch( dataType )
			{
				case NULL:
					// The cast selects the Reader overload for a null value.
					writer.value( (Reader)null );
					break;
				case TEXT:
					writer.value( (CharSequence)v );
					break;
				case NUMBER:
					writer.value( (Number)v );
					break;
				case BOOLEAN:
					writer.value( (Boolean)v );
					break;
				case READER:
					writer.value( (Reader)v );
					break;
				case TIMESTAMP:
					// Formatted from epoch milliseconds, the same way toJson formats timestamps.
					String text = Timestamps.toString( ( (Timestamp)v ).getTime() );
					writer.value( text );
					break;

				default:
					throw new IllegalArgumentException();
			}
		}


		private boolean renderValue( Object v, JSONRenderer writer )
		{
			// Unsupported types throw IllegalStateException here, before anything is written for
			// the value.
			DataType dataType = DataType.dataType( v );
			if( dataType.scalar() )
			{
				renderScalar( v, dataType, writer );
				return false;
			}
			else
			{
				push( dataType, v );
				return true;
			}
		}


		private boolean yieldForChunk()
		{
			// True once the buffered text is longer than the chunk size that ChunkedInputStream
			// reports.
			if( writer.size() > chunkSizeChars() ) return true;
			return false;
		}


		/**
		 * Stack of open containers; the top entry is the one being written.
		 */
		private final Deque<CursorState> state = new ArrayDeque<CursorState>();

		private final JSONStringRenderer writer;

		private final JSONOptions options;

	}


	/**
	 * Iterator over scalar values.
	 *
	 */
	private static interface ScalarIterator
		extends Iterator<Object>, IteratorState
	{
	}


	/**
	 * {@link ScalarIterator} implementation that iterates over an array.
	 *
	 */
	private static class ScalarArray extends AbstractIterator<Object>
		implements ScalarIterator
	{

		public ScalarArray( Object [] array )
		{
			super( false, true );
			this.array = array;
		}


		/*
		 * (non-Javadoc)
		 * 
		 * @see java.lang.Object#toString()
		 */
		@Override
		public String toString()
		{
			return "ScalarArray [pos=" + pos + ", array=" + Arrays.toString( array ) + "]";
		}


		@Override
		protected Object advance()
		{
			// pos counts the elements already returned; a two-element array yields [0] and [1],
			// and then eos() ends the iteration.
			if( pos < array.length )
			{
				Object value = array[pos];
				pos++;
				return value;
			}
			return eos();
		}


		private final Object [] array;

		private int pos = 0;
	}


	private static JSONStringRenderer renderer()
	{
		JSONStringRenderer writer = new JSONStringRenderer( 2 * 1024 );
		return writer;
	}


	/**
	 * Property name that wraps row collections, also used by JSONRepresentation when it builds its
	 * root row.
	 */
	public static final String ANTI_HIJACKING = "items";
}
