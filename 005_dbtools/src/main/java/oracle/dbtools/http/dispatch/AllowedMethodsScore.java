/*
 * Pairs a path-template dispatch match with the set of HTTP methods the matched template permits,
 * plus an optional GET handler score. The constructor passes type, priority, name, pattern and
 * overlap flag up to PatternDispatchScore and builds an upper-cased, sorted method set. common()
 * layers the pattern's settings over the dispatch metadata. adaptGetHandler wraps the GET handler
 * in a new score and leaves this one unchanged.
 */
package oracle.dbtools.http.dispatch;

import java.util.Optional;
import java.util.Set;
import java.util.TreeSet;
import java.util.function.Function;

import oracle.dbtools.dispatch.DispatchScore;

public class AllowedMethodsScore extends PatternDispatchScore
                                 implements DispatchScore, HasCommonMetaData, HasAllowedMethods
{
  private final Set<String>        allowedMethods;
  private final DispatchScore      getHandler;
  private final PathTemplateMetaData matchedPattern;
  private final DispatchMetaData   metadata;

  public AllowedMethodsScore(int priority, DispatchMetaData metadata, PathTemplateMetaData matchedPattern, DispatchScore getHandler) {
    super(metadata.type(), priority, matchedPattern.name(), matchedPattern.pattern(), matchedPattern.hasOverlaps());
    this.metadata = metadata;
    this.matchedPattern = matchedPattern;

    // A TreeSet keeps names sorted and drops duplicates after upper-casing, so get, GET and post
    // become [GET, POST], and equality compares the sets without regard to declaration order.
    Set<String> allowedMethods = new TreeSet<String>();
    for(int i=0; i<matchedPattern.methods().length; i++) {
      allowedMethods.add(matchedPattern.methods()[i].name().toUpperCase());
    }
    this.allowedMethods = allowedMethods;
    this.getHandler = getHandler;
  }
  
  /**
   * When there is no GET handler this returns itself and never calls the adaptor with null;
   * otherwise it builds a new score with the same priority, metadata and pattern around the
   * adapted handler.
   */
  public AllowedMethodsScore adaptGetHandler(Function<DispatchScore, ? extends DispatchScore> adaptor) {
    if ( getHandler == null )
      return this;
    
    DispatchScore adapted = adaptor.apply(getHandler);
    
    return new AllowedMethodsScore(priority(), metadata, matchedPattern, adapted);
  }
  
  @Override
  public Set<String> allowedMethods() {
    return allowedMethods;
  }

  /**
   * The pattern's values win where they are set, and unset ones fall back to the dispatch
   * metadata, following the child-over-parent rule of CommonMetaData.merge.
   */
  @Override
  public CommonMetaData common() {
    // Resolves method overrides, as appropriate.
    return matchedPattern.common().merge(metadata.common());
  }

  @Override
  public boolean equals(Object obj)
  {
    if ( this == obj )
      return true;
    // getHandler is not part of equality or hashCode, so two scores that differ only in their GET
    // handler compare equal.
    if ( !super.equals(obj) )
      return false;
    if ( getClass() != obj.getClass() )
      return false;
    AllowedMethodsScore other = (AllowedMethodsScore) obj;
    if ( allowedMethods == null ) {
      if ( other.allowedMethods != null )
        return false;
    }
    else if ( !allowedMethods.equals(other.allowedMethods) )
      return false;
    if ( matchedPattern == null ) {
      if ( other.matchedPattern != null )
        return false;
    }
    else if ( !matchedPattern.equals(other.matchedPattern) )
      return false;
    if ( metadata == null ) {
      if ( other.metadata != null )
        return false;
    }
    else if ( !metadata.equals(other.metadata) )
      return false;
    return true;
  }
  
  public Optional<DispatchScore> getHandler() {
    return Optional.ofNullable(getHandler);
  }
  
  public Object handle() {
    return metadata.handle();
  }

  @Override
  public int hashCode()
  {
    final int prime = 31;
    int result = super.hashCode();
    result = prime * result + ((allowedMethods == null) ? 0 : allowedMethods.hashCode());
    result = prime * result + ((matchedPattern == null) ? 0 : matchedPattern.hashCode());
    result = prime * result + ((metadata == null) ? 0 : metadata.hashCode());
    return result;
  }

  @Override
  public String toString()
  {
    return "AllowedMethodsScore "
         + "[allowedMethods=" + allowedMethods
         + ", matchedPattern=" + matchedPattern
         + ", metadata=" + metadata
         + "]";
  }
}
