/*
 * Lexes the SQL and records a Bind for each colon token followed directly by an identifier or
 * digits token. Binds come out in source order and duplicates are kept; every other Bind field is
 * an empty string.
 */
package oracle.dbtools.rest.metadata.catalog.swagger;

import java.util.ArrayList;
import java.util.List;

import oracle.dbtools.parser.LexerToken;
import oracle.dbtools.parser.Token;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.raptor.query.Bind;

@Provides()
public class BindExtractorImpl implements BindExtractor {

  @Override
  public List<Bind> getBinds(String sql) {
    List<Bind> binds = new ArrayList<Bind>();
    List<LexerToken> tokens = LexerToken.parse(sql);
    boolean colonDetected = false;
    for (LexerToken token : tokens) {
      if (colonDetected) {
        if (token.type == Token.IDENTIFIER || token.type == Token.DIGITS) {
          binds.add(new Bind(token.content, "", "", "", "", ""));
        }
        // Reset after every token, so only the token right after the colon is considered.
        colonDetected = false;
      } else if (":".equals(token.content)) {
        colonDetected = true;
      }
    }
    return binds;
  }

}
