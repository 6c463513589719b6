/*
 * Implements the "static" command, which writes a web archive holding only deployment descriptors.
 * Each descriptor template is read from the classpath and filled with the location argument and
 * the normalized context path. It is added to an in-memory zip under the same path. The zip is
 * then streamed to a file named after the context path, and the resulting path is printed.
 */
package oracle.dbtools.installer.config;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

import oracle.dbtools.common.util.Files;
import oracle.dbtools.common.util.NullOrEmpty;
import oracle.dbtools.common.util.StreamCopy;
import oracle.dbtools.common.util.Template;
import oracle.dbtools.common.util.URLEncoding;
import oracle.dbtools.common.zip.ZipBuilder;
import oracle.dbtools.plugin.api.cmdline.CommandProvider;
import oracle.dbtools.plugin.api.cmdline.annotations.Argument;
import oracle.dbtools.plugin.api.cmdline.annotations.Command;
import oracle.dbtools.plugin.api.cmdline.annotations.Option;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.i18n.annotations.TranslatableText;

@Provides
@Command(
        name = "static",
        description = @TranslatableText(type = SetupMessages.class, id = "STATIC_DESCRIPTION"),
        options = {
                @Option(name = "context-path", description = @TranslatableText(type = SetupMessages.class, id = "STATIC_CONTEXT_PATH"))
        },
        arguments = {
                @Argument(name = "location", description = @TranslatableText(type = SetupMessages.class, id = "STATIC_LOCATION"))
        }
)
public class StaticResources implements CommandProvider {
    @Override
    public void execute(Map<String, Object> values) throws Exception {
        // An absent or empty option falls back to "/i".
        String contextPath = (String) values.get("context-path");
        if (NullOrEmpty.nullOrEmpty(contextPath)) {
            contextPath = DEFAULT_CONTEXT_PATH;
        }
        // Normalizing after the fallback means "ords/" becomes "/ords" and "/" becomes "", the
        // root context.
        contextPath = normalizeContextPath(contextPath);
        String location = (String) values.get("location");
        Map<String, String> params = new HashMap<>();
        params.put("location", location);
        params.put("context-path", contextPath);

        ZipBuilder zip = ZipBuilder.builder();
        // Each template is loaded relative to this class's package, since the paths have no
        // leading slash, and stored in the zip under the bare path.
        for (String path : RESOURCE_PATHS) {
            String encoded = parse(path, params);
            zip.addEntry(path, StreamCopy.toInputStream(encoded));
        }

        try (InputStream zipped = zip.build()) {
            File war = Files.file(warName(contextPath));
            try (OutputStream out = Files.outputStream(war)) {
                StreamCopy.drain(zipped, out);
                System.out.printf("%s \n", SetupMessages.format("STATIC_COMPLETE", war.getCanonicalPath(), contextPath, location));
                out.flush();
            }
        }
    }

    private String warName(String contextPath) {
        // The root context "" still needs a file name, so it gets "i.war" while the descriptors
        // keep "".
        if (contextPath.isEmpty()) {
            contextPath = DEFAULT_CONTEXT_PATH;
        }
        // Remove leading '/' to get war file name
        contextPath = contextPath.substring(1);
        // Drops the leading slash and URL-encodes the rest, so "/ords" becomes "ords.war".
        return URLEncoding.encode(contextPath) + ".war";
    }

    // Strips every trailing slash, then adds a leading slash unless the result is empty: "ords//"
    // gives "/ords" and "/" gives "".
    private String normalizeContextPath(String basePath) {
        while (basePath.endsWith("/")) {
            basePath = basePath.substring(0, basePath.length() - 1);
        }
        if (basePath.isEmpty()) {
            return basePath;
        }
        if (!basePath.startsWith("/")) {
            basePath = "/" + basePath;
        }
        return basePath;
    }

    private String parse(String path, Map<String, String> params) throws IOException {
        try (InputStream in = StaticResources.class.getResourceAsStream(path)) {
            String template = StreamCopy.string(in);
            Template t = new Template(template);
            return t.encode(params);
        }
    }

    // The same three paths serve as resource names and as zip entry names.
    private static final String[] RESOURCE_PATHS = {
              "WEB-INF/web.xml",
              "WEB-INF/weblogic.xml",
              "WEB-INF/sun-web.xml",
    };

    private static final String DEFAULT_CONTEXT_PATH = "/i";

}
