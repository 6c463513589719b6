/*
 * Builds the installer parameter map and writes selected entries back to a parameter file.
 * `getParams` first stores product info and fixed defaults. It then overlays non-empty values from
 * either a `Properties` object or a parameter file, and only after that encodes
 * ords.schema.password and fills the remaining defaults. This order lets loaded values override
 * the defaults and ensures the password is encoded whatever its source. `writeInstallProperties`
 * chooses the target file from the map and saves only keys in INSTALL_PARAM_SET that `isFilter`
 * does not reject.
 */
package oracle.dbtools.installer.config;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

import oracle.dbtools.common.install.InstallConstants;
import oracle.dbtools.common.install.InstallerFilePermission;
import oracle.dbtools.common.util.Files;
import oracle.dbtools.common.util.Log;
import oracle.dbtools.common.util.NullOrEmpty;
import oracle.dbtools.common.util.Passwords;
import oracle.dbtools.common.util.SortedProperties;
import oracle.dbtools.common.version.Version;

class InstallParams {

    /**
     * The default parameter file is looked up relative to the folder that holds the war.
     */
    static Map<String, String> getInstallParameters(File war, String installType, String paramFileName, String logDir, boolean silentMode) throws IOException {
        return new InstallParams().getParams(war, installType, paramFileName, null, logDir, silentMode);
    }
    
    /**
     * With no war there is no default parameter file, so only the named file, if any, is read.
     */
    static Map<String, String> getInstallParameters(String installType, String paramFileName, String logDir, boolean silentMode) throws IOException {
        return new InstallParams().getParams(null, installType, paramFileName, null, logDir, silentMode);
    }


    /**
     * Parameters come straight from the given properties. No file keys are put into the map in
     * this case.
     */
    static Map<String, String> getInstallParameters(String installType, Properties installProps, String logDir, boolean silentMode) throws IOException {
        return new InstallParams().getParams(null, installType, null, installProps, logDir, silentMode);
    }

    private InstallParams() {
    }

    private Map<String, String> getParams(File war, String installType, String installParamFile, Properties installProps, String logDir, boolean silentMode)
            throws IOException {

        String defParamFile;
        String paramFile;
        Map<String, String> installParams = new HashMap<>();

        //Set product info
        installParams.put("product.name", Version.INSTANCE.getProductName());
        installParams.put("product.abbreviation", Version.INSTANCE.getProductAbbreviation());
        installParams.put("product.version", Version.INSTANCE.getVersion());

        //1. default schema name
        installParams.put("schema.name", "ORDS_METADATA");

        //2. install type
        installParams.put("install.type", getInstallType(installType));
        
        //3. default exclude.user.public
        installParams.put("exclude.user.public", "FALSE");

        //4. log folder
        if (!NullOrEmpty.nullOrEmpty(logDir)) {
            installParams.put("log.folder", logDir);
        }

        //Load parameters from the given properties or from ords parameter file
        if (installProps != null) {
            loadParams(installParams, installProps);
        } else {
            //Load parameters from -parameterFile option or from default param file
            paramFile = installParamFile;
            // Without war there is no default file. Otherwise the default file is
            // params/ords_params.properties under the folder that holds war.
            defParamFile = war == null ? null : Files.file(war.getParentFile(), "params/ords_params.properties").getAbsolutePath();
            // Stored even when null, because `writeInstallProperties` reads this key when the
            // creator is "sqldev".
            installParams.put("file.default.parameter", defParamFile);
            if (NullOrEmpty.nullOrEmpty(paramFile)) {
                paramFile = defParamFile;
                if ("install.simple".equals(installParams.get("install.type"))) {
                    LOG.fine("ORDS parameter file is not specified for silent mode. Using default ords parameter file " + defParamFile);
                }
            }
            installParams.put("file.parameter", paramFile);

            loadParamsFromFile(installParams, paramFile);
        }

        //encode ORDS schema password
        if (installParams.containsKey("ords.schema.password")) {
            String schemaPwd = installParams.get("ords.schema.password");
            if (!NullOrEmpty.nullOrEmpty(schemaPwd)) {
                if (schemaPwd.startsWith("@") && schemaPwd.length() > 1) {
                    installParams.put("ords.schema.password", schemaPwd);
                } else {
                    //encode plain text password 	
                    installParams.put("ords.schema.password", "@" + Passwords.goingOut(schemaPwd));
                }
            }
        } else {
            // When no password is given, an encoded "<<GENERATE>>" marker is stored. `isFilter`
            // decodes this marker so it is never saved back to the file.
            installParams.put("ords.schema.password", "@" + Passwords.goingOut("<<GENERATE>>"));
        }
        if (!installParams.containsKey("use.oraclescript.param")) {
            installParams.put("use.oraclescript.param", "FALSE");
        }

        installParams.put("silent.option", silentMode ? "true" : "false");

        return installParams;
    }

