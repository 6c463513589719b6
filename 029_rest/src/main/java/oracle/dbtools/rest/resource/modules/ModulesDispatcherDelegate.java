/*
 * Serves a request that dispatch has already matched, using the score stored in a request
 * attribute. The handler's generator metadata chooses one of three ETag modes from its etag value:
 * null, empty or set. Then the generator named by the metadata's source type runs. In the set
 * mode, an ETag is first computed by running the etag text through the etag/digest generator into
 * a synthetic response. In the empty mode, the EntityTags helper drives generation through a
 * GET-only adapter.
 */
package oracle.dbtools.rest.resource.modules;

import java.io.IOException;
import java.util.Optional;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.dbtools.common.timing.ExecutionTimer;
import oracle.dbtools.common.timing.ExecutionTiming;
import oracle.dbtools.common.timing.TimingPoints;
import oracle.dbtools.dispatch.DispatchScore;
import oracle.dbtools.http.HttpHeader;
import oracle.dbtools.http.HttpMethod;
import oracle.dbtools.http.dispatch.AllowedMethodsScore;
import oracle.dbtools.http.servlet.DispatchableServletDependencies;
import oracle.dbtools.http.servlet.HttpRequests;
import oracle.dbtools.http.servlet.HttpResponses;
import oracle.dbtools.http.servlet.SyntheticHttpResponse;
import oracle.dbtools.plugin.api.servlet.EntityTags;
import oracle.dbtools.plugin.api.servlet.HasGetMethod;
import oracle.dbtools.rest.resource.generator.ResourceGeneratorMetadata;
import oracle.dbtools.rest.resource.generator.ResourceGenerators;

public class ModulesDispatcherDelegate {
  private final EntityTags etags;
  private final ResourceGenerators generators;
  private final HttpRequests requests;
  private final HttpResponses responses;
  private final ExecutionTimer timer;
  
  public ModulesDispatcherDelegate(
      DispatchableServletDependencies deps, 
      ResourceGenerators generators) {
    requests = deps.requests();
    this.generators = generators;
    etags = deps.entityTags();
    responses = deps.responses();
    // Times the whole service call under the dispatch timing point.
    timer = deps.timers().timer(TimingPoints.DISPATCH);
  }
  
  public void service(HttpServletRequest request, HttpServletResponse response)
      throws ServletException, IOException {
    ExecutionTiming timing = timer.start();
    // The score is resolved before the try block, so a request without a usable score throws
    // IllegalArgumentException from here.
    ResourceHandlerScore handler = score(request);
    ResourceGeneratorMetadata metadata = 
        handler.resourceGeneratorMetadata();
    try {
      String etag = metadata.etag();
      if (etag == null) {
        /*
         * Etags are not enabled.
         */
        service(metadata, request, response);
      }
      else if (etag.isEmpty()) {
        /*
         * Set the etag header from the generator result. Etag's will be
         * applied only to read requests.
         */
        GetDispatcher getDispatcher = new GetDispatcher(handler);
        // service runs only when the helper returns true; otherwise nothing is generated by this
        // method.
        if (etags.etag(request, response, getDispatcher)) {
          service(metadata, request, response);
        }
      }
      else {
        /*
         * Compute the ETag by running the configured etag content through
         * the digest generator against a CORS-less copy of the request,
         * then validate any precondition before generating the resource.
         */
        CharSequence currentEntityTag = currentETag(metadata, request);
        if (etags.hasPrecondition(request)) {
          // Any return value of validatePrecondition is ignored, so execution continues to
          // generation unless it throws.
          etags.validatePrecondition(request, currentEntityTag);
        }
        // The ETag header is set only for read methods and only when the digest produced a value.
        // Generation below runs for every method.
        if (currentEntityTag != null 
          && HttpMethod.isRead(request.getMethod())) {
          response.setHeader(
            HttpHeader.ETAG.text(), 
            currentEntityTag.toString());
        }
        service(metadata, request, response);
      }
    }
    finally {
      timing.stop();
    }
  }
  
  private ResourceHandlerScore score(HttpServletRequest request) {
    // Dispatch stores its score under this attribute name. GetDispatcher and
    // ResourceModuleDelegate attach scores under the same name.
    DispatchScore score = (DispatchScore)
        request.getAttribute(
            "oracle.dbtools.http.servlet.dispatch.score");
    if (score instanceof ResourceHandlerScore) {
      return (ResourceHandlerScore) score;
    }
    // A GET request matched through an allowed-methods score uses the GET handler inside it. That
    // handler is cast, so it must be a ResourceHandlerScore.
    if (score instanceof AllowedMethodsScore &&
        HttpMethod.GET.equals(request.getMethod())) {
      AllowedMethodsScore allowed = (AllowedMethodsScore) score;
      Optional<DispatchScore> getHandler = allowed.getHandler();
      if (getHandler.isPresent()) {
        return (ResourceHandlerScore) getHandler.get();
      }
    }
    // Any other non-null score is rejected, including an allowed-methods score for a non-GET
    // method or one without a GET handler.
    throw new IllegalArgumentException(score.toString());
  }

  private CharSequence currentETag(
      ResourceGeneratorMetadata metadata, HttpServletRequest request) 
      throws ServletException, IOException {
    // A copy of the metadata whose content is the etag text and whose source type is etag/digest.
    // The digest generator therefore evaluates the etag setting rather than the handler's own
    // content.
    ResourceGeneratorMetadata etagMetadata = metadata
        .modify()
        .content(metadata.etag())
        .sourceType("etag/digest")
        .build();
    HttpServletRequest nonCORSRequest = nonCORSRequest(request);
    // The synthetic response is created from the copy without the Origin and
    // Access-Control-Request headers. The original request keeps those headers.
    SyntheticHttpResponse response = responses.response(nonCORSRequest);
    generators.generate("etag/digest", etagMetadata, request, response);
    // Only the ETag header of the synthetic response is used here.
    return response.getHeaders().header(HttpHeader.ETAG).value();
  }


  private HttpServletRequest nonCORSRequest(HttpServletRequest request) {
    HttpServletRequest modified = requests
        .modify(request)
        .removeHeaders(
            "Origin",
            "Access-Control-Request-Method",
            "Access-Control-Request-Headers"
        )
        .build();
    return modified;
  }

  private void service(
      ResourceGeneratorMetadata metadata,
      HttpServletRequest request, 
      HttpServletResponse response)
      throws ServletException, IOException {
    String generatorType = metadata.sourceType();
    generators.generate(generatorType, metadata, request, response);
  }
  
  /**
   * Adapts the matched handler to HasGetMethod, so EntityTags can run the GET resource itself when
   * the tag comes from the generated result.
   */
  private class GetDispatcher implements HasGetMethod {
    private final ResourceHandlerScore score;
    
    public GetDispatcher(ResourceHandlerScore score) {
      this.score = score;
    }
    
    @Override
    public void doGet(HttpServletRequest request, HttpServletResponse response)
        throws ServletException, IOException {
      // Resolves the concrete handler for this request, which may throw MethodNotAllowedException.
      // It then stores that handler under the score attribute, so generation sees the resolved
      // score.
      ResourceHandlerScore score = this.score.handler(request);
      HttpServletRequest withScore = requests
          .modify(request)
          .addAttribute(
              "oracle.dbtools.http.servlet.dispatch.score", 
              score)
          .build();
      service(score.resourceGeneratorMetadata(), withScore, response);
    }
  }
}
