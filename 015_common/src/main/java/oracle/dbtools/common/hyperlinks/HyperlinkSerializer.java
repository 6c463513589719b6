/*
 * Writes a Hyperlink as a JSON object with rel and href first, adding the remaining fields only
 * when they carry a value.
 */
package oracle.dbtools.common.hyperlinks;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.ser.std.StdSerializer;

import java.io.IOException;

public class HyperlinkSerializer extends StdSerializer<Hyperlink>
{
  private static final long serialVersionUID = 4541584972668672927L;

  public HyperlinkSerializer()
  {
    this(Hyperlink.class);
  }

  public HyperlinkSerializer(Class<Hyperlink> t)
  {
    super(t);
  }

  @Override
  public void serialize(Hyperlink link, JsonGenerator jsonGenerator, SerializerProvider provider) throws IOException
  {
    jsonGenerator.writeStartObject();
    // rel and href are written on every call, even when null, unlike the optional fields below.
    jsonGenerator.writeStringField("rel", link.rel());
    jsonGenerator.writeStringField("href", link.href());
    if (null != link.mediaType())
      jsonGenerator.writeStringField("mediaType", link.mediaType());
    
    if (null != link.method())
      jsonGenerator.writeStringField("method", link.method());
    
    if (null != link.profile())
      jsonGenerator.writeStringField("profile", link.profile());
    
    // templated appears only when true; a false flag is omitted rather than written as false.
    if (link.templated())
      jsonGenerator.writeBooleanField("templated", link.templated());
    
    if (null != link.title())
      jsonGenerator.writeStringField("title", link.title());
    
    jsonGenerator.writeEndObject();
  }
}
