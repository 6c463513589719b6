/*
 * Read-only description of an XML resource module: its name, URI prefix, templates, page size,
 * publication and enablement settings, allowed origins and hooks. A fluent Builder sets each
 * property and adds templates, either one at a time or from an iterable, then produces the module
 * with build.
 */
package oracle.dbtools.rest.resource.modules.xml;

import java.util.List;

public interface XMLResourceModule {

  public static interface Builder {
    
    public Builder add (Iterable<? extends XMLResourceTemplate> template);
    
    public Builder add (XMLResourceTemplate template);
    
    XMLResourceModule build ();
    
    public Builder describedBy (String describedBy);
    
    public Builder disabledBy (String... disabledBy);
    
    /**
     * Takes a plain array, unlike disabledBy and originsAllowed, so callers must pass an array and
     * not a list of loose arguments.
     */
    public Builder enabledBy (String[] enabledBy);

    public Builder enabledByCondition (String enabledByCondition);
    
    public Builder introducedSince (String introducedSince);
    
    public Builder name (String name);
    
    public Builder originsAllowed (String... originsAllowed);
    
    public Builder pageSize (int pageSize);
    
    public Builder parsingSchema (String parsingSchema);

    public Builder preHook (String preHook);
    
    public Builder published (boolean published);
    
    public Builder removedSince (String removedSince);
    
    Builder resourceBundle (String resourceBundle);
    
    public Builder uriPrefix (String uriPrefix);

  }
  
  String describedBy ();
  
  List<String> disabledBy ();
  
  List<String> enabledBy ();
  
  String enabledByCondition ();
  
  String introducedSince ();
  
  String name();
  
  List<String> originsAllowed ();
  
  /**
   * Default page size for handlers whose own page size is -1; XMLPaginationMetadata turns a result
   * of 0 or less into no pagination.
   */
  int pageSize ();
  
  String parsingSchema();
  
  String preHook ();

  boolean published ();
  
  String removedSince ();
  
  String resourceBundle ();
  
  /**
   * Templates of this module, each holding its URI pattern, priority and handlers.
   */
  Iterable<? extends XMLResourceTemplate> templates();
  
  String uriPrefix ();
  
}
