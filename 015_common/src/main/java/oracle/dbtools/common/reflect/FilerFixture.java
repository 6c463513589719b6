/*
 * Implements the annotation-processing Filer on top of a FileResourceFactoryFactory, so a
 * processor's generated sources and resources go wherever that factory stores them. Each location
 * gets one ResourcesFixture, created lazily by the first create call for it and kept in the
 * locations map. getResource can only find files in a location that some earlier create call has
 * opened. Generated source files are wrapped in JavaFileObjectFixture so callers receive a
 * JavaFileObject.
 */
package oracle.dbtools.common.reflect;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.Writer;
import java.net.URI;
import java.util.Map;
import java.util.TreeMap;

import javax.annotation.processing.Filer;
import javax.lang.model.element.Element;
import javax.lang.model.element.Modifier;
import javax.lang.model.element.NestingKind;
import javax.tools.FileObject;
import javax.tools.JavaFileManager;
import javax.tools.JavaFileObject;
import javax.tools.StandardLocation;

public class FilerFixture implements Filer {

  private final FileResourceFactoryFactory factory;
  
  public FilerFixture(FileResourceFactoryFactory factory) {
    this.factory = factory;
  }
  
  @Override
  public JavaFileObject createClassFile(CharSequence name, Element... originatingElements) throws IOException {
    AnnotationProcessorRuntime.unimplemented();
    return null;
  }

  @Override
  public FileObject createResource(JavaFileManager.Location location, CharSequence pkg, CharSequence relativeName,
      Element... originatingElements) throws IOException {
    if(pkg.length() > 0) {
      AnnotationProcessorRuntime.unimplemented();
    }
    // The first call for a location creates and registers its ResourcesFixture; later calls for
    // that location reuse it.
    ResourcesFixture resources = locations.get(location);
    if(resources == null) {
      FileResourceFactory factory = this.factory.factoryFor(StandardLocation.CLASS_OUTPUT);
      resources = new ResourcesFixture(factory);
      locations.put(location, resources);
    }
    return resources.create(relativeName.toString());
  }

  @Override
  public JavaFileObject createSourceFile(CharSequence name, Element... originatingElements) throws IOException {
    JavaFileManager.Location location = StandardLocation.SOURCE_OUTPUT;
    // A dotted type name maps to a relative source path, e.g. a.b.C becomes a/b/C.java.
    String relativeName = name.toString().replace('.', '/') + ".java";
    // Source files share the SOURCE_OUTPUT entry of the locations map, so a getResource for
    // SOURCE_OUTPUT can see them once one has been created.
    ResourcesFixture resources = locations.get(location);
    if(resources == null) {
      FileResourceFactory factory = this.factory.factoryFor(StandardLocation.SOURCE_OUTPUT);
      resources = new ResourcesFixture(factory);
      locations.put(location, resources);
    }
    // The created resource is wrapped so it reports itself as a Java source file.
    return new JavaFileObjectFixture(resources.create(relativeName.toString()));
  }

  @Override
  public FileObject getResource(JavaFileManager.Location location, CharSequence pkg, CharSequence relativeName)
      throws IOException {
    if(pkg.length() > 0) {
      AnnotationProcessorRuntime.unimplemented();
    }
    ResourcesFixture resources = locations.get(location);
    if(resources == null) {
      // Nothing has been created in this location yet, so there is no ResourcesFixture to look the
      // name up in.
      throw new FileNotFoundException(relativeName.toString());
    }
    return resources.get(relativeName.toString());
  }

  /**
   * A TreeMap needs mutually comparable keys; StandardLocation constants are enum values and
   * compare by declaration order.
   */
  private final Map<JavaFileManager.Location, ResourcesFixture> locations = new TreeMap<JavaFileManager.Location, ResourcesFixture>();
  
  
  /**
   * Forwards every file operation to the wrapped FileObject and answers the
   * JavaFileObject-specific queries with fixed values.
   */
  private static class JavaFileObjectFixture implements JavaFileObject {

    private final FileObject target;
    
    JavaFileObjectFixture(FileObject target) {
      this.target = target;
    }
    
    @Override
    public boolean delete() {
      return target.delete();
    }
    
    @Override 
    public Modifier getAccessLevel() {
      // Every generated source is reported as public and, below, as a top-level source, regardless
      // of its content.
      return Modifier.PUBLIC;
    }
    
    @Override
    public CharSequence getCharContent(boolean ignoreEncodingErrors) throws IOException {
      return target.getCharContent(ignoreEncodingErrors);
    }
    
    @Override 
    public JavaFileObject.Kind getKind() {
      return JavaFileObject.Kind.SOURCE;
    }
    
    @Override
    public long getLastModified() {
      return target.getLastModified();
    }
    
    @Override
    public String getName() {
      return target.getName();
    }
    
    @Override
    public NestingKind getNestingKind() {
      return NestingKind.TOP_LEVEL;
    }
    
    @Override
    public boolean isNameCompatible(String simpleName, JavaFileObject.Kind kind) {
      // Any simple name and kind are accepted as matching.
      return true;
    }
    
    @Override
    public InputStream openInputStream() throws IOException {
      return target.openInputStream();
    }
    
    @Override
    public OutputStream openOutputStream() throws IOException {
      return target.openOutputStream();
    }
    
    @Override
    public Reader openReader(boolean ignoreEncodingErrors) throws IOException {
      return target.openReader(ignoreEncodingErrors);
    }
    
    @Override
    public Writer openWriter() throws IOException {
      return target.openWriter();
    }
    
    @Override
    public URI toUri() {
      return target.toUri();
    }
    
  }
}
