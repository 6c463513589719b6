package oracle.dbtools.standalone;

import java.util.Map;

import javax.inject.Named;

import oracle.dbtools.common.util.Maps;
import oracle.dbtools.common.version.Version;
import oracle.dbtools.plugin.api.conf.ConfigurationSetting;
import oracle.dbtools.plugin.api.conf.TimeDuration;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.i18n.Translatable;

/**
 * {@link Configuration#settings()} for module <tt>oracle.dbtools.standalone</tt>
 */
@Provides
public abstract class StandaloneSettings 
{
    /**
     * Holds only static settings; no instances are created.
     */
    private StandaloneSettings()
    {
        // do nothing
    }

    private static final String _PREFIX = "standalone.";
    /** The standalone access.log path */
    public static final String ACCESS_LOG = _PREFIX + "access.log";
    /** The context path */
    public static final String CONTEXT_PATH = _PREFIX + "context.path";
    /** The doc root url */
    public static final String DOC_ROOT = _PREFIX + "doc.root";
    /** DB Development Tools Abbreviation */
    private static final String ABBREVIATION = Version.INSTANCE.getProductAbbreviation();
    /** the port to start Standalone */
    public static final String HTTP_PORT = _PREFIX + "http.port";
    /** the list of bind hosts */
    public static final String BIND_HOSTS = _PREFIX + "binds";
    /** do not prompt for http vs https */
    public static final String SCHEME_DO_NOT_PROMPT = _PREFIX + "scheme.do.not.prompt";
    /** the secure port */
    public static final String HTTPS_PORT = _PREFIX + "https.port";
    /** The HTTPS certificate */
    public static final String HTTPS_CERT = _PREFIX + "https.cert";
    /** The jetty ssl host */
    public static final String HTTPS_HOST = _PREFIX + "https.host";
    /** The jetty ssl cert key */
    public static final String HTTPS_KEY = _PREFIX + "https.cert.key";
    /** The static resource context path */
    public static final String STATIC_CONTEXT_PATH = _PREFIX + "static.context.path";
    /** Do not prompt for static resource */
    public static final String STATIC_DO_NOT_PROMPT = _PREFIX + "static.do.not.prompt";
    /** The static resource location */
    public static final String STATIC_PATH = _PREFIX + "static.path";
    /** The stop Standalone server timeout value */
    public static final String STOP_TIMEOUT = _PREFIX + "stop.timeout";
    

    /**
     * Settings built without a type are String-typed.
     */
    private static final ConfigurationSetting.Builder setting()
    {
        return setting(String.class);
    }

    private static final <T> ConfigurationSetting.Builder setting(Class<T> type)
    {
        // Every setting built here is global.
        return ConfigurationSetting.setting().type(type).global(true);
    }

    private static final <T> ConfigurationSetting.Builder setting(T defaultValue)
    {
        // The type follows the default value's runtime class, e.g. 8080 gives Integer and the stop
        // timeout gives TimeDuration. A null default falls back to String.
        return setting().type(null == defaultValue ? String.class : defaultValue.getClass()).defaultValue(defaultValue);
    }

    private static final Translatable message(final String messageId, final Object... arguments)
    {
        return StandaloneMessages.from(messageId, arguments);
    }

    /**
     * The description is looked up through StandaloneMessages under messageId, with the given
     * arguments.
     */
    private static final <T> ConfigurationSetting setting(T defaultValue, final String messageId, final Object... arguments)
    {
        return setting(defaultValue).description(message(messageId, arguments)).build();
    }

