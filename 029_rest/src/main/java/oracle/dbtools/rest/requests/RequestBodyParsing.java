/*
 * Binds a request body, from a multipart upload or a plain servlet request, as implicit parameters
 * according to how the statement uses them. requestBodyParsing chooses the mode from the
 * statement, and each bind overload returns a map keyed by implicit parameter names. That map
 * holds the content type plus either the raw stream or a reader, or nothing in AUTOMATIC mode.
 */
package oracle.dbtools.rest.requests;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import oracle.dbtools.common.immutables.ImmutableMap;
import oracle.dbtools.common.immutables.Immutables;
import oracle.dbtools.common.stmt.Statement;
import oracle.dbtools.common.util.Text;

import org.apache.commons.fileupload.FileItemStream;

/**
 * Determine suitable content of body parameter based on how it is used in the query.
 * Prefer a binary stream of data.  Fall back to character data only when binary
 * data was not requested by the query (via a parameter).
 */
public enum RequestBodyParsing {
    BINARY,
    TEXT,
    AUTOMATIC;

    /**
     * The upload stream is opened here and put into the map unread; TEXT wraps it in a reader
     * using Text.defaultCharset() rather than any charset from the upload's content type.
     */
    public Map<String, Object> bind(FileItemStream upload) throws IOException {
        final ImmutableMap.Builder<String, Object> parameters = Immutables.maps().builder();

        switch (this) {
            case TEXT:
                parameters.add(ImplicitParameter.CONTENT_TYPE.parameterName(), upload.getContentType());
                parameters.add(ImplicitParameter.BODY_TEXT.parameterName(),
                               new BufferedReader(new InputStreamReader(upload.openStream(), Text.defaultCharset())));
                break;
            // AUTOMATIC binds nothing, so the returned map is empty.
            case AUTOMATIC:
                break;
            case BINARY:
                // Intentional fallthrough
            default:
                parameters.add(ImplicitParameter.CONTENT_TYPE.parameterName(), upload.getContentType());
                parameters.add(ImplicitParameter.BODY.parameterName(), upload.openStream());
        }

        return parameters.build();
    }

    /**
     * Same mapping as the upload overload, but TEXT uses the servlet's own reader, whose decoding
     * follows the request's character encoding rather than Text.defaultCharset().
     */
    public Map<String, Object> bind(HttpServletRequest request) throws IOException {
        final ImmutableMap.Builder<String, Object> parameters = Immutables.maps().builder();

        switch (this) {
            case TEXT:
                parameters.add(ImplicitParameter.CONTENT_TYPE.parameterName(), request.getContentType());
                parameters.add(ImplicitParameter.BODY_TEXT.parameterName(), request.getReader());
                break;
            case AUTOMATIC:
                break;
            case BINARY:
                // fall through
            default:
                parameters.add(ImplicitParameter.CONTENT_TYPE.parameterName(), request.getContentType());
                parameters.add(ImplicitParameter.BODY.parameterName(), request.getInputStream());
        }

        return parameters.build();
    }

    /**
     * BODY is tested first, so a statement referencing both body and body_text gets BINARY and
     * body_text is not bound.
     */
    public static RequestBodyParsing requestBodyParsing(Statement stmt) {
        if (stmt.usesParameter(ImplicitParameter.BODY.parameterName())) {
            return BINARY;
        } else if (stmt.usesParameter(ImplicitParameter.BODY_TEXT.parameterName())) {
            return TEXT;
        } else {
            return AUTOMATIC;
        }
    }
}
