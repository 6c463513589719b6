package oracle.dbtools.common.util;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.Writer;
import java.net.URI;
import java.nio.file.DirectoryStream;
import java.nio.file.FileVisitResult;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.nio.file.attribute.PosixFileAttributeView;
import java.nio.file.attribute.PosixFileAttributes;
import java.nio.file.attribute.PosixFilePermission;
import java.util.Set;
import java.util.StringTokenizer;

import oracle.dbtools.common.UnrecoverableException;

/**
 * Static file helpers. File-based operations go through a replaceable FileSystem, while Path-based
 * ones call java.nio directly.
 */
public abstract class Files
{
  /**
   * Backing store for the File-based helpers; setFileSystem swaps it, and a null argument restores
   * the operating-system default.
   */
  public interface FileSystem
  {
    File createTempFile( String prefix, String suffix, File folder ) throws IOException;

    File file( String path );

    InputStream inputStream( File file ) throws IOException;

    OutputStream outputStream( File file ) throws IOException;

    Reader reader( File file ) throws IOException;

    Writer writer( File file, boolean append ) throws IOException;
  }
  
  private Files() {}
  
  public static void copy( final File dst, final File src ) throws IOException
  {
    copy(dst, src, false);
  }
  
  /**
   * When dst is an existing file, src must also be a file or an IllegalArgumentException is
   * thrown. Otherwise dst is treated as a folder: a file src is copied into it by name, and a
   * folder src is copied recursively. Hidden entries are skipped unless copyHidden is set.
   */
  public static void copy( final File dst, final File src, final boolean copyHidden ) throws IOException
  {
    if ( dst.isFile() )
    {
      if ( src.isFile() )
        copyFile(dst, src);
      else
        throw new IllegalArgumentException(src.getAbsolutePath());
    }
    else
    {
      if ( src.isFile() )
      {
        final File dstFile = file(dst, src.getName());
        copyFile(dstFile, src);
      }
      else
      {
        // listFiles returns null when src is neither a file nor a readable folder, and then this
        // loop throws NullPointerException.
        for ( final File file : src.listFiles() )
        {
          boolean hidden = file.isHidden();
          boolean copy = !hidden || copyHidden;
          
          if ( copy )
          {
            final String name = file.getName();
            final File dstFile = file(dst, name);

            if ( file.isFile() )
              copyFile(dstFile, file);
            else
              copy(dstFile, file, copyHidden);
          }
        }
      }
    }
  }
  
  public static void copy( final Path dst, final Path src ) throws IOException
  {
    copy(dst, src, false);
  }
  
  /**
   * Same rules as the File version; the directory stream is closed even when a child copy fails.
   */
  public static void copy( final Path dst, final Path src, final boolean copyHidden ) throws IOException
  {
    if ( isFile(dst) )
    {
      if ( isFile(src) )
        copyFile(dst.toFile(), src.toFile());
      else
        throw new IllegalArgumentException(src.toAbsolutePath().toString());
    }
    else
    {
      if ( isFile(src) )
      {
        final String fileName = src.getFileName().toString();
        final Path dstFile = dst.resolve(fileName);
        copyFile(dstFile.toFile(), src.toFile());
      }
      else
      {
        try ( DirectoryStream<Path> children = java.nio.file.Files.newDirectoryStream(src) )
        {
          for ( final Path file : children )
          {
            boolean hidden = java.nio.file.Files.isHidden(file);
            boolean copy = !hidden || copyHidden;
            
            if ( copy )
            {
              final String fileName = file.getFileName().toString();
              final Path dstFile = dst.resolve(fileName);
  
              if ( isFile(file) )
                copyFile(dstFile.toFile(), file.toFile());
              else
                copy(dstFile, file, copyHidden);
            }
          }
        }
      }
    }
  }
  
  public static void copyFile( final File dstFile, final File file ) throws IOException
  {
    // Both streams are closed even on failure; the output is flushed before it is closed.
    try ( final InputStream src = new BufferedInputStream(inputStream(file)) )
    {
      try ( OutputStream dst = new BufferedOutputStream(outputStream(dstFile)) )
      {
        StreamCopy.drain(src, dst);
        dst.flush();
      }
    }
  }
  
  public static void createFile( final Path file ) throws IOException
  {
    java.nio.file.Files.createFile(file);
  }
  
