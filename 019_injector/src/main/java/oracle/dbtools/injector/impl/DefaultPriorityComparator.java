/*
 * Orders classes alphabetically by canonical name; anonymous, local and other classes without one
 * come before named ones, and two such classes compare equal.
 */
package oracle.dbtools.injector.impl;

import java.util.Comparator;

class DefaultPriorityComparator implements Comparator<Class<?>>
{
  @Override
  public int compare(Class<?> o1, Class<?> o2)
  {
    int diff = 0;
    final String s1 = o1.getCanonicalName();
    final String s2 = o2.getCanonicalName();

    // Types without a canonical name sort first
    if (s1 == null)
    {
      if (s2 != null)
      {
        diff = -1;
      }
    }
    else if (s2 == null)
    {
      diff = 1;
    }
    else
    {
      diff = s1.compareTo(s2);
    }

    return diff;
  }
}
