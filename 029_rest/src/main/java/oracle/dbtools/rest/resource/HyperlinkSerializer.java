/*
 * Writes a set of hyperlinks and returns a serializer, which lets writes be chained.
 */
package oracle.dbtools.rest.resource;

import oracle.dbtools.common.hyperlinks.HyperlinkSet;

public interface HyperlinkSerializer {

  public HyperlinkSerializer write(HyperlinkSet hyperlinks);

}
