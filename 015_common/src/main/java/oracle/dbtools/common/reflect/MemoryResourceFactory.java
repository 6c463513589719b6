/*
 * Keeps generated resources in memory instead of on disk, handing out the same FileResourceFactory
 * for every output location, so all locations share one path-keyed map. A resource is registered
 * on first lookup. It counts as existing only after an output stream opened on it has been closed,
 * which is when its bytes and timestamp are stored.
 */
package oracle.dbtools.common.reflect;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;
import java.util.TreeMap;

import javax.tools.StandardLocation;

public class MemoryResourceFactory implements FileResourceFactoryFactory {
  
  @Override
  public FileResourceFactory factoryFor(StandardLocation location) {
    return factory;
  }

  private final Factory factory = new Factory();
  private final class Factory implements FileResourceFactory {
    @Override
    public FileResource get(String path) throws IOException {
      // Repeated lookups of one path return the same MemoryResource, so content written through
      // one handle is visible through another.
      MemoryResource resource = resources.get(path);
      if(resource == null) {
        resource = new MemoryResource(path);
        resources.put(path, resource);
      }
      return resource;
    }
  }
  
  private boolean delete(String path) {
    // Removal drops only the map entry; the next get for this path yields a fresh resource with no
    // content. Returns true even when the path was absent.
    resources.remove(path);
    return true;
  }
  
  private final Map<String, MemoryResource> resources = new TreeMap<String, MemoryResource>();

  private final class MemoryResource implements FileResource {
    
    private byte[] content;
    private long lastModified;
    private final String path;

    public MemoryResource(String path) {
      this.path = path;
    }

    @Override
    public boolean delete() {
      return MemoryResourceFactory.this.delete(path);
    }

    @Override
    public boolean exists() {
      return content != null;
    }

    @Override
    public InputStream inputStream() throws IOException {
      if(!exists()) {
        throw new FileNotFoundException(path);
      }
      return new ByteArrayInputStream(content);
    }

    @Override
    public long lastModified() {
      // Stays 0 until the first close of an output stream.
      return lastModified;
    }
        
    

    @Override
    public OutputStream outputStream() throws IOException {
      return new ByteArrayOutputStream() {
        @Override
        public void close() throws IOException {
          lastModified = System.currentTimeMillis();
          content = this.toByteArray();
        }
      };
    }

    @Override
    public String path() {
      return path;
    }
    
    
  }

}
