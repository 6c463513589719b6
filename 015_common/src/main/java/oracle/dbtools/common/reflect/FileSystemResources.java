/*
 * Maps relative resource paths onto files beneath a root directory and exposes each through the
 * FileResource operations using java.nio.file.Files. Resolution happens in get without touching
 * the disk, so a handle can be obtained for a file that does not exist yet.
 */
package oracle.dbtools.common.reflect;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * {@link FileResourceFactory} that uses the file system.
 */
final class FileSystemResources implements FileResourceFactory {
  
  private final Path root;

  
  FileSystemResources(Path root) {
    this.root = root;
  }
  
  @Override
  public FileResource get(String path) throws IOException {
    // Path.resolve returns path itself when it is absolute rather than placing it under root.
    Path file = root.resolve(path);
    return new Resource(path, file);
  }
  
  
  private final static class Resource implements FileResource {

    private final Path file;
    private final String path;
    
    
    public Resource(String path, Path file) {
      this.path = path;
      this.file = file;
    }
    
    @Override
    public boolean delete() throws IOException {
      // Files.delete throws NoSuchFileException for a missing file, so this either returns true or
      // throws.
      Files.delete(file);
      return true;
    }
    
    @Override 
    public boolean exists() {
      return Files.exists(file);
    }
    
    @Override
    public InputStream inputStream() throws IOException {
      return Files.newInputStream(file);
    }

    @Override
    public long lastModified() {
      try {
        return Files.getLastModifiedTime(file).toMillis();
      } catch (IOException e) {
        // The signature here declares no checked exception, so a read failure, e.g. for a missing
        // file, surfaces as an unchecked exception.
        throw new IllegalStateException(e);
      }
    }

    @Override
    public OutputStream outputStream() throws IOException {
      // Missing parent directories are created first, so writing a new nested path such as
      // a/b/c.txt succeeds; the stream then creates or truncates the file.
      Files.createDirectories(file.getParent());
      return Files.newOutputStream(file);
    }

    @Override
    public String path() {
      return path;
    }

  
  }

  
}
