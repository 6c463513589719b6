package oracle.dbtools.common.reflect;

import oracle.dbtools.common.resources.Resources;

/**
 * The {@link Resources} found on the class path.
 */
public interface ClassLoaderResources extends Resources {
}
