/*
 * Writes a HyperlinkSet as a "links" array field whose elements are the set's links in values()
 * order.
 */
package oracle.dbtools.common.hyperlinks;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.ser.std.StdSerializer;

import java.io.IOException;
import java.util.Collection;

public class HyperlinkSetSerializer extends StdSerializer<HyperlinkSet>
{
  private final ObjectMapper mapper = new ObjectMapper();

  private static final long serialVersionUID = 495181003437630090L;

  public HyperlinkSetSerializer()
  {
    this(HyperlinkSet.class);
  }

  public HyperlinkSetSerializer(Class<HyperlinkSet> hyperlinks)
  {
    super(hyperlinks);
  }

  @Override
  public void serialize(HyperlinkSet hyperlinks, JsonGenerator jGen, SerializerProvider provider) throws IOException
  {
    // This writes a field name, so the generator must already be inside an open JSON object; no
    // object is started here.
    jGen.writeArrayFieldStart("links");
    
    HyperlinkSet links = hyperlinks;
    Collection<Hyperlink> values = links.values();
    for (Hyperlink link : values)
      mapper.writeValue(jGen, link);
    
    jGen.writeEndArray();
  }

}
