/*
 * Turns an iterator of result rows into a byte stream of CSV text, one line per row. CSVChunker
 * produces the chunks. advance takes the next row, copies its columns into an array and formats
 * them with CommaSeparatedValues.string. It returns null once the rows run out. close passes the
 * row iterator to Closeables.
 */
package oracle.dbtools.rt.csv.query;

import java.io.IOException;
import java.util.Iterator;

import oracle.dbtools.common.query.ResultRow;
import oracle.dbtools.common.util.AbstractIterator;
import oracle.dbtools.common.util.ChunkedInputStream;
import oracle.dbtools.common.util.Closeables;
import oracle.dbtools.common.util.Text;
import oracle.dbtools.rt.csv.CommaSeparatedValues;

/**
 * <p>
 * Presents a stream of {@link ResultRow} values as CSV text.
 * </p>
 */
public class CSVQueryStream extends ChunkedInputStream {
  
  public CSVQueryStream(final Iterator<ResultRow> results) {
    super(new CSVChunker(results));
  }

  private static class CSVChunker extends AbstractIterator<byte[]> implements ChunkedInputStream.Chunker {
    
    private final Iterator<ResultRow> results;
    
    CSVChunker(final Iterator<ResultRow> results) {
      this.results = results;
    }
    
    @Override
    protected byte[] advance() {
      byte[] chunk = null;
      if (results.hasNext()) {
        final ResultRow result = results.next();
        final Object[] values = new Object[result.size()];
        for (int i = 0; i < values.length; i++) {
          // ResultRow.get is 1-based, so slot i takes column i+1. For example, a 3-column row
          // fills values[0..2] from columns 1..3.
          final Object value = result.get(i + 1);
          values[i] = value;
        }
        final String text = CommaSeparatedValues.string(values);
        // Each row is encoded on its own with Text.defaultCharset, so every chunk holds exactly
        // one CSV line.
        chunk = text.getBytes(Text.defaultCharset());
      }
      return chunk;
    }
    
    @Override
    public void close() throws IOException {
      Closeables.close(results);
    }
  }
}
