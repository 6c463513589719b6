/*
 * Implements a generator member by wrapping a DataIdentifier and adding an aliasing string, so
 * name, data type and Java type all come from the wrapped identifier. Instances are created only
 * through the nested builder: builder() starts from an empty identifier builder, while modify()
 * starts from the current identifier's builder and copies the aliasing. Both fields are final, so
 * a change always goes through modify() and build() and yields a new instance.
 */
package oracle.dbtools.rest.resource.objects.jdbc;

import oracle.dbtools.common.aliasing.AliasProvider;
import oracle.dbtools.common.stmt.DataIdentifier;
import oracle.dbtools.common.stmt.DataIdentifierImpl;
import oracle.dbtools.raptor.datatypes.DataType;

public class JDBCObjectGeneratorMemberImpl implements JDBCObjectGeneratorMember
{
  private final DataIdentifier dataIdentifier;
  private final String aliasing;

  private JDBCObjectGeneratorMemberImpl(DataIdentifier dataIdentifier, String aliasing)
  {
    this.dataIdentifier = dataIdentifier;
    this.aliasing = aliasing;
  }

  public final DataIdentifier identifier()
  {
    return this.dataIdentifier;
  }

  @Override
  public final String name()
  {
    return this.dataIdentifier.name();
  }

  @Override
  public final DataType datatype()
  {
    return this.dataIdentifier.datatype();
  }

  @Override
  public final Class<?> type()
  {
    return this.dataIdentifier.type();
  }

  @Override
  public final String aliasing()
  {
    return this.aliasing;
  }

  @Override
  public String toString()
  {
    StringBuilder builder = new StringBuilder();
    builder.append("JDBCObjectGeneratorMember [dataIdentifier=");
    builder.append(this.dataIdentifier);
    builder.append(", aliasing=");
    builder.append(aliasing());
    builder.append("]");
    return builder.toString();
  }

  /**
   * The alias context is ignored, and the output is the same as toString().
   */
  @Override
  public String toString(AliasProvider context)
  {
    return toString();
  }


  @Override
  public final JDBCObjectGeneratorMember.Builder modify()
  {
    // Copies the aliasing explicitly, because only the identifier's state travels through its own
    // modify() builder.
    return new JDBCObjectGeneratorMemberImpl.Builder(this.dataIdentifier.modify())
      .aliasing(this.aliasing);
  }

  public static JDBCObjectGeneratorMember.Builder builder()
  {
    return new Builder(DataIdentifierImpl.builder());
  }

  /**
   * Private, so callers only ever hold it through the interface type returned by builder() and
   * modify().
   */
  private static class Builder implements JDBCObjectGeneratorMember.Builder
  {
    /**
     * The name and type setters forward to this inner builder, while aliasing is held here and
     * stays null unless it is set.
     */
    private DataIdentifier.Builder dataIdentifier;
    private String aliasing;

    private Builder(DataIdentifier.Builder dataIdentifier)
    {
      this.dataIdentifier = dataIdentifier;
    }

    @Override
    public JDBCObjectGeneratorMember build()
    {
      // Builds the wrapped identifier at this point, pairing it with whatever aliasing is
      // currently held.
      return new JDBCObjectGeneratorMemberImpl(this.dataIdentifier.build(), this.aliasing);
    }

    @Override
    public Builder name(String name)
    {
      this.dataIdentifier.name( name);
      return this;
    }

    @Override
    public Builder aliasing(String aliasing)
    {
      this.aliasing = aliasing;
      return this;
    }

    @Override
    public Builder type(Class<?> type)
    {
      this.dataIdentifier.type( type);
      return this;
    }

    @Override
    public Builder type(DataType datatype)
    {
      this.dataIdentifier.type( datatype);
      return this;
    }
  }
}
