/*
 * Pairs a metadata type with its builder type: build() creates an instance, and modify() returns a
 * builder for an existing one.
 */
package oracle.dbtools.rest.resource.generator;

public interface BuildableGeneratorMetadata<B extends BuildableGeneratorMetadata.Builder>
{
  public static interface Builder<O extends BuildableGeneratorMetadata>
  {
    public O build();
  }
  
  public B modify();
}
