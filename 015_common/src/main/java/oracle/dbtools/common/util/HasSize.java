/*
 * Derives isEmpty from size, so implementers supply only size.
 */
package oracle.dbtools.common.util;

public interface HasSize extends MaybeEmpty
{
  @Override
  public default boolean isEmpty()
  {
    return 0 == size();
  }

  public int size();
}
