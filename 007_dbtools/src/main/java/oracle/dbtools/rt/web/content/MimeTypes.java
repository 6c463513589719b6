/*
 * Maps a path to a content type through the provider's path lookup, returning null instead of the
 * provider's unknown type so callers can choose their own default.
 */
package oracle.dbtools.rt.web.content;

import oracle.dbtools.common.mime.ContentType;
import oracle.dbtools.common.mime.ContentTypes;
import oracle.dbtools.common.mime.ContentTypesProvider;

public class MimeTypes {

    public static ContentType get(final String path) {
        ContentType match = null;
        final String text = ContentTypesProvider.getInstance().contentTypeForPath(path).mediaType();
        if (!ContentTypes.UNKNOWN.mediaType().equals(text)) match = ContentType.contentType(text);
        return match;
    }
}
