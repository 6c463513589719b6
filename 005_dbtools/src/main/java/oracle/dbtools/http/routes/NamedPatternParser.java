/*
 * Tokenizes route patterns whose segments are literals or named parameters introduced by a colon.
 * On each call to next it checks the previous token. At the start or after a slash it reads a
 * literal or a parameter. After a parameter that carries a modifier it accepts only end of input,
 * and otherwise it expects a slash. Commas inside a parameter make a compound parameter, and a
 * trailing ? or * sets the OPTIONAL or EAGER modifier. The only state is the pushback reader and
 * the last token, both held by ParserBase.
 */
package oracle.dbtools.http.routes;

import java.io.IOException;
import java.io.Reader;
import java.util.LinkedHashSet;
import java.util.Set;

import oracle.dbtools.common.util.Iterables;
import oracle.dbtools.common.util.StringBuilders;

class NamedPatternParser extends ParserBase {    
    NamedPatternParser (final Reader r) {
        super(r);
    }

    @Override
    protected PathToken next() {    
        final PathToken.Type previousType = previousType();
        PathToken token = null;

        try {
            if(previousType == null || PathToken.Type.SEPARATOR == previousType) {
                token = this.literalOrParameter();
            } else {
            	boolean expectEndOfString = false;
            	
            	// a parameter with a modifier must be the last segment
            	if(PathToken.Type.PARAMETER == previousType || PathToken.Type.COMPOUND_PARAMETER == previousType) {
            		// The modifier is read from the stored token because the ? or * has already
            		// been consumed by the previous call.
            		final RoutePattern.ParameterModifier previousOperator = this.previousOperator();
            		
            		if(previousOperator != null) {            			
            			expectEndOfString = true;
            		} 
            	}            	
            	
            	if(expectEndOfString) {
            		token = this.eos();
            	} else {            		
            		token = this.separator();
            	}
            }

            if(token != null) {
                this.previous(token);
            }
        } catch(final IOException e) {
            throw new RuntimeException(e);
        }

        return token;
    }

    /**
     * Name characters are limited to ASCII letters, digits, hyphen and underscore; any other
     * character, such as a dot, fails with an IllegalStateException that names it.
     */
    private void addName(final StringBuilder name, final char ch) {
        if(isLegalNameCharacter(ch)) {
            name.append(ch);
        } else {
            throw this.error("" + ch, "parameter name");
        }
    }

    private boolean isLegalNameCharacter(final char ch) {
        return ch == '-' ||
               ch == '_' || 
               ch >= 'A' && ch <= 'Z' || 
               ch >= 'a' && ch <= 'z' ||
               ch >= '0' && ch <= '9';    
    }

    /**
     * After the colon, characters build the current name until a slash, end of input, ? or *
     * closes the parameter. The slash is pushed back so separator can read it. A comma closes one
     * name and marks the token compound, so ":a,b?" gives a compound parameter with names a and b
     * and OPTIONAL, and ":id" gives a plain parameter id.
     */
    private PathToken literalOrParameter() throws IOException {
        int c = r.read();   

        if(c == -1)  {
            return null;
        }

        char ch = (char) c;

        if(':' == ch) {

            boolean finished = false;
            boolean compound = false;
            // Insertion order is kept and repeats are dropped, so ":a,b,a" gives a then b.
            Set<String> names = new LinkedHashSet<>();
            StringBuilder name = new StringBuilder();
            RoutePattern.ParameterModifier modifier = null;

            while(!finished) {
                c  = r.read();

                if(c == -1) {
                    finished = true;
                    this.pushName(names, name);
                    continue;
                }

                ch = (char) c;

                if('/' == ch) {
                    finished = true;
                    r.unread(c);
                    this.pushName(names, name);
                    continue;
                } else if('?' == ch) {
                    finished = true;
                    this.pushName(names, name);
                    modifier = RoutePattern.ParameterModifier.OPTIONAL;
                    continue;
                } else if('*' == ch) {
                    finished = true;
                    this.pushName(names, name);
                    modifier = RoutePattern.ParameterModifier.EAGER;
                    continue; 
                } else if(',' == ch) {
                    compound = true;
                    this.pushName(names, name);
                    continue;
                } else {
                    this.addName(name, ch);
                }
            }

            if(compound) {
                return PathToken.compoundParameter(names, modifier);
            } else {
                final String paramName = Iterables.first(names);

                if(paramName == null) {
                	throw new NullPointerException();
                }
                
                return PathToken.parameter(paramName, modifier);
            }
        } else {
            // Not a parameter, so the character is pushed back and the shared literal reader scans
            // the segment. That reader returns null for an empty segment, which ends tokenizing.
            r.unread(c);
            return this.literal();
        }
    }

    /**
     * Returns the last token's modifier, or null when there is no token; next uses it to require
     * that a modified parameter is last.
     */
    private RoutePattern.ParameterModifier previousOperator() {
    	final PathToken previous = super.previous();
    	return previous == null ? null : previous.modifier();
    }
    
    /**
     * Adds the current name, even an empty one, and clears the builder so the next comma-separated
     * name starts fresh.
     */
    private void pushName(final Set<String> names, final StringBuilder name) {
        names.add(name.toString());                
        StringBuilders.reset(name);
    }    
}
