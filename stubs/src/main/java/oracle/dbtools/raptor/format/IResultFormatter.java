/* Stand-in for the maker's SQL tools result formatting (a formatter of query rows): a small working replacement. */
package oracle.dbtools.raptor.format;

import java.io.IOException;

import oracle.dbtools.raptor.newscriptrunner.ScriptRunnerContext;

/**
 * Prints the rows it is given in its format.
 */
public interface IResultFormatter {

    void setDataProvider(ResultSetFormatterWrapper rows);

    void setScriptContext(ScriptRunnerContext context);

    /**
     * Prints the rows; the number printed.
     */
    int print() throws IOException;
}
