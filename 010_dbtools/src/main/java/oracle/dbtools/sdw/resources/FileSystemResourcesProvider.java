/*
 * Serves Resource objects from the local file system. get(Object) converts its key to a string and
 * passes it to get(String), which normalizes the path against a sandbox rooted at "/" and asks
 * FileUtils for the file's URL. getAll walks a directory tree and returns every regular file it
 * finds.
 */
package oracle.dbtools.sdw.resources;

import java.io.IOException;
import java.net.URI;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.stream.Stream;

import javax.inject.Inject;

import oracle.dbtools.common.UnrecoverableException;
import oracle.dbtools.common.resources.Resource;
import oracle.dbtools.common.uri.URISandbox;
import oracle.dbtools.common.util.URIs;
import oracle.dbtools.common.utils.FileUtils;
import oracle.dbtools.plugin.api.di.annotations.Provides;

@Provides
public class FileSystemResourcesProvider implements FileSystemResources
{
    @Inject
    public FileSystemResourcesProvider()
    {
    }
    
    @Override
    public Resource get(Object key)
    {
        // A null key is rejected with NullPointerException rather than being turned into the
        // string "null".
        if (key == null)
            throw new NullPointerException();
        
        return get(key.toString());
    }
    
    @Override
    public Resource get(String path)
    {
        path = normalize(path);
        URL url =  FileUtils.getFile(path).getURL();
        // If no URL is available for the path, get returns null instead of a Resource.
        if (url == null)
        {
            return null;
        }
        
        return new FileSystemResource(path, url);
    }
    
    @Override
	public Iterable<Resource> getAll(String path) {
    	List<Resource> resources = new ArrayList<Resource>();  

    	try {		    
		    // Files.walk visits the start path and all of its subdirectories; the filter drops
		    // directories and other entries that are not regular files. Unlike get, the path is
		    // used as given, not normalized.
		    Stream<Path> stream = Files.walk(Paths.get(path))
		                                 .filter(entry -> Files.isRegularFile(entry));
		
		    Iterator<Path> iter = stream.iterator();
			while(iter.hasNext()){
				Path current = iter.next();
				URI uri = current.toUri();
				
				if(uri != null){
					// Each resource is given its own file's path.
					Resource resource = new FileSystemResource(current.toString(), uri.toURL());
		            resources.add(resource);
				}
			}
        } catch (IOException e) {
            // Any IOException, such as a missing start directory, is rethrown through
            // UnrecoverableException, so callers see no checked exception.
            throw UnrecoverableException.unrecoverable(e);
        }

		return resources;
	}
    
    private static String normalize(String path)
    {
        // Resolves the path inside the sandbox rooted at "/"; a null result means the path is
        // rejected with IllegalArgumentException carrying the path.
        final URI uri = ROOT.uri(path);
        if (uri == null)
            throw new IllegalArgumentException(path);
        
        return uri.getPath();
    }
    
    private static final URISandbox ROOT = URISandbox.sandbox(URIs.create("/"));
}
