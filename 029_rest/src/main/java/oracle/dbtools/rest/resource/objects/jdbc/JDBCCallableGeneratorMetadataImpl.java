/*
 * Implements callable metadata by wrapping a general object metadata instance and delegating
 * almost every accessor to it. It adds only the argument set, the call text and a name-to-alias
 * map. The constructor computes that map once from the arguments. The nested Builder wraps a
 * general metadata builder, collects arguments in a set builder, and creates the wrapper only in
 * build(). ArgumentImpl wraps a generator member plus a binding mode, and its builder follows the
 * same wrap-and-forward pattern. getAlias answers from the precomputed map for arguments in this
 * instance's set and defers everything else to the wrapped metadata.
 */
package oracle.dbtools.rest.resource.objects.jdbc;

import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import oracle.dbtools.common.aliasing.AliasProvider;
import oracle.dbtools.common.aliasing.Aliasable;
import oracle.dbtools.common.aliasing.AliasingGenerator;
import oracle.dbtools.common.immutables.ImmutableSet;
import oracle.dbtools.common.immutables.Immutables;
import oracle.dbtools.common.stmt.ParameterAccess;
import oracle.dbtools.http.routes.RoutePattern;
import oracle.dbtools.plugin.api.pagination.PaginationMetadata;
import oracle.dbtools.plugin.api.pagination.PaginationStrategy;
import oracle.dbtools.raptor.datatypes.BindingMode;
import oracle.dbtools.raptor.datatypes.DataType;
import oracle.dbtools.rest.resource.generator.ResourceGeneratorMetadata;
import oracle.dbtools.rest.resource.generator.ResourceGeneratorParameter;
import oracle.dbtools.rest.resource.modules.ResourceHandlerContent;

public class JDBCCallableGeneratorMetadataImpl implements JDBCCallableGeneratorMetadata {
  /**
   * Filled once in the constructor and never updated afterwards; getAlias looks up argument
   * aliases here by argument name.
   */
  private final Map<String,String> argumentAliasing;
  private final Set<Argument> arguments;
  /**
   * Wrapped metadata that answers every accessor not specific to callables, including object type,
   * pattern, content and parameters.
   */
  private final JDBCObjectGeneratorMetadata metadata;
  private final String objectCall;
  
  JDBCCallableGeneratorMetadataImpl(JDBCObjectGeneratorMetadata metadata,
                                    String objectCall,
                                    Set<Argument> arguments)
  {
    this.metadata = metadata;
    this.arguments = arguments;
    this.objectCall = objectCall;
    // Aliases are derived from the argument set exactly as passed in, so they reflect the
    // arguments present at construction.
    this.argumentAliasing = AliasingGenerator.ALIASINGGENERATOR.generateAliasings(AliasingGenerator.NAME2ALIASING, arguments);
  }
  
  @Override
  public String alias() {
    return metadata.alias();    
  }

  @Override
  public String aliasing() {
    return metadata.aliasing();
  }

  @Override
  public Iterable<String> allowedOrigins() {
    return metadata.allowedOrigins();
  }

  @Override
  public Set<Argument> arguments() {
    return arguments;    
  }
  
  @Override
  public ResourceHandlerContent content() {
    return metadata.content();
  }
  
  @Override
  public String describedBy() {
    return metadata.describedBy();
  }

  @Override
  public boolean editable() {
    return metadata.editable();
  }

  /**
   * Compares only the argument set and the wrapped metadata; objectCall and the alias map take no
   * part, so two instances differing only in call text are equal.
   */
  @Override
  public boolean equals(Object obj) {
    if (this == obj)
      return true;
    if (obj == null)
      return false;
    if (getClass() != obj.getClass())
      return false;
    JDBCCallableGeneratorMetadataImpl other = (JDBCCallableGeneratorMetadataImpl) obj;
    if (arguments == null) {
      if (other.arguments != null)
        return false;
    } else if (!arguments.equals(other.arguments))
      return false;
    if (metadata == null) {
      if (other.metadata != null)
        return false;
    } else if (!metadata.equals(other.metadata))
      return false;
    return true;
  }
  
  @Override
  public String etag() {
    return metadata.etag();
  }
  
