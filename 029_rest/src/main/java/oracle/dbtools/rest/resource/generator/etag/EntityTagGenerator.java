/*
 * Answers a request with only an ETag header, computed from what the "json/collection" generator
 * would write for the same resource. The JSON output is rendered into a synthetic response instead
 * of the real one. Its body is digested into an entity tag, and the tag is set as the real
 * response's ETag header. This class writes no body to the real response.
 */
package oracle.dbtools.rest.resource.generator.etag;

import java.io.IOException;

import javax.inject.Inject;
import javax.inject.Named;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.dbtools.http.HttpHeader;
import oracle.dbtools.http.servlet.HttpResponses;
import oracle.dbtools.http.servlet.SyntheticHttpResponse;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.servlet.EntityTag;
import oracle.dbtools.plugin.api.servlet.EntityTags;
import oracle.dbtools.rest.resource.generator.ResourceGenerator;
import oracle.dbtools.rest.resource.generator.ResourceGeneratorMetadata;

@Provides
@Named("etag/digest")
public class EntityTagGenerator implements ResourceGenerator {

    @Inject
    EntityTagGenerator(
        final EntityTags entityTags,
        @Named("json/collection") final ResourceGenerator json,
        final HttpResponses responses
    ) {
        this.entityTags = entityTags;
        this.json = json;
        this.responses = responses;
    }

    @Override 
    public void service(
        final ResourceGeneratorMetadata metadata, 
        final HttpServletRequest request, 
        final HttpServletResponse response
    ) throws ServletException, IOException {
        // A synthetic response captures the JSON generator's output in memory so the client never
        // receives it.
        final SyntheticHttpResponse resp = responses.response(request);
        // The JSON generator must finish writing before the body is read, because the tag covers
        // the whole body.
        json.service(metadata, request, resp);
        final EntityTag tag = entityTags.builder().append(resp.getBody()).build();
        // The header value is the tag's string form, set without changing the status or writing a
        // body.
        response.setHeader(HttpHeader.ETAG.text(), tag.toString());
    }

    private final ResourceGenerator json;
    private final HttpResponses responses;
    private final EntityTags entityTags;
}
