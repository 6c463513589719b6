/*
 * Describes the metadata for generating a resource from a database object: its name, its object
 * type, its aliasing and its members, on top of the general JDBC resource generator metadata. The
 * builder redeclares each inherited setter to return this builder type, so a chain can still reach
 * objectName, objectType and aliasing after an inherited call. modify() hands back such a builder
 * to derive changed copies.
 */
package oracle.dbtools.rest.resource.objects.jdbc;

import oracle.dbtools.plugin.api.pagination.PaginationMetadata;
import oracle.dbtools.plugin.api.pagination.PaginationStrategy;
import oracle.dbtools.rest.resource.generator.ResourceGeneratorParameter;
import oracle.dbtools.rest.resource.generator.json.JDBCResourceGeneratorMetadata;

public interface JDBCObjectGeneratorMetadata extends JDBCResourceGeneratorMetadata
{
  public interface Builder extends JDBCResourceGeneratorMetadata.Builder
  {
    @Override
    JDBCObjectGeneratorMetadata build();

    @Override
    JDBCObjectGeneratorMetadata.Builder add(Iterable<ResourceGeneratorParameter> parameters);

    @Override
    JDBCObjectGeneratorMetadata.Builder add(ResourceGeneratorParameter parameter);

    /**
     * The value set here is the one later returned by aliasing().
     */
    JDBCObjectGeneratorMetadata.Builder aliasing(String aliasing);

    @Override
    JDBCObjectGeneratorMetadata.Builder editable(boolean editable);

    @Override
    JDBCObjectGeneratorMetadata.Builder etag(String etag);

    @Override
    JDBCObjectGeneratorMetadata.Builder hasMetadata(boolean hasMetadata);

    @Override
    JDBCObjectGeneratorMetadata.Builder ignoredFields(Iterable<String> fields);

    @Override
    JDBCObjectGeneratorMetadata.Builder includeKeyFields(boolean includeKeyFields);

    @Override
    JDBCObjectGeneratorMetadata.Builder keyFields(Iterable<String> fields);

    JDBCObjectGeneratorMetadata.Builder objectName(String objectName);

    /**
     * Takes a JDBCObjectType value rather than raw type text, so callers must map the stored type
     * name first.
     */
    JDBCObjectGeneratorMetadata.Builder objectType(JDBCObjectType objectType);

    @Override
    JDBCObjectGeneratorMetadata.Builder pagination(int position, PaginationStrategy strategy);

    @Override
    JDBCObjectGeneratorMetadata.Builder pagination(PaginationMetadata metadata);

    @Override
    JDBCObjectGeneratorMetadata.Builder sourceType(String sourceType);
  }

  /**
   * @return the members of the object
   */
  Iterable<? extends JDBCObjectGeneratorMember> members();

  /**
   * @return the aliasing used for this object
   */
  String aliasing();

  /**
   * @return optional alternative alias
   *  see aliasing
   */
  String alias();
  /**
   * The database object's name that the resource is generated from.
   */
  String objectName();

  JDBCObjectType objectType();

  @Override
  JDBCObjectGeneratorMetadata.Builder modify();
}