  public static void createParentFolder( final File file )
  {
    File parent = file.getParentFile();
    mkdirs(parent);
  }
  
  /**
   * Create a temp file after checking the syntax of its prefix and suffix.
   * 
   * @param prefix the filename prefix
   * @param suffix the filename suffix
   * @param folder the enclosing folder
   * @return the temp file
   * @throws IOException if the prefix or suffix is invalid or the file cannot be created
   */
  public static File createTempFile( final String prefix, final String suffix, final File folder ) throws IOException
  {
    FilePathSyntax.check(prefix);
    FilePathSyntax.check(suffix);
    return fileSystem.createTempFile(prefix, suffix, folder);
  }
  
  /**
   * Create a new enclosing temp folder for the given prefixed name.
   * 
   * <p>This utility method uses {@link Identifiers#randomIdentifier()} to create a random suffix
   * to prevent third party collisions.</p>
   * 
   * @param parent the parent folder
   * @param prefix the name of this enclosing temp folder
   * @return the enclosing folder for this temp file
   * @throws IOException
   */
  public static File createTempFolder( final File parent, final String prefix ) throws java.io.IOException
  {
    FilePathSyntax.check(prefix);

    // The folder name is the checked prefix followed by a random identifier.
    final StringBuilder name = new StringBuilder(prefix);
    
    // generate random identifier to defend against attack
    StringBuilder randomIdentifier = new StringBuilder(Identifiers.randomIdentifier());
    
    // Trailing periods are stripped because FilePathSyntax rejects names ending in a period.
    while ( randomIdentifier.charAt(randomIdentifier.length() - 1) == '.' )
      randomIdentifier.deleteCharAt(randomIdentifier.length() - 1);

    name.append(randomIdentifier);
    
    final File folder = file(parent, name.toString());
    Files.mkdirs(folder);
    return folder;
  }
  
  /**
   * Deletes depth first and stops at the first child that fails, returning false. The folder's own
   * delete result is not checked. Returns true for null or a missing path.
   */
  public static boolean delete( final File path )
  {
    boolean succeeded = true;
    
    if ( (null != path)  &&  path.exists() )
    {
      if ( path.isDirectory()  &&  !java.nio.file.Files.isSymbolicLink(path.toPath()) )
      {
        final File[] children = path.listFiles();
        
        // listFiles can return null for an unreadable folder, which makes this loop throw.
        for ( File child : children )
        {
          succeeded = delete(child);
          
          if ( !succeeded )
            break;
        }
        
        if ( succeeded )
          path.delete();
        
        return succeeded;
      }
      else
        succeeded = path.delete();
    }
    
    return succeeded;
  }
  
  /**
   * Each entry is given owner read, write and execute permission before deletion so protected
   * entries can still be removed. Any IOException stops the walk and yields false, possibly after
   * part of the tree is deleted.
   */
  public static boolean delete( final Path path )
  {
    boolean succeeded = true;
    
    try
    {
      if ( (null != path)  &&  java.nio.file.Files.exists(path) )
      {
        if ( java.nio.file.Files.isDirectory(path) )
          java.nio.file.Files.walkFileTree(path, new SimpleFileVisitor<Path>()
          {
            @Override
            public FileVisitResult postVisitDirectory( Path dir, IOException exc ) throws IOException
            {
              ownerReadWriteExecute(dir);
              java.nio.file.Files.delete(dir);
              return FileVisitResult.CONTINUE;
            }
  
            @Override
            public FileVisitResult visitFile( Path file, BasicFileAttributes attrs ) throws IOException
            {
              if ( !attrs.isSymbolicLink() )
                ownerReadWriteExecute(file);
              java.nio.file.Files.delete(file);
              return FileVisitResult.CONTINUE;
            }
          });
        else
          java.nio.file.Files.delete(path);
      }
    }
    catch (IOException e)
    {
      succeeded = false;
    }
    
    return succeeded;
  }
  
  public static boolean exists( final Path file )
  {
    return java.nio.file.Files.exists(file);
  }
    
  public static boolean isDirectory( final Path path )
  {
    return java.nio.file.Files.isDirectory(path);
  }
    
  public static boolean isReadable( final Path path )
  {
    return java.nio.file.Files.isReadable(path);
  }
    
