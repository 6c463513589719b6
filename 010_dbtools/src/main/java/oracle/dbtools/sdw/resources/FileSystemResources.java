/*
 * Resources that can also list every file found under a base path.
 */
package oracle.dbtools.sdw.resources;

import oracle.dbtools.common.resources.Resource;
import oracle.dbtools.common.resources.Resources;

public interface FileSystemResources extends Resources
{
    Iterable<Resource> getAll(String base);

}
