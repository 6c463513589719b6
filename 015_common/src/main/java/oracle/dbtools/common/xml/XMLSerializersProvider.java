package oracle.dbtools.common.xml;

import javax.inject.Inject;
import javax.xml.transform.sax.SAXResult;
import javax.xml.transform.stream.StreamResult;

import oracle.dbtools.plugin.api.di.annotations.Provides;

/**
 * Makes XML serializers: SAX results that write documents to a stream as the options say.
 */
@Provides(XMLSerializersProvider.class)
public class XMLSerializersProvider {

    @Inject
    public XMLSerializersProvider() {
    }

    /**
     * Each call returns a new result writing to out as the options say.
     */
    public SAXResult serializer(final StreamResult out, final XMLSerializerOptions options) {
        return new NormalizedSAXResult(out, options);
    }
}
