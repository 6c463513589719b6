/*
 * Serializes a set of hyperlinks through hooks that subclasses fill in. write(set) does nothing
 * for an empty set. Otherwise it brackets the links with startSet and endSet, and writes each link
 * between startLink and endLink as seven named properties. Subclasses supply only the string and
 * boolean property writers; the hooks default to no-ops. Hrefs are resolved against the request
 * URI when one is given.
 */
package oracle.dbtools.rest.resource.jdbc;

import oracle.dbtools.common.hyperlinks.Hyperlink;
import oracle.dbtools.common.hyperlinks.HyperlinkSet;
import oracle.dbtools.http.servlet.UriRequest;
import oracle.dbtools.rest.resource.HyperlinkSerializer;

public abstract class HyperlinkSerializerBase implements HyperlinkSerializer {
    
    public HyperlinkSerializerBase(UriRequest uri) {
        this.uri = uri;
    }
    
    @Override
    public final HyperlinkSerializer write(HyperlinkSet links) {
        if(links.size() > 0) {
            startSet(links);
            for (Hyperlink link : links.values()) {
                write(link);
            }
            endSet(links);            
        }
        return this;
    }

    protected void endLink(Hyperlink link) {}
    
    protected void endSet(HyperlinkSet links) {}
    
    protected void startLink(Hyperlink link) {};
    
    protected void startSet(HyperlinkSet links) {};
    
    protected abstract void write(String name, boolean value);
    
    protected abstract void write(String name, CharSequence value);
    
    protected void write(Hyperlink link) {
        startLink(link);
        // Properties are written in this fixed order for every link.
        write("rel", link.rel());
        final String href = resolve(link);
        write("href", href);
        write("templated", link.templated());
        write("mediaType", link.mediaType());
        write("method", link.method());
        write("profile", link.profile());
        write("title", link.title());
        endLink(link);
    }
    
    /**
     * Without a request URI, the href is returned unresolved.
     */
    private String resolve(Hyperlink link) {
        if (uri == null) {
            return link.href();
        } else {
            final String href = link.href();
            final String resolved = uri.resolveLocation(href);
            if (link.templated()) {
                final String asTemplate = fixupTemplateParams(resolved);
                return asTemplate;
            } else {
                return resolved;
            }
        }
    }
    
    private String fixupTemplateParams(String maybeEscaped) {
        // Restores any percent-encoded braces so template parameters survive resolution; for
        // example, "items/%7Bid%7D" becomes "items/{id}".
        final String fixed = maybeEscaped.replace("%7B", "{").replace("%7D", "}");
        return fixed;
    }

    private final UriRequest uri;
}
