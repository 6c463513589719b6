/*
 * An annotation processor that gathers the binary names of classes marked with the Service
 * annotation type and writes them, one per line, to a resource in the class output. In each
 * ordinary round it reloads any resource already there into a shared sorted set and adds the types
 * annotated in that round. In the final round it writes the whole set out.
 */
package oracle.dbtools.common.service.apt;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Writer;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

import javax.annotation.processing.AbstractProcessor;
import javax.annotation.processing.Filer;
import javax.annotation.processing.RoundEnvironment;
import javax.annotation.processing.SupportedAnnotationTypes;
import javax.lang.model.SourceVersion;
import javax.lang.model.element.Element;
import javax.lang.model.element.TypeElement;
import javax.lang.model.util.Elements;
import javax.tools.FileObject;
import javax.tools.StandardLocation;

/**
 * Service Processor. 
 */
@SupportedAnnotationTypes(ConfigProcessor.ANNOTATION_TYPE)
public class ConfigProcessor extends AbstractProcessor {

    @Override
    public SourceVersion getSupportedSourceVersion() {
        return SourceVersion.latest();
    }
    
    @Override // AbstractProcessor
    public boolean process(Set<? extends TypeElement> annotations, RoundEnvironment roundEnv) {
        // processingOver is true only in the last round, when no new annotated sources can appear,
        // so the resource is written once from the complete set.
        if (roundEnv.processingOver()) {
            generateServices(processingEnv.getFiler());
        }
        else {
            Elements elements = processingEnv.getElementUtils();
            TypeElement service = elements.getTypeElement(ANNOTATION_TYPE);
            // Check if we already have a service list.
            loadExisting(processingEnv.getFiler());
            
            // Search for @Service annotation in this compilation run
            for (Element element : roundEnv.getElementsAnnotatedWith(service)) {
                TypeElement type = TypeElement.class.cast(element);
                // Binary names mark nested classes with a dollar sign, for example Outer$Inner,
                // rather than a dot.
                services.add(elements.getBinaryName(type).toString());
            }
        }
        // Returning true claims the annotation, so later processors are not asked to handle it.
        return true;
    }
    
    private void generateServices(Filer filer) {
        // When no services were found, no resource is created at all.
        if (services.isEmpty()) {
            return;
        }

        Writer w = null;
        FileObject file = null;
        try {
            // An empty package name places the file at SERVICE_PATH relative to the root of the
            // class output.
            file = filer.createResource(StandardLocation.CLASS_OUTPUT, "", SERVICE_PATH);
            w = file.openWriter();
            for (String service : services) {
                w.write(service);
                w.write("\n");
            }
        }
        catch (IOException e) {
            throw new RuntimeException(e);
        }
        finally {
            close(w);
        }
    }

    private void loadExisting(Filer filer) {
        FileObject file = null;
        BufferedReader r = null;
        String line;
        try {
            file = filer.getResource(StandardLocation.CLASS_OUTPUT, "", SERVICE_PATH);
            r = new BufferedReader(new InputStreamReader(file.openInputStream(), "UTF-8"));
            while ((line = r.readLine()) != null) {
                services.add(line);
            }
        }
        catch (IOException e) {
            // A missing or unreadable resource is not an error; the set keeps whatever it already
            // holds.
            return;
        }
        finally {
            // The reader stays null if opening failed, which close tolerates.
            close(r);
        }
    }
    
    private static void close(Closeable closeable) {
        try {
            if (closeable != null) {
                closeable.close();
            }
        }
        catch (IOException e) {
            throw new RuntimeException(e);
        }
    }
    
    /**
     * The set persists across rounds, and a TreeSet keeps entries sorted and unique, so reloading
     * lines already added creates no duplicates.
     */
    private final SortedSet<String> services = new TreeSet<String>();
    
    public static final String SERVICE_PATH = "META-INF/oracle.dbtools.common.services";
    static final String ANNOTATION_TYPE = "oracle.dbtools.common.service.model.Service";
}
