/*
 * Wraps a resource dispatcher's match score so that the dispatch layer sees its type and numeric
 * value as a priority score. The CORS layer sees the score's allowed origins, and a policy taken
 * from the score's CORS flag.
 */
package oracle.dbtools.rt;

import oracle.dbtools.dispatch.DispatchScore;
import oracle.dbtools.http.cors.CrossOriginSharingConstraints;
import oracle.dbtools.http.dispatch.PriorityDispatchScore;
import oracle.dbtools.plugin.api.http.annotations.CrossOriginSharingPolicy;
import oracle.dbtools.rt.web.ResourceDispatcher;

class ResourceTemplatesScore extends PriorityDispatchScore implements DispatchScore, CrossOriginSharingConstraints {
  /**
   * The original dispatcher score is kept so the servlet can read it back from the request
   * attribute when it services the request.
   */
  final ResourceDispatcher.Score score;

  public ResourceTemplatesScore(ResourceDispatcher.Score score) {
    super(score.type(), score.score());
    this.score = score;
  }

  @Override
  public Iterable<String> allowedOrigins() {
    return score.originsAllowed();
  }

  @Override
  public CrossOriginSharingPolicy policy() {
    // There are only two outcomes: ALLOW when the matched resource has CORS enabled, otherwise
    // DENY.
    return (score.isCorsEnabled() ? CrossOriginSharingPolicy.ALLOW : CrossOriginSharingPolicy.DENY);
  }

  @Override
  public String toString() {
    final StringBuilder builder = new StringBuilder();
    builder.append("ResourceTemplatesScore [score=");
    builder.append(this.score);
    builder.append("]");
    return builder.toString();
  }
}
