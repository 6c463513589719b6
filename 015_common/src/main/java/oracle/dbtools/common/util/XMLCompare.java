/*
 * Compares two XML documents event by event and reports the first point where they differ. Each
 * string is parsed lazily into StAX events through XMLEventIterator. InfoSetEventIterator then
 * keeps only start elements, end elements and character data that is not blank. The instance
 * compare walks the expected and actual streams in step, checking names, sorted attributes and
 * trimmed text. It returns an XMLDifference for the first mismatch, or null when the documents
 * match, and parse failures surface as X3PParseException.
 */
package oracle.dbtools.common.util;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.util.Comparator;
import java.util.Iterator;

import javax.xml.namespace.QName;
import javax.xml.stream.FactoryConfigurationError;
import javax.xml.stream.Location;
import javax.xml.stream.XMLEventReader;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLResolver;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.events.Attribute;
import javax.xml.stream.events.Characters;
import javax.xml.stream.events.EndElement;
import javax.xml.stream.events.StartElement;
import javax.xml.stream.events.XMLEvent;

import oracle.dbtools.common.TranslatableMessage;
import oracle.dbtools.common.x3p.impl.X3PParseException;
import oracle.dbtools.common.xml.JAXP;

public class XMLCompare
{
  private XMLCompare(final Iterable<XMLEvent> expected)
  {
    this.expected = canonicalize(expected);
  }

  /**
   * Returns null when both streams have the same length and every pair matches. Otherwise it
   * returns the first unequal pair. For example, expected <a><b/></a> against actual <a/> matches
   * start a, then pairs start b with end a and stops there.
   */
  public XMLDifference compare(final Iterable<XMLEvent> xml)
  {
    final Iterator<XMLEvent> expected = this.expected.iterator();
    final Iterator<XMLEvent> actual = XMLCompare.canonicalize(xml).iterator();

    while(expected.hasNext()){
      final XMLEvent v1 = expected.next();

      // The actual document ended early, so the XMLDifference carries the expected event with a
      // null actual.
      if(!actual.hasNext())
        return new XMLDifference(v1, null);

      final XMLEvent v2 = actual.next();

      final boolean equal = compare(v1, v2);

      if(!equal)
        return new XMLDifference(v1, v2);
    }

    // Expected is exhausted, so a leftover actual event means extra content in the actual
    // document; only the first extra event is reported.
    if(actual.hasNext())
      return new XMLDifference(null, actual.next());

    return null;
  }

  private boolean compare(final XMLEvent expected, final XMLEvent actual)
  {
    // Checking the event type first keeps the asStartElement, asEndElement and asCharacters casts
    // on actual valid.
    if(expected.getEventType() != actual.getEventType())
      return false;

    if(expected.isStartElement()){
      final StartElement se = expected.asStartElement();
      if(!se.getName().equals(actual.asStartElement().getName()))
        return false;

      // Both attribute lists are sorted with the same comparator before the pairwise compare, so
      // attribute order in the source does not matter.
      final Iterable<Attribute> expectedAttributes = attributes(se);
      final Iterable<Attribute> actualAttributes = attributes(actual.asStartElement());

      final int diff = Iterables.compare(expectedAttributes, actualAttributes, ATTRIBUTE_COMPARATOR);
      return diff == 0;
    }

    if(expected.isEndElement()){
      final EndElement ee = expected.asEndElement();
      return ee.getName().equals(actual.asEndElement().getName());
    }

    if(expected.isCharacters()){
      final Characters ce = expected.asCharacters();
      // Leading and trailing whitespace is ignored but inner whitespace is not: " x y " equals "x
      // y", yet "x  y" does not.
      return ce.getData().trim().equals(actual.asCharacters().getData().trim());
    }

    // Any event type other than start, end and characters counts as unequal.
    return false;
  }

  private Iterable<Attribute> attributes(final StartElement element)
  {
    return Iterables.sort(Iterables.iterable(element.getAttributes()), ATTRIBUTE_COMPARATOR);
  }

  public static XMLDifference compare(final String expected, final String actual)
  {
    final XMLCompare comparsion = new XMLCompare(parse(expected));

    return comparsion.compare(parse(actual));
  }

  /**
   * Wrapping is lazy: each iterator() call builds a new filter over a fresh iterator from events,
   * so nothing is read until a comparison starts.
   */
  private static Iterable<XMLEvent> canonicalize(final Iterable<XMLEvent> events)
  {
    return new Iterable<XMLEvent>()
    {
      public Iterator<XMLEvent> iterator()
      {
        final Iterator<XMLEvent> canonicalized = new InfoSetEventIterator(events.iterator());
        return canonicalized;
      }
    };
  }

  /**
   * Each iterator() call parses the string again from the start, and an IOException from turning
   * it into a stream becomes an X3PParseException.
   */
  private static Iterable<XMLEvent> parse(final String xml)
  {
    return new Iterable<XMLEvent>()
    {
      public Iterator<XMLEvent> iterator()
      {
        try{
          final Iterator<XMLEvent> events = read(StreamCopy.toInputStream(xml));
          return events;
        }
        catch(final IOException e){
          throw wrap(e);
        }
      }
    };
  }

