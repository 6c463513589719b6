/* Stand-in for the maker's SQL tools result formatting (what every formatter shares): a small working replacement. */
package oracle.dbtools.raptor.format;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.Charset;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Date;

import oracle.dbtools.raptor.newscriptrunner.ScriptRunnerContext;
import oracle.dbtools.raptor.nls.FormatType;
import oracle.dbtools.raptor.nls.NLSProvider;

/**
 * Walks the rows, writing each through {@link #row}; dates and timestamps in the connection's
 * preferred formats.
 */
abstract class ResultFormatterBase implements IResultFormatter {

    private final Writer out;

    private ResultSetFormatterWrapper rows;

    ResultFormatterBase(OutputStream out, Charset encoding) {
        this.out = new OutputStreamWriter(out, encoding);
    }

    @Override
    public void setDataProvider(ResultSetFormatterWrapper rows) {
        this.rows = rows;
    }

    /** The stand-in's formatters take their settings when made, not from the script context. */
    @Override
    public void setScriptContext(ScriptRunnerContext context) {
    }

    @Override
    public int print() throws IOException {
        try {
            ResultSetMetaData meta = rows.getResultSet().getMetaData();
            String[] names = new String[meta.getColumnCount()];
            for (int i = 0; i < names.length; i++) {
                names[i] = meta.getColumnLabel(i + 1);
            }
            start(out, names);
            int count = 0;
            while (rows.next()) {
                Object[] values = new Object[names.length];
                for (int i = 0; i < names.length; i++) {
                    values[i] = text(rows.getResultSet().getObject(i + 1));
                }
                row(out, names, values);
                count++;
            }
            end(out);
            out.flush();
            return count;
        } catch (SQLException e) {
            throw new IOException(e);
        }
    }

    /** Before the first row: the header, if any. */
    abstract void start(Writer out, String[] names) throws IOException;

    /** One row; a value is a Number, Boolean, String or null. */
    abstract void row(Writer out, String[] names, Object[] values) throws IOException;

    /** After the last row. */
    abstract void end(Writer out) throws IOException;

    private Object text(Object value) throws SQLException, IOException {
        if (value instanceof Timestamp) {
            return format(NLSProvider.getProvider(rows.getResultSet().getStatement().getConnection())
                    .getTimeStampFormat(FormatType.PREFERRED), (Date) value);
        } else if (value instanceof Date) {
            return format(NLSProvider.getProvider(rows.getResultSet().getStatement().getConnection())
                    .getDateFormat(FormatType.PREFERRED), (Date) value);
        } else if (value instanceof java.sql.Clob) {
            java.sql.Clob clob = (java.sql.Clob) value;
            return clob.getSubString(1, (int) clob.length());
        } else if (value instanceof Number || value instanceof Boolean || value == null) {
            return value;
        }
        return value.toString();
    }

    private static String format(String pattern, Date value) {
        return new SimpleDateFormat(pattern).format(value);
    }
}
