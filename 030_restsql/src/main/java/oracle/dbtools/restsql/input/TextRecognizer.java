/*
 * Reads the whole request body line by line and, unless it is blank, wraps the text as the SQL of
 * a single request in a single one-process script.
 */
package oracle.dbtools.restsql.input;

import java.io.BufferedReader;
import java.io.IOException;

import oracle.dbtools.rest.script.InputRecognitionException;
import oracle.dbtools.rest.script.InputRecognizer;
import oracle.dbtools.rest.script.SQLDependencies;
import oracle.dbtools.rest.script.model.SQLProcessOne;
import oracle.dbtools.rest.script.model.SQLRequestImpl;
import oracle.dbtools.rest.script.model.Script;
import oracle.dbtools.rest.script.model.ScriptImpl;

/**
 * Reads an application/sql body: the whole text is one script, run as one request with the
 * default limit and offset.
 */
public class TextRecognizer implements InputRecognizer {

  private final BufferedReader reader;
  private final SQLDependencies sqlDeps;

  public TextRecognizer(BufferedReader reader, SQLDependencies sqlDeps) {
    this.reader = reader;
    this.sqlDeps = sqlDeps;
  }

  @Override
  public Script getScript() throws InputRecognitionException {
    final StringBuilder text = new StringBuilder();
    try {
      // readLine drops each line's terminator, so CRLF and LF both become \n and the text always
      // ends with one; "select 1 from dual" arrives as "select 1 from dual\n".
      for (String line; (line = reader.readLine()) != null;) {
        text.append(line).append('\n');
      }
    } catch (IOException e) {
      throw new InputRecognitionException("the request body cannot be read", e);
    }
    // An empty body, or one of only whitespace and newlines, is rejected before a script is built.
    if (text.toString().trim().isEmpty()) {
      throw new InputRecognitionException("no sql statement exists");
    }
    return new ScriptImpl.Builder()
        .addSQLProcess(new SQLProcessOne.Builder()
            .addSQLRequest(new SQLRequestImpl.Builder(sqlDeps, null).addSQL(text.toString()).build())
            .build())
        .build();
  }
}
