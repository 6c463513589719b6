/*
 * Declares a generator member: a data identifier (a name and a type) that also carries an aliasing
 * string, with a builder whose setters return this builder type so calls can be chained.
 */
package oracle.dbtools.rest.resource.objects.jdbc;

import oracle.dbtools.common.aliasing.Aliasable;
import oracle.dbtools.common.stmt.DataIdentifier;
import oracle.dbtools.raptor.datatypes.DataType;

public interface JDBCObjectGeneratorMember extends DataIdentifier, Aliasable
{
  public interface Builder extends DataIdentifier.Builder
  {
    @Override
    public JDBCObjectGeneratorMember build();

    @Override
    Builder name(String name);

    Builder aliasing(String aliasing);

    @Override
    Builder type(Class<?> type);

    @Override
    Builder type(DataType datatype);
  }

  @Override
  Builder modify();
}
