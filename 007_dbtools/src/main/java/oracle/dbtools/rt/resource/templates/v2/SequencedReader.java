/*
 * Reads a series of X3P readers one after another as if they were one reader. When the current
 * reader runs out, next closes it and moves to the next non-null reader from the iterator, passing
 * along the handler already set. next returns false only when no reader remains.
 */
package oracle.dbtools.rt.resource.templates.v2;

import java.io.IOException;
import java.util.Iterator;

import oracle.dbtools.common.util.Closeables;
import oracle.dbtools.common.x3p.X3PHandler;
import oracle.dbtools.common.x3p.X3PReader;

class SequencedReader
    implements X3PReader
{
    private X3PReader current;
    private final Iterator<X3PReader>
        readers;

    SequencedReader( final Iterator<X3PReader> readers )
    {
        super();
        this.readers = readers;
        advance();
    }

    public void close()
        throws IOException
    {
        Closeables.close( this.current );
        Closeables.close( this.readers );
    }

    public X3PHandler getHandler()
    {
        return this.current.getHandler();
    }

    public boolean next()
        throws IOException
    {
        if ( this.current == null )
        {
            return false;
        }
        boolean hasNext = this.current.next();
        if ( ! hasNext )
        {
            // The exhausted reader is closed only after advance has copied its handler to the next
            // reader.
            X3PReader exhausted = this.current;
            advance();
            Closeables.close( exhausted );
        }
        // Returns true as soon as a following reader exists, before that reader's own next has
        // been called.
        return this.current != null;
    }

    public void setHandler( final X3PHandler handler )
    {
        if ( this.current != null )
        {
            this.current.setHandler( handler );
        }
    }

    /**
     * Skips null entries. The loop stops at the first non-null reader, or when the iterator ends,
     * which leaves current null.
     */
    private void advance()
    {
        X3PReader r = null;
        for ( ; this.readers.hasNext() && r == null; r = this.readers.next() )
        {

        }
        if ( r != null && this.current != null )
        {
            r.setHandler( this.current.getHandler() );
        }
        this.current = r;
    }
}
