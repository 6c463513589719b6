/*
 * Writes a HyperlinkSet as a JSON "links" array of link objects through the given JSONWriter. The
 * base class drives the start, end and property callbacks, and this class maps each one to a
 * writer call. A false boolean or a null or empty string leaves the property out.
 */
package oracle.dbtools.rest.resource.jdbc;

import oracle.dbtools.common.hyperlinks.Hyperlink;
import oracle.dbtools.common.hyperlinks.HyperlinkSet;
import oracle.dbtools.http.servlet.UriRequest;
import oracle.dbtools.plugin.api.json.JSONWriter;
import oracle.dbtools.rest.resource.HyperlinkSerializer;

public class JSONHyperlinkSerializer extends HyperlinkSerializerBase implements HyperlinkSerializer {
    private final JSONWriter json;

    public JSONHyperlinkSerializer(UriRequest uri, JSONWriter json) {
        super(uri);
        this.json = json;
    }

    @Override
    public void write(Hyperlink link) {
        super.write(link);
    }

    @Override
    protected void endLink(Hyperlink link) {
        json.endObject();
    }

    @Override
    protected void endSet(HyperlinkSet links) {
        json.endArray();
    }

    @Override
    protected void startLink(Hyperlink link) {
        json.startObject();
    }

    @Override
    protected void startSet(HyperlinkSet links) {
        // The property name comes before the array, so an enclosing JSON object must already be
        // open when a set starts.
        json.propertyName("links");
        json.startArray();
    }

    @Override
    protected void write(String name, boolean value) {
        // A false flag is left out and not written as false.
        if (value) {
            json.propertyName(name);
            json.value(Boolean.TRUE);
        }
    }

    @Override
    protected void write(String name, CharSequence value) {
        // Null and empty values are left out, so a link holds only properties that have content.
        if (value != null && value.length() > 0) {
            json.property(name, value);
        }
    }
}
