/*
 * Adapts a URI template to the route-pattern base class. A request matches when the template
 * accepts the request path plus a query string rebuilt from its parameters, and a match carries
 * the template's parameters as raw, undecoded values. The base class is given a canonical
 * expansion of the pattern, while matching uses a separate template forced to begin with '/'.
 * Query parameters offset, limit and q are removed before matching, so they never take part in it.
 * Builder and token access are unsupported.
 */
package oracle.dbtools.http.routes;

import java.util.Iterator;
import java.util.Map;

import oracle.dbtools.common.immutables.ImmutableMap;
import oracle.dbtools.common.immutables.ImmutableMultiMap;
import oracle.dbtools.common.immutables.Immutables;
import oracle.dbtools.common.util.NullOrEmpty;
import oracle.dbtools.common.util.Template;
import oracle.dbtools.plugin.api.collections.MultiMap;

@Deprecated
public class URITemplatePattern extends RoutePatternBase
{
    private final URITemplateImpl template;
    
    URITemplatePattern(String pattern, int priority)
    {
        // The canonical expansion is built from the pattern as given; the leading slash is added
        // only afterwards, for the matching template.
        super(canonicalExpansion(pattern, priority));
        if (!pattern.startsWith("/"))
            pattern = '/' + pattern;
        // Built with priority 0; the route priority reaches the base class only inside the
        // canonical expansion.
        this.template = new URITemplateImpl(pattern, 0);
    }
    
    @Override
    public boolean isCollection()
    {
        // A template whose text ends in '/' counts as a collection.
        return template.toString().endsWith("/");
    }
    
    @Override
    @Deprecated
    public RoutePattern.Builder modify()
    {
        throw new UnsupportedOperationException();
    }
    
    @Override
    public Iterable<PathToken> tokens() throws UnsupportedOperationException
    {
        throw new UnsupportedOperationException();
    }
    
    @Override
    public String toString()
    {
        return  template.toString();
    }

    @Override
    protected RoutePatternMatch matches(String rawPath, MultiMap<String, String> queryParameters)
    {
        // Copies the incoming parameters so the removals below leave the caller's map untouched.
        ImmutableMultiMap.Builder<String, String> unreservedQueryParameters = Immutables.multiMaps().builder();
        unreservedQueryParameters.add(queryParameters);
        unreservedQueryParameters.remove("offset");
        unreservedQueryParameters.remove("limit");
        unreservedQueryParameters.remove("q");
        String pathAndQueryString = pathAndQueryString(rawPath, unreservedQueryParameters.build());
        // Returns null when the template does not accept the rebuilt string.
        if (template.matches(pathAndQueryString))
            return new URITemplateMatch(template, pathAndQueryString);
        return null;
    }
    
    /**
     * Rebuilds path?query in the iteration order of the multimap. No '?' is added when there are
     * no parameters, and a key whose value is null or empty is written bare. For example, /emp
     * with a=1 and b='' gives /emp?a=1&b.
     */
    private String pathAndQueryString(String rawPath, MultiMap<String, String> rawQueryParameters)
    {
        StringBuilder b = new StringBuilder();
        b.append(rawPath);
        Iterator<Map.Entry<String, String>> values = rawQueryParameters.entries().iterator();
        if (values.hasNext())
        {
            b.append('?');
        }
        while (values.hasNext())
        {
            Map.Entry<String, String> field = values.next();
            String key = field.getKey();
            String val = field.getValue();
            b.append(key);
            if (!NullOrEmpty.nullOrEmpty(val))
            {
                b.append('=');
                b.append(val);
            }
            if (values.hasNext()) {
                b.append('&');
            }
        }
        return b.toString();
    }
    
    private static class URITemplateMatch extends RoutePatternMatchImpl
    {
        URITemplateMatch(URITemplateImpl template, String pathAndQueryString)
        {
            super(rawParameters(template, pathAndQueryString));
        }
        
        private static MultiMap<String, String> rawParameters(URITemplateImpl template, String pathAndQueryString)
        {
            // Passing false keeps the values undecoded, so the match holds the raw text as it
            // appeared in the path or query.
            Map<String, String> decoded = template.decode(false, pathAndQueryString);
            if (decoded.isEmpty())
                return Immutables.multiMaps().empty();
            ImmutableMultiMap.Builder<String, String> rawParameters = Immutables.multiMaps().builder();
            for (Map.Entry<String, String> entry : decoded.entrySet())
            {
                rawParameters.add(entry.getKey(), entry.getValue());
            }
            return rawParameters.build();
        }
    }

    /**
     * Produces ' ,N, ' followed by the pattern without its leading slash, expanded with every
     * template parameter bound to '!'. N is the priority clamped to 0..9, so it is always one
     * digit. For example, priority 12 becomes 9 and -3 becomes 0.
     */
    private static char[] canonicalExpansion(String pattern, int priority)
    {
        StringBuilder b = new StringBuilder(pattern.length() + 10);
        
        if (pattern.startsWith("/"))
            pattern = pattern.substring(1);
        
        b.append(' ');
        b.append(',');
        
        if (priority > 9)
            priority = 9;
        if (priority < 0)
            priority = 0;
        
        b.append(priority);
        
        b.append(',');
        b.append(' ');
        
        Template t = new Template(pattern);
        ImmutableMap.Builder<String, String> params = Immutables.maps().builder();
        for (String param : t.parameters())
        {
            params.add(param, "!");
        }
        
        b.append(t.encode(params.build()));
        
        return b.toString().toCharArray();
    }
}
