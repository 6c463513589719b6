/*
 * Parses and writes application/x-www-form-urlencoded text. parse splits on '&' and on the first
 * '=' of each segment, optionally URL-decodes keys and values, and returns a case-insensitive
 * multimap that keeps repeated keys. encode does the reverse, URL-encoding each key and value but
 * leaving colons literal.
 */
package oracle.dbtools.http.servlet;

import java.util.Iterator;
import java.util.Map;

import oracle.dbtools.common.immutables.ImmutableMultiMap;
import oracle.dbtools.common.immutables.Immutables;
import oracle.dbtools.common.mime.ContentType;
import oracle.dbtools.common.util.NullOrEmpty;
import oracle.dbtools.common.util.URLEncoding;
import oracle.dbtools.plugin.api.collections.MultiMap;

public class FormData
{
    public ImmutableMultiMap<String, String> parse(boolean decode, String text)
    {
        if (NullOrEmpty.nullOrEmpty(text))
            return Immutables.multiMaps().empty();
        
        ImmutableMultiMap.Builder<String, String> parameters = Immutables.multiMaps().builder();
        // String.split drops trailing empty strings, so 'a=1&' yields only a, while 'a&&b' yields
        // an empty key between them.
        String[] segments = text.split("&");
        String key, value;
        
        for (String segment : segments)
        {
            // Only the first '=' splits, so 'k=a=b' gives value 'a=b'. A bare 'k' or 'k=' gives an
            // empty value.
            int equals = segment.indexOf('=');
            
            if (equals == -1) { key = segment; value = ""; }
            else
            {
                key = segment.substring(0, equals);
                if (equals == segment.length() - 1)
                {
                    value = "";
                } else
                {
                    value = segment.substring(equals + 1, segment.length());
                }
            }
            
            key = decode ? URLEncoding.decode(key) : key;
            value = decode ? URLEncoding.decode(value) : value;
            
            parameters.add(key, value);
        }
        // The case-insensitive view means 'Name' and 'name' are looked up as the same key.
        return Immutables.multiMaps().caseInsensitive(parameters.build());
    }

    public ContentType contentType()
    {
        return CONTENT_TYPE;
    }

    public String encode(MultiMap<String, String> fields)
    {
        StringBuilder b = new StringBuilder();
        Iterator<Map.Entry<String, String>> values = fields.entries().iterator();
        while (values.hasNext())
        {
            Map.Entry<String, String> field = values.next();
            String key = encode(field.getKey());
            String val = encode(field.getValue());
            b.append(key);
            // A null or empty value is written as a bare key, so parse reads it back as the empty
            // string.
            if (!NullOrEmpty.nullOrEmpty(val))
            {
                b.append('=');
                b.append(val);
            }
            if (values.hasNext())
            {
                b.append('&');
            }
        }
        return b.toString();
    }

    private static String encode(String text)
    {
        if (text == null)
            return null;

        String encoded = URLEncoding.encode(text);
        // leave ':' unescaped in the encoded text
        encoded = apexify(encoded);
        
        return encoded;
    }

    /**
     * Restores only encoded colons; every other percent escape stays as URLEncoding produced it.
     */
    private static String apexify(String encoded)
    {
        return encoded.replaceAll("%3A", ":");
    }

    private static final ContentType CONTENT_TYPE = ContentType.contentType("application/x-www-form-urlencoded");
}