  /**
   * An argument gets its alias from argumentAliasing only when this instance's set contains it.
   * Argument equality is by name, so any argument with a matching name qualifies. Non-arguments
   * and unmatched arguments fall through to the wrapped metadata.
   */
  @Override
  public String getAlias(Aliasable aliasable) {
    if (aliasable instanceof Argument) {
      Argument col = (Argument)aliasable;
      if (arguments.contains(col)) {
        return AliasingGenerator.getAlias(argumentAliasing, col.name());      
      }
    }
    return metadata.getAlias(aliasable);    
  }  

  /**
   * Uses the same two fields as equals, so instances that are equal also hash alike.
   */
  @Override
  public int hashCode() {
    final int prime = 31;
    int result = 1;
    result = prime * result + ((arguments == null) ? 0 : arguments.hashCode());
    result = prime * result + ((metadata == null) ? 0 : metadata.hashCode());
    return result;
  }
  
  @Override
  public boolean hasMetadata() {
    return metadata.hasMetadata();
  }
  
  @Override
  public Set<String> ignoredFields() {
    return metadata.ignoredFields();
  } 
  
  @Override
  public boolean includeKeyFields() {
    return metadata.includeKeyFields();
  }  
    
  @Override
  public Set<String> keyFields() {
    return metadata.keyFields();
  }

  /**
   * The arguments serve as this metadata's members, so generic member iteration sees exactly the
   * argument set.
   */
  @Override
  public Iterable<? extends Argument> members() {
    return arguments();
  }

  /**
   * Rebuilds from the current state so the copy starts with the same call text and arguments; the
   * builder's constructor first sets the object type to PROCEDURE, so the wrapped metadata's own
   * type is set again afterwards.
   */
  @Override
  public Builder modify() {
    return new Builder(metadata.modify())
      .objectType(metadata.objectType())
      .objectCall(objectCall)
      .arguments(arguments);
  }
  
  @Override
  public String objectCall() {
    return objectCall;
  }
  
  @Override
  public String objectName() {
    return metadata.objectName();
  }
  
  @Override
  public JDBCObjectType objectType() {
    return metadata.objectType();
  }
  
  @Override
  public PaginationMetadata pagination() {
    return metadata.pagination();
  }

  @Override
  public Iterable<ResourceGeneratorParameter> parameters() {
    return metadata.parameters();    
  }
  
  @Override
  public RoutePattern pattern() {
    return metadata.pattern();
  }
  
  @Override
  public String resourceBundle() {
    return metadata.resourceBundle();
  }  
  
  @Override
  public String sourceType() {
    return metadata.sourceType();
  }
  
  /**
   * Arguments are printed through argsToString, so each one shows the alias this instance assigns
   * rather than its raw aliasing setting.
   */
  @Override
  public String toString() {
    StringBuilder builder = new StringBuilder();
    builder.append("JDBCObjectCallGeneratorMetadataImpl [metadata=");
    builder.append(metadata);
    builder.append(", arguments=");
    builder.append(argsToString(arguments.iterator()));
    builder.append("]");
    return builder.toString();
  }

  @Override
  public boolean uses(String parameterName) {
    return metadata.uses(parameterName);
  }
  
  /**
   * Formats like a collection's default text. For two arguments A and B, it gives "[Argument
   * [name=A, ...], Argument [name=B, ...]]", and an empty iterator gives "[]". The endless loop
   * exits from inside, right after appending the last element and the closing bracket.
   */
  private String argsToString(Iterator<Argument> it) {
    if (! it.hasNext())
      return "[]";

    StringBuilder sb = new StringBuilder();
    sb.append('[');
    for (;;) {
      Argument e = it.next();
      sb.append(e.toString(this));
      if (!it.hasNext())
        return sb.append(']').toString();
      sb.append(',').append(' ');
    }
  }

  /**
   * Starts an argument from a fresh member builder with no binding mode chosen yet.
   */
  public static Argument.Builder argumentBuilder() {
    return ArgumentImpl.builder();
  }

  /**
   * Starts from a fresh general metadata builder; the constructor below makes PROCEDURE the
   * initial object type and leaves the call text null.
   */
  public static JDBCCallableGeneratorMetadata.Builder builder() {
    return new Builder(JDBCObjectGeneratorMetadataImpl.builder());
  }

