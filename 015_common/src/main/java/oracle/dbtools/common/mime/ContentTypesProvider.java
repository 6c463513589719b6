/*
 * Maps file extensions to media types using the "mime.types" resource beside this class, loaded
 * once into the single instance returned by getInstance. Each line not starting with "#" names a
 * type followed by its extensions; contentTypeForPath looks up the lowercased text after the last
 * dot and parses the stored type into a ContentType.
 */
package oracle.dbtools.common.mime;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.TreeMap;

import oracle.dbtools.common.util.Text;

public class ContentTypesProvider implements ContentTypes
{

  private ContentTypesProvider()
  {
  }

  @Override
  public ContentType contentTypeForPath(CharSequence path)
  {
    String type = null;
    if (path != null)
    {
      String text = path.toString();
      int lastDot = text.lastIndexOf('.');
      // No dot or a trailing dot leaves type null, so UNKNOWN is returned; "report.PDF" looks up
      // "pdf".
      if(lastDot != -1 && lastDot != path.length()-1)
      {
        String extension = text.substring(lastDot+1);
        type = mimeTypes.get(extension.toLowerCase());
      }
    }
      
    if (type == null)
      return UNKNOWN;
    
    return ContentType.contentType(type);
  }

  public static ContentTypes getInstance() {
    return INSTANCE;
  }
  
  private static Map<String,String> loadMimeTypes()
  {
    Map<String,String> mimeTypes = new TreeMap<>();
    try
    {
      try(InputStream in = ContentTypesProvider.class.getResourceAsStream("mime.types"))
      {
        if (in != null)
        {
          try(BufferedReader reader = new BufferedReader(Text.reader(in)))
          {
            for(String line = reader.readLine(); null != line; line = reader.readLine())
            {
              if (!line.matches(COMMENT))
              {
                String[] segments = line.split("\\s+");
                // A line with only a type adds nothing, and an extension listed twice keeps the
                // type from the later line.
                if (segments.length > 1)
                {
                  String type = segments[0];
                  for (int i=1;i<segments.length;i++)
                  {
                    String extension = segments[i].trim().toLowerCase();
                    if (!extension.isEmpty())
                      mimeTypes.put(extension, type);
                  }
                }
              }
            }
          }
        }
      }
    }
    catch(IOException ex)
    {
    }
    
    // A missing resource or a read failure ends loading without error, so the map may be empty or
    // partial and unmatched paths fall back to UNKNOWN.
    return mimeTypes;
  }
 
  private final Map<String,String> mimeTypes = loadMimeTypes();
    
  private static final String COMMENT = "^#.*$";
  
  private static final ContentTypes INSTANCE = new ContentTypesProvider();
  
}
