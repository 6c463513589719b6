/*
 * Registers Atom element paths with the XML-to-JSON converter when this service starts. The paths
 * cover author, category, contributor and link under entry, entry/source, feed, feed/entry and
 * feed/entry/source, plus feed/entry itself. On activation, the whole set is handed to the
 * injected XMLToJSON through multipleElements, so the static paths must already exist before
 * activate runs.
 */
package oracle.dbtools.rt.json.xml.atom;

import javax.xml.namespace.QName;

import oracle.dbtools.common.service.ServiceProperties;
import oracle.dbtools.common.service.model.Reference;
import oracle.dbtools.common.service.model.Service;
import oracle.dbtools.common.x3p.X3PPath;
import oracle.dbtools.rt.json.xml.XMLToJSON;

@Service(immediate = true) 
public class AtomProfile 
{
  @Reference private XMLToJSON xmlToJson;
  
  /**
   * Atom namespace URI; it is only applied to the two root segments, entry and feed, while every
   * child path gets a bare local name through child(String).
   */
  private static final String _NS = "http://www.w3.org/2005/Atom";
  
  /**
   * Depends on xmlToJson having been set before this runs; if it is null, the call throws
   * NullPointerException.
   */
  protected void activate(ServiceProperties props) throws Exception 
  {
    xmlToJson.multipleElements(MULTIPLE_ELEMENTS);
  }
  
  /**
   * Static fields initialise in textual order, so each parent path must be declared above the
   * paths derived from it, or child() would be called on null during class loading.
   */
  private static final X3PPath ENTRY             = X3PPath.path(new QName[]{X3PPath.qName(_NS, "entry")});
  private static final X3PPath ENTRY_AUTHOR      = ENTRY.child("author");
  private static final X3PPath ENTRY_CATEGORY    = ENTRY.child("category");
  private static final X3PPath ENTRY_CONTRIBUTOR = ENTRY.child("contributor");
  private static final X3PPath ENTRY_LINK        = ENTRY.child("link");
      
  private static final X3PPath ENTRY_SOURCE             = ENTRY.child("source");
  private static final X3PPath ENTRY_SOURCE_AUTHOR      = ENTRY_SOURCE.child("author");
  private static final X3PPath ENTRY_SOURCE_CATEGORY    = ENTRY_SOURCE.child("category");
  private static final X3PPath ENTRY_SOURCE_CONTRIBUTOR = ENTRY_SOURCE.child("contributor");
  private static final X3PPath ENTRY_SOURCE_LINK        = ENTRY_SOURCE.child("link");
  
  private static final X3PPath FEED             = X3PPath.path(new QName[]{X3PPath.qName(_NS, "feed")});
  private static final X3PPath FEED_AUTHOR      = FEED.child("author");
  private static final X3PPath FEED_CATEGORY    = FEED.child("category");
  private static final X3PPath FEED_CONTRIBUTOR = FEED.child("contributor");
  /**
   * FEED_ENTRY is both listed in MULTIPLE_ELEMENTS and used as the parent of the feed/entry child
   * paths.
   */
  private static final X3PPath FEED_ENTRY       = FEED.child("entry");
  private static final X3PPath FEED_ENTRY_AUTHOR      = FEED_ENTRY.child("author");
  private static final X3PPath FEED_ENTRY_CATEGORY    = FEED_ENTRY.child("category");
  private static final X3PPath FEED_ENTRY_CONTRIBUTOR = FEED_ENTRY.child("contributor");
  private static final X3PPath FEED_ENTRY_LINK        = FEED_ENTRY.child("link");
  private static final X3PPath FEED_ENTRY_SOURCE                = FEED_ENTRY.child("source");
  private static final X3PPath FEED_ENTRY_SOURCE_AUTHOR         = FEED_ENTRY_SOURCE.child("author");
  private static final X3PPath FEED_ENTRY_SOURCE_CATEGORY       = FEED_ENTRY_SOURCE.child("category");
  private static final X3PPath FEED_ENTRY_SOURCE_CONTRIBUTOR    = FEED_ENTRY_SOURCE.child("contributor");
  private static final X3PPath FEED_ENTRY_SOURCE_LINK           = FEED_ENTRY_SOURCE.child("link");
  private static final X3PPath FEED_LINK        = FEED.child("link");
  
  /**
   * Holds 21 paths. The roots entry and feed, and the source elements themselves, are not in the
   * list; only their listed children and feed/entry are.
   */
  static final X3PPath[] MULTIPLE_ELEMENTS = 
  {
    ENTRY_AUTHOR, ENTRY_CATEGORY, ENTRY_CONTRIBUTOR, ENTRY_LINK,
    ENTRY_SOURCE_AUTHOR, ENTRY_SOURCE_CATEGORY, ENTRY_SOURCE_CONTRIBUTOR, ENTRY_SOURCE_LINK,
    FEED_AUTHOR, FEED_CATEGORY, FEED_CONTRIBUTOR, FEED_ENTRY, FEED_LINK, 
    FEED_ENTRY_AUTHOR, FEED_ENTRY_CATEGORY, FEED_ENTRY_CONTRIBUTOR, FEED_ENTRY_LINK, 
    FEED_ENTRY_SOURCE_AUTHOR, FEED_ENTRY_SOURCE_CATEGORY, FEED_ENTRY_SOURCE_CONTRIBUTOR, FEED_ENTRY_SOURCE_LINK
  };
};