  /**
   * Create a file based on its parent and the supplied path.
   * 
   * @param parent The parent path
   * @param path The file path 
   * 
   * @return The file object
   * @throws NullPointerException Thrown if the path is {@code null}
   */
  public static File file( final File parent, final String path )
  {
    // Interpolate variables
    final String p = replaceVariables(path);
   
    final File tmp = new File(parent, p);
    return file(tmp.getPath());
  }
  
  /**
   * Creates the file.
   * 
   * @param path The path of the file requested.
   * 
   * @return The file
   * 
   * @throws NullPointerException Thrown if the path is {@code null}
   */
  public static File file( String path )
  {
    if ( null == path )
      throw new NullPointerException("Path is required");
    
    // Strip trailing '/' or '\'
    while ( (path.endsWith("/") || path.endsWith("\\")) && path.length() > 1 )
    {
      path = path.substring(0, path.length() - 1);
    }
    
    // Interpolate variables
    path = replaceVariables(path);
    
    // Throws IllegalArgumentException when the variable-expanded path fails FilePathSyntax.
    checkLegal(path);
    
    return fileSystem.file(path);
  }
  
  private static void checkLegal( final String path )
  {
    try
    {
      FilePathSyntax.check(path);
    }
    catch ( IOException e )
    {
      if ( e instanceof FilePathSyntaxException )
      {
        FilePathSyntaxException fpse = (FilePathSyntaxException)e;
        LOG.warning("File path syntax error: " + fpse.error() + ", path: " + fpse.path());
      }
      throw new IllegalArgumentException(e);
    }
  }
  
  /**
   * Both parts are expanded and checked here, and the child is expanded and checked again inside
   * file(File, String).
   */
  public static File file( final String parent, final String path )
  {
    final String fixedParent = replaceVariables(parent);
    checkLegal(fixedParent);
    final String fullPath = replaceVariables(path);
    checkLegal(fullPath);
    final File file = fileSystem.file(fixedParent);
    return file(file, fullPath);
  }
  
  public static File file( final URI uri )
  {
    // Only absolute, hierarchical file URIs with no authority, query or fragment are accepted.
    if ( !uri.isAbsolute() )
      throw new IllegalArgumentException("URI is not absolute");
    
    if ( uri.isOpaque() )
      throw new IllegalArgumentException("URI is not hierarchical");
    
    final String scheme = uri.getScheme();
    
    if( (null == scheme) || !scheme.equalsIgnoreCase("file") )
      throw new IllegalArgumentException("URI scheme is not \"file\"");

    if ( uri.getAuthority() != null )
      throw new IllegalArgumentException("URI has an authority component");
        
    if ( uri.getFragment() != null )
      throw new IllegalArgumentException("URI has a fragment component");
        
    if ( uri.getQuery() != null )
      throw new IllegalArgumentException("URI has a query component");
    
    final String p = URIs.path(uri);
    checkLegal(p);
    return file(p);
  }
  
  /**
   * Gets the index of the given path from the file object
   * 
   * @param f File object
   * @param path Path string to search within the file object
   * 
   * @return identical to what would be returned by String#indexOf
   */
  public static int indexOfPath(final File f, String path) {
      // Replace all forward slashes with the system dependant separator
      path = path.replace("/", File.separator);
      
      // Obtain the file objects absolute path as a String
      String absPath = f.getAbsolutePath();
      
      // Search for the path in the absolute path and return the index of that
      return absPath.indexOf(path);
  }
  
  public static InputStream inputStream( final File file ) throws IOException
  {
    return fileSystem.inputStream(file);
  }
  
  public static InputStream inputStream( final Path file ) throws IOException
  {
    return java.nio.file.Files.newInputStream(file);
  }
  
  public static long lastModified( final Path file ) throws IOException
  {
    // Returns -1 for a missing file instead of throwing.
    return exists(file) ? java.nio.file.Files.getLastModifiedTime(file).toMillis() : -1L;
  }

  /**
   * Ensures that the given path exists and is a directory.
   *
   * @param file The path of the directory requested.  If the path exists and
   * it is not a directory, or it is {@code null}, then this method returns
   * immediately and has no effect.  Otherwise the requested directory and all
   * missing parent directories are created.
   */
  public static void mkdirs( final File file )
  {
    // Any result from mkdirs is ignored, so a failure here stays silent.
    if ( (file != null) && !file.exists() )
      file.mkdirs();
  }
  
