/*
 * A resource for collections. Its builder redeclares every inherited setter except resourceBundle
 * so that each returns the collection builder and chained calls can still reach describedBy, which
 * only this builder adds.
 */
package oracle.dbtools.rest.resource;

public interface CollectionResource<T> extends Resource<T> {

  public interface Builder extends Resource.Builder {

    @Override
    public Builder includeKeyFields(boolean inKeyFields);

    @Override
    public Builder hasMetadata(boolean hasMetadata);

    @Override
    public Builder parent(String parent);

    @Override
    public Builder ignoreFields(String... ignoreFields);

    @Override
    public Builder ignoreFields(Iterable<String> ignoreFields);

    @Override
    public Builder keyFields(String... keyFields);

    @Override
    public Builder keyFields(Iterable<String> keyFields);

    @Override
    public Builder editable(boolean editable);

    public Builder describedBy(String describedBy);

  }

  /**
   * Returns the collection-specific builder rather than the base one, so describedBy stays
   * reachable.
   */
  public Builder modify();

}