  /**
   * Keeps the binding mode itself and reads name, type, datatype and aliasing from the wrapped
   * member.
   */
  private static class ArgumentImpl implements JDBCCallableGeneratorMetadata.Argument {
    private final BindingMode bindingMode;
    
    private final JDBCObjectGeneratorMember member;

    ArgumentImpl(JDBCObjectGeneratorMember member,
                 BindingMode bindingMode)
    {
      this.member = member;
      this.bindingMode = bindingMode;
    }

    @Override
    public String aliasing() {
      return member.aliasing();
    }
    
    @Override
    public BindingMode bindingMode() {
      return bindingMode;
    }
    
    @Override
    public DataType datatype() {
      return member.datatype();
    }

    @Override
    public ParameterAccess direction() {
      // Derived on every call from the binding mode, so no separate direction is stored.
      return ParameterAccess.value(bindingMode());
    }
    
    /**
     * Arguments are equal by name alone; binding mode, type and aliasing are ignored, so a Set
     * treats two arguments with the same name as duplicates.
     */
    @Override
    public boolean equals(Object obj) {
      if (this == obj)
        return true;
      if (obj == null)
        return false;
      if (getClass() != obj.getClass())
        return false;
      ArgumentImpl other = (ArgumentImpl) obj;
      if (name() == null) {
        if (other.name() != null)
          return false;
      } else if (!name().equals(other.name()))
        return false;
      return true;
    }

    /**
     * Matches the name-only equality; with a null name, the result is 31 * 1 + 0 = 31.
     */
    @Override
    public int hashCode() {
      final int prime = 31;
      int result = 1;
      result = prime * result + ((name() == null) ? 0 : name().hashCode());
      return result;
    }

    /**
     * Copies the member's builder and reapplies the stored binding mode, so the new builder starts
     * from this argument's full state.
     */
    @Override
    public final Argument.Builder modify() {
      return new Builder(member.modify())
        .access(bindingMode);
    }

    @Override
    public String name() {
      return member.name();
    }
    
    @Override
    public String toString() {
      StringBuilder builder = new StringBuilder();
      builder.append("Argument [name=");
      builder.append(name());
      builder.append(", aliasing=");
      builder.append(aliasing());
      builder.append(", type=");
      builder.append(type());
      builder.append("]");
      return builder.toString();
    }
    
    /**
     * Asks the given context for the alias, such as the owning metadata's getAlias, instead of
     * printing the raw aliasing setting.
     */
    @Override
    public String toString(AliasProvider context) {
      StringBuilder builder = new StringBuilder();
      builder.append("Argument [name=");
      builder.append(name());
      builder.append(", alias=");
      builder.append(context.getAlias(this));
      builder.append(", type=");
      builder.append(type());
      builder.append("]");
      return builder.toString();
    }

    @Override
    public Class<?> type() {
      return member.type();
    }

    public static Argument.Builder builder() {
      return new Builder(JDBCObjectGeneratorMemberImpl.builder());
    }

    /**
     * bindingMode stays null until one of the access methods is called, and build passes whatever
     * value it holds at that point.
     */
    private static class Builder implements Argument.Builder {
      private final JDBCObjectGeneratorMember.Builder member;
      private BindingMode bindingMode;

      private Builder(JDBCObjectGeneratorMember.Builder member) {
        super();
        this.member = member;
      }

      @Override
      public Builder access(BindingMode bindingMode) {
        this.bindingMode = bindingMode;
        return this;
      }

      @Override
      public Builder access(ParameterAccess access) {
        // Converted to a binding mode on entry, so only the binding mode is stored and direction()
        // rederives the access later.
        this.bindingMode = access.asBindingMode();
        return this;
      }

      @Override
      public Builder aliasing(String aliasing) {
        member.aliasing(aliasing);
        return this;
      }

      @Override
      public Argument build() {
        // The wrapped member is built here, so name and type settings take effect only on build.
        return new ArgumentImpl(member.build(), bindingMode);
      }
      
      @Override
      public Builder name(String name) {
        member.name(name);
        return this;
      }
  
      @Override
      public Builder type(DataType datatype) {
        member.type(datatype);
        return this;
      }
    
      @Override
      public Builder type(Class<?> type) {
        member.type(type);
        return this;      
      }
    }
  }

