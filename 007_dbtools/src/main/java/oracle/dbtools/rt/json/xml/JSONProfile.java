package oracle.dbtools.rt.json.xml;

import oracle.dbtools.common.x3p.X3PElement;
import oracle.dbtools.common.x3p.X3PPath;

/**
 * Configuration profile for X3P to JSON transformations. {@link XMLToJSON} provides the
 * implementation.
 */
interface JSONProfile {

    /**
     * Determines whether the specified X3P path refers to a set of elements that should be
     * represented as an array in the resulting JSON object graph.
     * 
     * @param path the path to an element name
     */
    boolean hasMultipleElements(X3PPath path);

    /**
     * Determines if the href attribute of the specified element should be re-written.
     * 
     * @param path the element containing the href attribute.
     */
    boolean rewriteHref(X3PElement path);

}
