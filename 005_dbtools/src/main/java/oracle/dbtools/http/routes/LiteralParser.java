/*
 * Tokenizes a pattern made only of literal segments. At the start or after a slash it reads a
 * literal, and otherwise it expects a slash. A null token means input has ended, and read failures
 * are rethrown unchecked.
 */
package oracle.dbtools.http.routes;

import java.io.IOException;
import java.io.Reader;

class LiteralParser extends ParserBase {    
    LiteralParser(final Reader r) {
        super(r);
    }

    @Override
    protected PathToken next() {
        PathToken token = null;
        PathToken.Type previousType = previousType();

        try {
            if(previousType == null || PathToken.Type.SEPARATOR == previousType) {
                token = this.literal();                                
            } else {
                token = this.separator();
            }

            if(token != null) {
                this.previous(token);
            }

            return token;
        } catch(final IOException e) {
            throw new RuntimeException(e);
        }
    }
}
