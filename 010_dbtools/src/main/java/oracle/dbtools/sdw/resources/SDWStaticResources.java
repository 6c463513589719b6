/*
 * Chooses, once in the constructor, which Resources will serve static content, and delegates both
 * get methods to that choice. A file-system container rooted at the sdw.dev.doc.root property is
 * used only when that property is set and SDW_DEV_MODE is true. Otherwise a class-loader container
 * based at "sdw-content/" is used. getType reports which branch was taken.
 */
package oracle.dbtools.sdw.resources;

import java.util.Properties;

import javax.inject.Inject;

import oracle.dbtools.common.reflect.ClassLoaderResources;
import oracle.dbtools.common.resources.Resource;
import oracle.dbtools.common.resources.Resources;
import oracle.dbtools.common.resources.ResourcesContainer;
import oracle.dbtools.plugin.api.di.annotations.Provides;

@Provides(SDWStaticResources.class)
public class SDWStaticResources implements Resources
{
    @Inject
    public SDWStaticResources(FileSystemResources filesystemResources,
                                           ClassLoaderResources classLoaderResources)
    {
        // The injected constructor reads the JVM system properties; the other constructor accepts
        // any Properties.
        this(System.getProperties(), filesystemResources, classLoaderResources);
    }
    
    public SDWStaticResources(Properties properties,
                                           FileSystemResources filesystemResources,
                                           ClassLoaderResources classLoaderResources)
    {
        final String docRootPath = properties.getProperty(DEV_DOC_ROOT_PROPERTY);
        // Both conditions are required: with the property unset, or with dev mode off, the
        // class-loader branch is taken.
        if (docRootPath != null && SDW_DEV_MODE)
        {
            resources = ResourcesContainer.builder(filesystemResources).base(docRootPath).build();
            type = Type.FILESYSTEM;
        }
        else
        {
            resources = ResourcesContainer.builder(classLoaderResources).base(SDW_INTERNAL_CONTENT_PATH).build();
            type = Type.CLASSLOADER;
        }
    }
    
    @Override
    public Resource get(Object key)
    {
        return resources.get(key);
    }
    
    @Override
    public Resource get(String identifier)
    {
        return resources.get(identifier);
    }

    public enum Type {CLASSLOADER, FILESYSTEM};
    
    public Type getType()
    {
        return type;
    }
    
    private final Resources resources;
    private final Type type;
    private static final String DEV_DOC_ROOT_PROPERTY = "sdw.dev.doc.root";
    private static final String SDW_INTERNAL_CONTENT_PATH = "sdw-content/";
    private static final Boolean SDW_DEV_MODE = Boolean.parseBoolean("false");
}