  private static Iterator<XMLEvent> read(final InputStream s)
  {
    try{
      // The factory is set to skip DTD processing, external entities and validation, and any
      // entity it still resolves gets an empty stream from DontResolveExternals.
      final XMLInputFactory inputFactory = JAXP.instance().xmlInputFactory();
      inputFactory.setXMLResolver(DontResolveExternals.INSTANCE);
      inputFactory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, Boolean.FALSE);
      inputFactory.setProperty(XMLInputFactory.SUPPORT_DTD, Boolean.FALSE);
      inputFactory.setProperty(XMLInputFactory.IS_VALIDATING, Boolean.FALSE);

      return new XMLEventIterator(inputFactory.createXMLEventReader(s));
    }
    catch(final XMLStreamException e){
      throw wrap(e);
    }
    catch(final FactoryConfigurationError e){
      throw wrap(e);
    }
  }

  private static RuntimeException wrap(final Throwable t)
  {
    return new X3PParseException(new TranslatableMessage(t.getMessage()), t);
  }

  private static final class AttributeComparator extends ComparatorBase<Attribute>
  {
    private AttributeComparator()
    {
      super(true);
    }

    /**
     * Orders by attribute name first and compares values only when the names are equal, so two
     * attributes compare equal only when both name and value match.
     */
    @Override
    protected int manualCompare(final Attribute expected, final Attribute actual)
    {
      final QName expectedName = expected.getName();
      final QName actualName = actual.getName();

      int diff = QNAME_COMPARATOR.compare(expectedName, actualName);

      if(diff == 0){
        // check value
        final String expectedValue = expected.getValue();
        final String actualValue = actual.getValue();

        diff = STRING_COMPARATOR.compare(expectedValue, actualValue);
      }

      return diff;
    }
  }

  private static final class QNameComparator extends ComparatorBase<QName>
  {
    private QNameComparator()
    {
      super(true);
    }

    /**
     * Compares namespace URI, then local part; the prefix is never consulted.
     */
    @Override
    protected int manualCompare(final QName expected, final QName actual)
    {
      final String ens = expected.getNamespaceURI();
      final String ans = actual.getNamespaceURI();

      int diff = STRING_COMPARATOR.compare(ens, ans);

      if(diff == 0){
        final String elp = expected.getLocalPart();
        final String alp = actual.getLocalPart();

        diff = STRING_COMPARATOR.compare(elp, alp);
      }

      return diff;
    }
  }

  private static class InfoSetEventIterator extends M2NIterator<XMLEvent, XMLEvent>
  {
    protected InfoSetEventIterator(final Iterator<XMLEvent> src)
    {
      super(src);
    }

    @Override
    protected void process(final XMLEvent e)
    {
      e.getEventType();

      // && binds tighter than ||, so the whitespace test applies only to character events. Start
      // and end elements always pass, blank text is dropped, and other event types such as
      // comments are skipped.
      if(e.isStartElement() || e.isEndElement() || e.isCharacters() && !ignorableWhitespace(e))
        add(e);
    }

    private boolean ignorableWhitespace(final XMLEvent e)
    {
      final Characters chars = e.asCharacters();

      // Text counts as ignorable when the parser flags it or when it is empty after trimming, such
      // as a newline with indentation between tags.
      return chars.isIgnorableWhiteSpace() || NullOrEmpty.nullOrEmpty(chars.getData().trim());
    }
  }

  private static class XMLEventIterator extends AbstractIterator<XMLEvent> implements Closeable
  {
    XMLEventIterator(final XMLEventReader r)
    {
      this.r = r;
    }

    public void close() throws IOException
    {
      try{
        r.close();
      }
      catch(final XMLStreamException e){
        // nothing to do
      }

    }

    @Override
    protected XMLEvent advance()
    {
      XMLEvent event = null;

      // Once empty is set no further read is attempted, and null is returned both then and when
      // the reader has no more events.
      if(!empty && r.hasNext()){
        try{
          event = r.nextEvent();
        }
        catch(final XMLStreamException e){
          final Location l = e.getLocation();
          if(l.getLineNumber() != 1 || l.getColumnNumber() != 1 || e.getMessage().indexOf("Premature end of file") == -1)
            throw wrap(e);

          // we treat as empty
          empty = true;
          event = null;
        }
      }

      return event;
    }

    private boolean empty = false;
    private final XMLEventReader r;
  }

  /**
   * A null expected means the actual document had extra events; a null actual means it ended
   * before the expected one.
   */
  public static class XMLDifference
  {
    private XMLDifference(final XMLEvent expected, final XMLEvent actual)
    {
      this.expected = expected;
      this.actual = actual;
    }

    public XMLEvent actual()
    {
      return actual;
    }

    public XMLEvent expected()
    {
      return expected;
    }

    @Override
    public String toString()
    {
      return "expected: " + expected + ", but was: " + actual;
    }

    private final XMLEvent actual;
    private final XMLEvent expected;
  }

  private static class DontResolveExternals implements XMLResolver
  {
    static final DontResolveExternals INSTANCE = new DontResolveExternals();

    public Object resolveEntity(final String publicID, final String systemID, final String baseURI, final String namespace) throws XMLStreamException
    {
      return StreamCopy.emptyStream();
    }
  }

  private final Iterable<XMLEvent> expected;
  private static final Comparator<Attribute> ATTRIBUTE_COMPARATOR = new AttributeComparator();
  private static final Comparator<QName> QNAME_COMPARATOR = new QNameComparator();
  private static final Comparator<String> STRING_COMPARATOR = new ComparatorBase<String>();
}
