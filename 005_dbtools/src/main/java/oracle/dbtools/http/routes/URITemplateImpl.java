/*
 * Matches a URI template against request paths and extracts its parameters, URL-decoding each
 * value unless a caller passes false; the one-argument decode overloads always decode. A request
 * is first reduced to its path relative to the context, with any query string reattached and a
 * leading slash ensured, so the template always sees a string starting with '/'. The priority is
 * only stored here and returned by priority().
 */
package oracle.dbtools.http.routes;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import oracle.dbtools.common.util.MatchingTemplate;
import oracle.dbtools.common.util.URLEncoding;

public class URITemplateImpl extends MatchingTemplate
{
    private final int priority;
    
    URITemplateImpl(String template, int priority)
    {
        super(template);
        this.priority = priority;
    }
    
    public Map<String, String> decode(boolean decode, HttpServletRequest request)
    {
        String path = path(request);
        return decode(decode, path);
    }
    
    public Map<String, String> decode(boolean decode, String uri)
    {
        Map<String, String> params = super.decode(uri);
        if (decode)
            for (Map.Entry<String, String> param : params.entrySet())
            {
                String value = param.getValue();
                value = URLEncoding.decode(value);
                param.setValue(value);
            }
        return params;
    }
    
    public Map<String, String> decode(HttpServletRequest request)
    {
        return decode(true, request);
    }
    
    @Override
    public Map<String, String> decode(String uri)
    {
        return decode(true, uri);
    }
    
    public int priority()
    {
        return priority;
    }
    
    private static String path(HttpServletRequest req)
    {
        String path = req.getRequestURI();
        
        // Strips the context path. For example, request URI /ords/emp with context /ords leaves
        // /emp, and the root context leaves the URI whole.
        path = path.substring(req.getContextPath().length());
        
        String queryString = req.getQueryString();
        
        if (queryString != null)
            path += "?" + queryString;
        
        if (!path.startsWith("/"))
            path = "/" + path;
        
        return path;
    }
}
