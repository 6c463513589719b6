package oracle.dbtools.standalone;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;

import oracle.dbtools.common.di.FallbackLog;
import oracle.dbtools.common.util.Files;
import oracle.dbtools.common.util.SortedProperties;
import oracle.dbtools.plugin.api.logging.Log;

/**
 * Reads and writes standalone properties files. It keeps only keys named by this class's public
 * static final String fields, plus keys already in the file.
 */
public final class StandaloneProperties
{
    /**
     * Read a the properties from <tt>path</tt>
     * @param path the path to read from
     * @return the properties
     * @throws IOException
     */
    public Properties read(final Path path) throws IOException
    {
        // A file that does not exist gives empty properties rather than an error.
        final Properties rv = new SortedProperties();
        if(Files.exists(path))
        {
            try(final InputStream in = Files.inputStream(path))
            {
                rv.load(in);
            }
        }
        return rv;
    }
    
    /**
     * Write the legal properties to <tt>path</tt>.
     * @param props the properties written to <tt>path</tt>
     * @param path the path to write <tt>props</tt>
     * @throws IOException
     */
    public void write(final Properties props, final Path path) throws IOException
    {
        final Properties existing = read(path);
        // Keys already in the file stay allowed even if not legal. Their values still come from
        // props, so any key that props lacks is dropped on write.
        final Set<String> filter = new HashSet<>(getLegalProperties());
        filter.addAll(existing.stringPropertyNames());
        final Properties filtered = filter(props, filter);
        // Skips rewriting an unchanged file; otherwise store would write a fresh timestamp comment
        // each time.
        if(!existing.equals(filtered))
        {
            try(final OutputStream out = Files.outputStream(path))
            {
                filtered.store(out, null);
            }
        }
    }
    
    /**
     * Return a {@link Properties} with only the <tt>props</tt>
     * contain in <tt>keys</tt>
     * @param props the properties to filter
     * @param keys the keys to include
     * @return the subset of <tt>props</tt> contained in <tt>keys</tt>
     */
    Properties filter(final Properties props, final Set<String> keys)
    {
        final SortedProperties rv = new SortedProperties();
        for(final String key: keys)
        {
            final String value = props.getProperty(key);
            // Keys with no value in props, including its defaults, are left out rather than stored
            // as empty.
            if(value != null)
            {
                rv.put(key, value);
            }
        }
        return rv;
    }
    
    /**
     * Return the {@link #legalProperties}
     * @return the "legal" names
     *         of {@link Properties} for {@link Standalone}
     */
    Set<String> getLegalProperties()
    {
        return legalProperties;
    }
    
    /**
     * Collects the legal names by reflection. _INSTANCE is created before the property fields in
     * the text. That works only because every property field is a compile-time constant; a field
     * computed at runtime would still be null here and be skipped by the null check.
     */
    private StandaloneProperties(final Log log)
    {
        final Set<String> legalProperties = new TreeSet<>();
        for(final Field field: getClass().getDeclaredFields())
        {
            final int mod = field.getModifiers();
            if(Modifier.isPublic(mod) && Modifier.isStatic(mod) && Modifier.isFinal(mod) && String.class == field.getType())
            {
                field.setAccessible(true);
                try
                {
                    final Object value = field.get(null);
                    if(value != null)
                    {
                        legalProperties.add(value.toString());
                    }    
                }
                catch(IllegalArgumentException | IllegalAccessException e)
                {
                    // A field that cannot be read is logged at fine level and left out of the
                    // legal names.
                    log.fine(e);
                }
            }
        }
        this.legalProperties = legalProperties;
    }
    
    /**
     * Get the singleton instance 
     * @return the singleton instance
     */
    public static StandaloneProperties instance()
    {
        return _INSTANCE;
    }
    
    /** the names of the properties that are stored */
    private final Set<String> legalProperties;
    /** singleton instance */
    private static final StandaloneProperties _INSTANCE = new StandaloneProperties(FallbackLog.log());
    /* ----------------------------------------------------------------
     * static fields, one per property
     * ---------------------------------------------------------------- */
    private static final String _PREFIX = "standalone.";
    /** the standalone access.log path */
    public static final String ACCESS_LOG = _PREFIX + "access.log";
    /** the context path */
    public static final String CONTEXT_PATH = _PREFIX + "context.path";
    /** the doc root url */
    public static final String DOC_ROOT = _PREFIX + "doc.root";
    /** the port to start Standalone */
    public static final String PORT = "jetty.port";
    /** the list of bind hosts */
    public static final String BIND_HOSTS = _PREFIX + "binds";
    /** do not prompt for http vs https */
    public static final String SCHEME_DO_NOT_PROMPT = _PREFIX + "scheme.do.not.prompt";
    /** the secure port */
    public static final String SECURE_PORT = "jetty.secure.port";
    /** The SSL certificate */
    public static final String SSL_CERT = "ssl.cert";
    /** The jetty ssl host */
    public static final String SSL_CERT_HOST = "ssl.host";
    /** The jetty ssl cert key */
    public static final String SSL_CERT_KEY = "ssl.cert.key";
    /** The static resource context path */
    public static final String STATIC_CONTEXT_PATH = _PREFIX + "static.context.path";
    /** Do not prompt for static resource */
    public static final String STATIC_DO_NOT_PROMPT = _PREFIX + "static.do.not.prompt";
    /** The static resouce location */
    public static final String STATIC_PATH = _PREFIX + "static.path";
    /** The stop Standalone server timeout value */
    public static final String STOP_TIMEOUT = _PREFIX + "stop.timeout";
}
