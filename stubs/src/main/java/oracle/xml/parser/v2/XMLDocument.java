/* Stand-in for the maker's XML parser DOM document class: the JDK's DOM documents are used instead, so this type only names it. */
package oracle.xml.parser.v2;

import org.w3c.dom.Document;

public interface XMLDocument extends Document {
}