    /**
     * A null or empty name, or a file that does not exist, leaves the map unchanged without error.
     * Empty values in the file are skipped, so they never override the defaults set earlier.
     */
    private void loadParamsFromFile(Map<String, String> installParams, String paramFileName) throws IOException {
        if (!NullOrEmpty.nullOrEmpty(paramFileName)) {
            //Load parameters from file
            File paramFile = Files.file(paramFileName);
            if (paramFile.exists()) {
                Properties props = new Properties();
                try (InputStream in = Files.inputStream(paramFile)) {
                    props.load(in);
                }
                if (props != null) {
                    Enumeration<?> names = props.propertyNames();
                    while (names.hasMoreElements()) {
                        Object name = names.nextElement();
                        String key = name.toString();
                        String value = props.getProperty(key);
                        if (!NullOrEmpty.nullOrEmpty(value)) {
                            //parameter file values override values already set
                            if (key.startsWith("@")) {
                                String dKey = key.substring(1);
                                dKey = Passwords.comingIn(dKey);
                                if (dKey.equals("sys.user") && value.startsWith("@")) {
                                    String dValue = value.substring(1);
                                    dValue = Passwords.comingIn(dValue);
                                    installParams.put(dKey, dValue);
                                } else {
                                    installParams.put(dKey, value);
                                }
                            } else {
                                installParams.put(key, value);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Uses the same key and value rules as `loadParamsFromFile`, but takes the properties
     * directly.
     */
    private void loadParams(Map<String, String> installParams, Properties installProps) throws IOException {
        if (installProps != null) {
            Enumeration<?> names = installProps.propertyNames();

            while (names.hasMoreElements()) {
                Object name = names.nextElement();
                String key = name.toString();
                String value = installProps.getProperty(key);
                if (!NullOrEmpty.nullOrEmpty(value)) {
                    if (key.startsWith("@")) {
                        String dKey = key.substring(1);
                        dKey = Passwords.comingIn(dKey);
                        if (dKey.equals("sys.user") && value.startsWith("@")) {
                            String dValue = value.substring(1);
                            dValue = Passwords.comingIn(dValue);
                            installParams.put(dKey, dValue);
                        } else {
                            installParams.put(dKey, value);
                        }
                    } else {
                        installParams.put(key, value);
                    }
                }
            }
        }
    }

    /**
     * The comparison is case-sensitive. A null or empty type means advanced, and any other text,
     * such as "Simple", throws an IOException.
     */
    private String getInstallType(String installType) throws IOException {
        if (NullOrEmpty.nullOrEmpty(installType) || installType.equals("advanced")) {
            return "install.advanced";
        } else if (installType.equals("simple")) {
            return "install.simple";
        } else {
            throw new IOException(SetupMessages.format("ERR_INVALID_ARGUMENT", SetupMessages.getString("ARG_SIMPLE"), SetupMessages.getString("ARG_ADVANCED")));
        }
    }
    
    static void writeInstallProperties(Map<String, String> installParams) throws IOException {
        // Save install parameters to params file
        if (NullOrEmpty.nullOrEmpty(installParams)) {
            return;
        }

        String paramCreator = installParams.get("file.creator");
        // When the creator is "sqldev", the file is written to the default parameter path.
        // Otherwise it goes to the path chosen in `getParams`. If the chosen name is empty,
        // nothing is written.
        String paramFileName = "sqldev".equals(paramCreator) ? installParams.get("file.default.parameter") : installParams.get("file.parameter");

        if (!NullOrEmpty.nullOrEmpty(paramFileName)) {
            SortedProperties sortedProps = createInstallProperties(installParams);
            if (!NullOrEmpty.nullOrEmpty(sortedProps)) {
                File paramFile = Files.file(paramFileName);
                try (OutputStream out = Files.outputStream(paramFile)) {
                    sortedProps.store(out, null);
                    // File permissions are set while the stream is still open, right after the
                    // properties are stored.
                    InstallerFilePermission.parameterFilePermision(paramFile.toPath());
                    out.flush();
                }
            }
        }
    }

    private static SortedProperties createInstallProperties(Map<String, String> installParams) {
        if (!NullOrEmpty.nullOrEmpty(installParams)) {
            SortedProperties props = new SortedProperties();

            for (Iterator<String> iter = InstallConstants.INSTALL_PARAM_SET.iterator(); iter.hasNext();) {
                String key = iter.next();
                String value = installParams.get(key);

                // Filtered keys are left out completely, even when their value is blank.
                if (isFilter(key, value)) {
                    continue;
                }
                // A whitespace-only value is written as "" only for required keys. A null value is
                // never written.
                if (value != null && value.trim().isEmpty()) {
                    //Only save required parameter to the ords install parameter file
                    if (!InstallConstants.INSTALL_PARAM_OPTIONAL.contains(key)) {
                        props.put(key, EMPTY);
                    }
                } else if (value != null) {
                    // A key without a value is left out. These three passwords are never saved in
                    // plain text. An "@" prefix marks a
                    // value as already encoded.
                    if (value != null && ("user.public.password".equals(key) || "user.apex.listener.password".equals(key) || "user.apex.restpublic.password".equals(key))) {
                        if (!value.startsWith("@")) {
                            //change plain text to encode value to save it in parameter file
                            value = "@" + Passwords.goingOut(value);
                        }
                    }
                    props.put(key, value);
                }
            }

            return props;
        } else {
            return null;
        }
    }
    
    /**
     * Returns false for a null or empty key or value, so blank values are handled by the caller
     * instead. Apart from that check, only four kinds of entry are filtered: tablespace keys set
     * to "-DEFAULT", a schema password that decodes to "<<GENERATE>>", pdb.disable.lockdown set to
     * "true", and use.oraclescript.param with any value.
     */
    private static boolean isFilter(String key, String value) {
        if (NullOrEmpty.nullOrEmpty(key) || NullOrEmpty.nullOrEmpty(value)) {
            return false;
        }

        if ((key.equals("schema.tablespace.default") || key.equals("schema.tablespace.temp")
                || key.equals("user.tablespace.default") || key.equals("user.tablespace.temp"))
                && value.equals("-DEFAULT")) {
            return true;
        } else if (key.equals("ords.schema.password")) {
            //do not save random generated password
            String passwd = value.startsWith("@") && value.length() >= 2 ? Passwords.comingIn(value.substring(1)) : value;
            if (passwd.equals("<<GENERATE>>")) {
                return true;
            }
        } else if (key.equals("pdb.disable.lockdown") && value.equals("true")) {
            return true;
        } else if (key.equals("use.oraclescript.param")) {
            return true;
        }

        return false;
    }
    
    /**
     * A missing or empty install type counts as silent, the same as "install.simple".
     */
    static boolean isSilentMode(Map<String, String> installParams) {
        String installType = installParams.get("install.type");
        if (NullOrEmpty.nullOrEmpty(installType) || "install.simple".equals(installType)) {
            return true;
        } else {
            return false;
        }
    }

    private static final Log LOG = Log.get(InstallParams.class);
    private static final String EMPTY = "";

}