  /**
   * Ensures that the given path exists and is a directory.
   *
   * @param file The path of the directory requested.  If the path exists and
   * it is not a directory, or it is {@code null}, then this method returns
   * immediately and has no effect.  Otherwise the requested directory and all
   * missing parent directories are created.
   */
  public static void mkdirs( final Path file ) throws IOException
  {
    if ( (file != null) && !java.nio.file.Files.exists(file) )
      java.nio.file.Files.createDirectories(file);
  }
  
  public static OutputStream outputStream( final File file ) throws IOException
  {
    if ( !file.exists() )
    {
      // ensure the parent folder exists, but not necessarily the file
      mkdirs(file.getParentFile());
    }
    
    return fileSystem.outputStream(file);
  }
  
  public static OutputStream outputStream( final Path file ) throws IOException
  {
    if ( !java.nio.file.Files.exists(file) )
    {
      // ensure the parent folder exists, but not necessarily the file
      mkdirs(file.getParent());
    }
    
    return java.nio.file.Files.newOutputStream(file);
  }
  
  public static void ownerReadWrite( final Path path ) throws IOException
  {
    // With POSIX permissions, access is set to exactly owner read and write. Otherwise every
    // access is cleared for all users first, then read and write are granted back to the owner
    // alone.
    final boolean supportsPosix = path.getFileSystem().supportedFileAttributeViews().contains("posix");
    
    if ( supportsPosix )
    {
      final Set<PosixFilePermission> permission = Arrays.asSet(
        PosixFilePermission.OWNER_READ,
        PosixFilePermission.OWNER_WRITE);
      
      java.nio.file.Files.setPosixFilePermissions(path, permission);
    }
    else
    {
      final File file = path.toFile();
      
      file.setReadable(false, false);
      file.setWritable(false, false);
      file.setExecutable(false, false);
      
      file.setReadable(true, true);
      file.setWritable(true, true);
    }
  }

  /**
   * Read+ Write + execute permission to owner
   * @param path
   * @throws IOException
   */
  public static void ownerReadWriteExecute( final Path path ) throws IOException
  {
    final boolean supportsPosix = path.getFileSystem().supportedFileAttributeViews().contains("posix");

    if ( supportsPosix )
    {
      final Set<PosixFilePermission> permission = Arrays.asSet(
              PosixFilePermission.OWNER_READ,
              PosixFilePermission.OWNER_WRITE,
              PosixFilePermission.OWNER_EXECUTE);

      java.nio.file.Files.setPosixFilePermissions(path, permission);
    }
    else
    {
      final File file = path.toFile();

      file.setReadable(false, false);
      file.setWritable(false, false);
      file.setExecutable(false, false);

      file.setReadable(true, true);
      file.setWritable(true, true);
      file.setExecutable(true, true);
    }
  }

  public static Reader reader( final File file ) throws IOException
  {
    return fileSystem.reader(file);
  }
  
  public static Reader reader( final Path file ) throws IOException
  {
    return java.nio.file.Files.newBufferedReader(file);
  }
  
  public static URI uri( final File file )
  {
    try
    {
      return file.getCanonicalFile().toURI();
    }
    catch ( IOException e )
    {
      throw UnrecoverableException.unrecoverable(e);
    }
  }

  public static void writable( final Path path, final boolean writable ) throws IOException
  {
    final boolean supportsPosix = path.getFileSystem().supportedFileAttributeViews().contains("posix");
    
    if ( supportsPosix )
    {
      // Starts from the current permission set so only owner write changes.
      final PosixFileAttributeView posixView = java.nio.file.Files.getFileAttributeView(path, PosixFileAttributeView.class);
      final PosixFileAttributes attrs = posixView.readAttributes();
      final Set<PosixFilePermission> permissions = attrs.permissions();
      
      if ( writable )
        permissions.add(PosixFilePermission.OWNER_WRITE);
      else
        permissions.remove(PosixFilePermission.OWNER_WRITE);
      
      posixView.setPermissions(permissions);
    }
    else
    {
      final File file = path.toFile();
      file.setWritable(writable);
    }
  }

  public static Writer writer( final File file ) throws IOException
  {
    return writer(file, false);
  }
  
  public static Writer writer( final File file, final boolean append ) throws IOException
  {
    if ( !file.exists() )
    {
      // ensure the parent folder exists, but not necessarily the file
      mkdirs(file.getParentFile());
    }
    
    return fileSystem.writer(file, append);
  }
  
