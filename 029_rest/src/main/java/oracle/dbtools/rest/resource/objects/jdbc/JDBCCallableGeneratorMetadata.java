/*
 * Describes generator metadata for a callable database object. On top of the general object
 * metadata, it carries a set of arguments and the text used to call the object. Each argument adds
 * a binding mode and a parameter direction to a generator member. modify() hands back a builder
 * for a new value, and each builder override narrows its return type. As a result, chained calls
 * keep the callable-specific methods such as argument and objectCall in reach.
 */
package oracle.dbtools.rest.resource.objects.jdbc;

import java.util.Set;

import oracle.dbtools.common.stmt.ParameterAccess;
import oracle.dbtools.http.routes.RoutePattern;
import oracle.dbtools.plugin.api.pagination.PaginationMetadata;
import oracle.dbtools.plugin.api.pagination.PaginationStrategy;
import oracle.dbtools.raptor.datatypes.BindingMode;
import oracle.dbtools.raptor.datatypes.DataType;
import oracle.dbtools.rest.resource.generator.ResourceGeneratorParameter;
import oracle.dbtools.rest.resource.modules.ResourceHandlerContent;

public interface JDBCCallableGeneratorMetadata extends JDBCObjectGeneratorMetadata {
  /**
   * One entry in the callable's argument list: a generator member with a name, type and aliasing,
   * plus how its value is bound.
   */
  public interface Argument extends JDBCObjectGeneratorMember {
    public BindingMode bindingMode();
    
    /**
     * In the implementation shown, this is computed from bindingMode() on each call, so the two
     * never disagree.
     */
    public ParameterAccess direction();

    @Override
    public Builder modify();
    
    public interface Builder extends JDBCObjectGeneratorMember.Builder {
      @Override
      public Builder aliasing(String aliasing);

      /**
       * Both access overloads set the same single value in the implementation, so whichever is
       * called last decides the argument's binding mode.
       */
      public Builder access(BindingMode bindingMode);
      
      public Builder access(ParameterAccess access);
      
      @Override
      public Builder name(String name);
      
      @Override
      public Builder type(DataType datatype);
      
      @Override
      public Builder type(Class<?> type);
      
      @Override
      public Argument build();
    }
  }
  
  public interface Builder extends JDBCObjectGeneratorMetadata.Builder {
    @Override
    public Builder add(Iterable<ResourceGeneratorParameter> parameters);

    @Override
    public Builder add(ResourceGeneratorParameter parameter);

    @Override
    public Builder aliasing(String aliasing);

    public Builder argument(Argument argument);

    public Builder arguments(Iterable<Argument> arguments);
    
    @Override
    public JDBCCallableGeneratorMetadata build();

    @Override
    public Builder content(CharSequence content);

    @Override
    public Builder content(ResourceHandlerContent content);

    @Override
    public Builder editable(boolean editable);

    @Override
    public Builder etag(String etag);

    @Override
    public Builder hasMetadata(boolean hasMetadata);
    
    @Override
    public Builder ignoredFields(Iterable<String> ignoredFields);
    
    @Override
    public Builder includeKeyFields(boolean includeKeyFields);

    @Override
    public Builder keyFields(Iterable<String> keyFields);
    
    /**
     * Call text has no counterpart on the parent builder; it is kept only by the callable builder.
     */
    public Builder objectCall(String objectCall);

    @Override
    public Builder objectName(String objectName);    
    
    @Override
    public Builder objectType(JDBCObjectType objectType);
    
    @Override
    public Builder pagination(int limit, PaginationStrategy strategy);

    @Override
    public Builder pagination(PaginationMetadata pagination);
    
    @Override
    public Builder pattern(RoutePattern pattern);
    
    @Override
    public Builder remove(String parameterName);    

    @Override
    public Builder sourceType(String sourceType);
  }
  
  /**
   * Arguments in the order and uniqueness given by the built set; the implementation treats two
   * arguments with the same name as equal.
   */
  public Set<Argument> arguments();
  
  @Override
  public Builder modify();

  public String objectCall();
}
