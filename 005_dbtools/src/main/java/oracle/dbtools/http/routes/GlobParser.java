/*
 * Tokenizes a glob route pattern from a reader, one token for each call to next, and decides what
 * may come next from the type of the token returned before it. At the start or after a separator
 * it reads either a lone asterisk glob or a literal segment. After a glob only end of input is
 * accepted, so a glob can only be the final segment. Otherwise it expects a slash.
 */
package oracle.dbtools.http.routes;

import java.io.IOException;
import java.io.Reader;

class GlobParser extends ParserBase {
    public GlobParser(final Reader r) {
        super(r);
    }

    @Override
    protected PathToken next() {
        final PathToken.Type previousType = previousType();
        PathToken token = null;

        try {
            if(previousType == null || PathToken.Type.SEPARATOR == previousType) {
                token = this.literalOrGlob();
            } else if(PathToken.Type.GLOB == previousType) {
                // Anything after the glob makes eos throw, which keeps the glob last.
                token = this.eos();                                
            } else {
                token = this.separator();
            }

            if(token != null) {
                this.previous(token);
            }
        } catch (final IOException e) {
            throw new RuntimeException(e);
        }

        return token;
    }

    /**
     * An asterisk as the first character is returned at once as the glob. Any other character is
     * pushed back and the segment is read up to the next slash, which is unread for separator to
     * take. Unlike ParserBase.literal, a slash straight after a separator yields an empty literal
     * here rather than null.
     */
    private PathToken literalOrGlob() throws IOException {
        int c = r.read();   

        if(c == -1)  {
            return null;
        }

        char ch = (char) c;

        if('*' == ch) {
            return PathToken.glob();
        } else {
            r.unread(c);

            boolean finished = false;
            StringBuilder literal = new StringBuilder();

            while(!finished) {
                c = r.read();

                if(c == -1) {                    
                    finished = true;
                    continue;
                }

                ch = (char) c;

                if('/' == ch) {
                    finished = true;
                    r.unread(c);
                    continue;
                } else {
                    this.addLiteral(literal, ch);
                }
            }

            return PathToken.literal(literal.toString());
        }
    }

}