    /* ------------------------------------------------------------------------------------------------------------------------------------------
     * Non-Public or hidden settings 
     * ------------------------------------------------------------------------------------------------------------------------------------------ */
    @Named(ACCESS_LOG)
    private static final ConfigurationSetting _ACCESS_LOG = setting().description(message("ACCESS_LOG")).build();    
    /**
     * The default is "/" followed by the product abbreviation, which is read once during class
     * initialization.
     */
    @Named(CONTEXT_PATH)
    private static final ConfigurationSetting _CONTEXT_PATH = setting("/" + ABBREVIATION, "CONTEXT_PATH");
    /**
     * The "${config.url}" text is stored as is; nothing in this class expands it.
     */
    @Named(DOC_ROOT)
    private static final ConfigurationSetting _DOC_ROOT = setting("${config.url}/global/doc_root", "DOC_ROOT");
    @Named(HTTP_PORT)
    private static final ConfigurationSetting _HTTP_PORT = setting(8080, "HTTP_PORT");
    /**
     * The default binds to every IPv4 interface.
     */
    @Named(BIND_HOSTS)
    private static final ConfigurationSetting _BIND_HOSTS = setting("0.0.0.0", "BIND_HOSTS");
    @Named(HTTPS_PORT)
    private static final ConfigurationSetting _HTTPS_PORT = setting(8443, "HTTPS_PORT");
    /**
     * The certificate, key, access log and static path settings have no default value and are
     * String-typed.
     */
    @Named(HTTPS_CERT)
    private static final ConfigurationSetting _HTTPS_CERT = setting().description(message("SSL_CERT_PATH")).build();    
    @Named(HTTPS_KEY)
    private static final ConfigurationSetting _HTTPS_KEY = setting().description(message("SSL_CERT_KEY_PATH")).build();
    @Named(STATIC_CONTEXT_PATH)
    private static final ConfigurationSetting _STATIC_CONTEXT_PATH = setting("/i", "IMAGES_CONTEXT_PATH");
    @Named(STATIC_PATH)
    private static final ConfigurationSetting _STATIC_PATH = setting().description(message("APEX_IMAGES")).build();
    /**
     * Parsed once at class initialization; the default timeout is ten seconds.
     */
    @Named(STOP_TIMEOUT)
    private static final ConfigurationSetting _STOP_TIMEOUT = setting(TimeDuration.parse("10s"), "STOP_TIMEOUT");
    
    /** The un-modifiable {@link Map} of settings */
    private static final Map<String, ConfigurationSetting> THE_SETTINGS = ConfigurationSetting.settings(StandaloneSettings.class);
    /** The mapping between the new standalone.* property names and the old property names */
    private static final Map<String, String> LEGACY_SETTINGS_MAPPING = Maps.toMap(
            ACCESS_LOG, "standalone.access.log",
            CONTEXT_PATH, "standalone.context.path",
            DOC_ROOT, "standalone.doc.root",
            HTTP_PORT, "jetty.port",
            BIND_HOSTS, "standalone.binds",
            HTTPS_PORT, "jetty.secure.port",
            HTTPS_CERT, "ssl.cert",
            HTTPS_KEY, "ssl.cert.key",
            STATIC_CONTEXT_PATH, "standalone.static.context.path",
            STATIC_PATH, "standalone.static.path",
            STOP_TIMEOUT, "standalone.stop.timeout");
    /** The inverse of the above map */
    private static final Map<String, String> LEGACY_TO_CURRENT_MAPPING = Maps.toMap(
            "standalone.access.log", ACCESS_LOG,
            "standalone.context.path", CONTEXT_PATH,
            "standalone.doc.root", DOC_ROOT,
            "jetty.port", HTTP_PORT,
            "standalone.binds", BIND_HOSTS,
            "jetty.secure.port", HTTPS_PORT,
            "ssl.cert", HTTPS_CERT,
            "ssl.cert.key", HTTPS_KEY,
            "standalone.static.context.path", STATIC_CONTEXT_PATH,
            "standalone.static.path", STATIC_PATH,
            "standalone.stop.timeout", STOP_TIMEOUT);
    
    /**
     * Obtain the legacy setting name from <tt>setting</tt>
     * @param setting the standalone.* setting
     * @return null, if there is no legacy setting name
     */
    static String legacySettingName(final String setting)
    {
        // Returns null for HTTPS_HOST, SCHEME_DO_NOT_PROMPT and STATIC_DO_NOT_PROMPT, which have
        // no entry. Most entries map a name to itself because the current and legacy names
        // coincide. Only the ports, certificate and key differ, e.g. HTTP_PORT maps to
        // "jetty.port".
        return LEGACY_SETTINGS_MAPPING.get(setting);
    }
    
    /**
     * Obtain the new setting name that has replaced <tt>setting</tt>
     * @param  setting the {@link String} setting name to translate to the new name
     * @return null if there is no mapping, otherwise the new <tt>standalone.*</tt> name
     */
    public static final String legacyToCurrentName(final String setting)
    {
        // The reverse table is kept by hand, so any entry added to LEGACY_SETTINGS_MAPPING needs
        // its inverse here too, e.g. "jetty.secure.port" gives HTTPS_PORT.
        return LEGACY_TO_CURRENT_MAPPING.get(setting);
    }
    
    /**
     * Obtain an un-modifiable map of {@link String} to {@link ConfigurationSetting}
     * @return an un-modifiable {@link Map} view of all the settings for module <tt>oracle.dbtools.standalone</tt>
     */
    public static final Map<String, ConfigurationSetting> settings()
    {
        // THE_SETTINGS is declared after all the setting fields, so static initialization has
        // already filled them when it is collected. A setting declared below it would not yet be
        // initialized at that point.
        return THE_SETTINGS;
    }
    
}