  public static Writer writer( final Path file ) throws IOException
  {
    if ( !java.nio.file.Files.exists(file) )
    {
      // ensure the parent folder exists, but not necessarily the file
      mkdirs(file.getParent());
    }
    
    return java.nio.file.Files.newBufferedWriter(file);
  }
    
  static void setFileSystem( FileSystem fileSystem )
  {
    // null reinstates the default operating-system implementation.
    if ( null == fileSystem )
      fileSystem = new OSFileSystem();
    
    Files.fileSystem = fileSystem;
  }

  /**
   * Percent-encodes each segment while keeping its slashes. Spaces become %20 and tildes stay
   * literal. A leading drive segment such as "c:" becomes "C:", so its colon is not encoded. Empty
   * segments are dropped, so "a//b" yields "a/b".
   */
  static String uriSafe( final String path )
  {
    final boolean leadingSlash = path.startsWith("/");
    final boolean trailingSlash = path.endsWith("/");
    
    final StringBuilder b = new StringBuilder();
    
    if ( leadingSlash )
      b.append('/');
    
    final StringTokenizer st = new StringTokenizer(path, "/");
    int segmentCount = 0;
    
    while ( st.hasMoreTokens() )
    {
      final String segment = st.nextToken();
      String encoded = URLEncoding.encode(segment).replace("+", "%20").replace("%7E", "~");
      
      // convert normalized windows drive letter to uppercase
      if ( (0 == segmentCount)  &&  segment.length() == 2  &&  (segment.charAt(1) == ':') )
      {
        char driveLetter = Character.toUpperCase(segment.charAt(0));
        
        if ( driveLetter >= 'A' && driveLetter <= 'Z' )
          encoded = "" + driveLetter + ":";
      }
      
      b.append(encoded);
      
      if ( st.hasMoreTokens() )
        b.append('/');
      
      ++segmentCount;
    }
    
    if ( trailingSlash )
      b.append('/');
    
    return b.toString();
  }

  private static final boolean isFile( final Path path )
  {
    return java.nio.file.Files.isRegularFile(path);
  }

  /**
   * Replaces "${name}" with the system property of that name; undefined names are left as written.
   * An unclosed "${" ends the loop with the rest kept as written. The result uses only forward
   * slashes, with runs of slashes collapsed into one, for example "a\\\\b" becomes "a/b".
   */
  private static String replaceVariables( final String text )
  {
    if ( null == text )
      return null;
    
    final StringBuilder b = new StringBuilder();
    int start = 0;
    int end = text.indexOf("${");
    
    while ( end != -1 )
    {
      b.append(text.substring(start, end));
      start = end;
      end = text.indexOf('}', end + 2);
      
      if ( end != -1 )
      {
        final String variable = text.substring(start + 2, end);
        final String value = System.getProperty(variable);
        
        if ( null == value )
        {
          // Prop not defined. Add unchanged
          b.append(text.substring(start, end + 1));
        }
        else
        {
          // Prop defined. Use value
          b.append(value);
        }
        
        // Start again after end of replaced variable
        start = end + 1; 
        
        // Find next variable to interpolate
        end = text.indexOf("${", start);
      }
    }
    
    b.append(text.substring(start));
    final String literal = b.toString();
    // normalize separators and collapse repeated slashes
    final String result = literal.replace('\\', '/').replaceAll("//*", "/");
    
    return result;
  }

  private static FileSystem fileSystem = new OSFileSystem();
  private static Log LOG = Log.get(Files.class);
  
  private static class OSFileSystem implements FileSystem
  {
    @Override
    public File createTempFile( final String prefix, final String suffix, final File folder ) throws IOException
    {
      return File.createTempFile(prefix, suffix, folder);
    }

    @Override
    public File file( final String path )
    {
      return new File(path);
    }

    @Override
    public InputStream inputStream( final File file ) throws IOException
    {
      return new FileInputStream(file);
    }

    @Override
    public OutputStream outputStream( final File file ) throws IOException
    {
      return new FileOutputStream(file);
    }

    @Override
    public Reader reader( final File file ) throws IOException
    {
      return new FileReader(file);
    }

    @Override
    public Writer writer( final File file, final boolean append ) throws IOException
    {
      return new FileWriter(file, append);
    }
  }
}