  /**
   * Every general setting is forwarded to the wrapped metadata builder; only the arguments and the
   * call text are held here.
   */
  private static class Builder implements JDBCCallableGeneratorMetadata.Builder {
    private final ImmutableSet.Builder<Argument> arguments;
    private final JDBCObjectGeneratorMetadata.Builder metadata;
    private String objectCall;
    
    Builder(JDBCObjectGeneratorMetadata.Builder metadata) {
      super();
      this.metadata = metadata;
      this.arguments = Immutables.sets().builder();
      // PROCEDURE is the default type; modify() sets objectType again after construction so a
      // copied instance keeps its own type.
      this.metadata.objectType(JDBCObjectType.PROCEDURE);
      this.objectCall = null;
    }

    @Override
    public Builder add(Iterable<ResourceGeneratorParameter> parameters) {
      metadata.add(parameters);
      return this;
    }
    
    @Override
    public Builder add(ResourceGeneratorParameter parameter) {
      metadata.add(parameter);
      return this;
    }

    @Override
    public Builder aliasing(String aliasing) {
      metadata.aliasing(aliasing);
      return this;
    }
    
    @Override
    public Builder allowedOrigins(String... origins) {
      metadata.allowedOrigins(origins);
      return this;      
    }
    
    @Override
    public Builder argument(Argument argument) {
      arguments.add(argument);
      return this;
    }
    
    @Override
    public Builder arguments(Iterable<Argument> arguments) {
      // Adds every argument from the iterable to the same set builder that argument(Argument)
      // uses.
      this.arguments.add(arguments);
      return this;      
    }

    @Override
    public JDBCCallableGeneratorMetadata build() {
      // Builds the wrapped metadata and freezes the argument set, then the constructor computes
      // the alias map from those arguments.
      return new JDBCCallableGeneratorMetadataImpl(metadata.build(), objectCall, arguments.build());
    }
    
    @Override
    public Builder content(CharSequence content) {
      metadata.content(content);
      return this;
    }

    @Override
    public Builder content(ResourceHandlerContent content) {
      metadata.content(content);
      return this;
    }
    
    @Override
    public Builder describedBy(String describedBy) {
      metadata.describedBy(describedBy);
      return this;
    }
    
    @Override
    public Builder editable(boolean editable) {
      metadata.editable(editable);
      return this;
    }
    
    @Override
    public Builder etag(String etag) {
      metadata.etag(etag);
      return this;
    }
    
    @Override
    public Builder hasMetadata(boolean hasMetadata) {
      metadata.hasMetadata(hasMetadata);
      return this;
    }
    
    @Override
    public Builder ignoredFields(Iterable<String> ignoredFields) {
      metadata.ignoredFields(ignoredFields);
      return this;
    }
    
    @Override
    public Builder includeKeyFields(boolean includeKeyFields) {
      metadata.includeKeyFields(includeKeyFields);
      return this;      
    }

    @Override
    public Builder keyFields(Iterable<String> keyFields) {
      metadata.keyFields(keyFields);
      return this;      
    }

    @Override
    public Builder objectCall(String objectCall) {
      this.objectCall = objectCall;
      return this;
    }

    @Override
    public Builder objectName(String objectName) {
      metadata.objectName(objectName);
      return this;      
    }
    
    @Override
    public Builder objectType(JDBCObjectType objectType) {
      metadata.objectType(objectType);
      return this;
    }

    @Override
    public Builder pagination(int limit, PaginationStrategy strategy) {
      metadata.pagination(limit, strategy);
      return this;
    }
    
    @Override
    public Builder pagination(PaginationMetadata pagination) {
      metadata.pagination(pagination);
      return this;
    }
    
    @Override
    public Builder pattern(RoutePattern pattern) {
      metadata.pattern(pattern);
      return this;
    }
    
    @Override
    public Builder remove(String parameterName) {
      metadata.remove(parameterName);
      return this;      
    }

    /**
     * The declared return type is the general ResourceGeneratorMetadata.Builder, so methods
     * chained after this call see only that interface.
     */
    @Override
    public ResourceGeneratorMetadata.Builder resourceBundle(String resourceBundle) {
      metadata.resourceBundle(resourceBundle);
      return this;      
    }  
    
    @Override
    public Builder sourceType(String sourceType) {
      metadata.sourceType(sourceType);
      return this;
    }    
    
  }
}
