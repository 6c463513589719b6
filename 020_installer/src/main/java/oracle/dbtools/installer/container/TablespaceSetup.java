/*
 * Works out the four tablespace settings the installer needs: default and temporary for the
 * schema, and default and temporary for the proxy user. It gets them either by prompting at the
 * console or by checking install options, and it validates each name against the database
 * dictionary. When the container set includes CDB$ROOT, validation runs per container through the
 * v$ views; otherwise it uses dba_tablespaces and dba_temp_files on the current connection.
 * Results are maps keyed schema.tablespace.default/temp and user.tablespace.default/temp, where
 * "-DEFAULT" means the database defaults are used; useDbDefaultTablespaces tests for the
 * all-default case.
 */
package oracle.dbtools.installer.container;

import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import oracle.dbtools.cmdline.Prompt;
import oracle.dbtools.cmdline.io.CommandConsole;
import oracle.dbtools.common.immutables.ImmutableMap;
import oracle.dbtools.common.immutables.Immutables;
import oracle.dbtools.common.install.InstallerException;
import oracle.dbtools.common.util.Log;
import oracle.dbtools.common.util.NullOrEmpty;
import oracle.dbtools.installer.cli.InstallCommandLineMessages;
import oracle.dbtools.installer.config.SetupMessages;
import oracle.dbtools.installer.utils.InstallUtils;

/**
 * Instances are made only through Builder; the console they hold is read only by the interactive
 * prompts in promptTablespaceName and promptTablespaces.
 */
public class TablespaceSetup extends CdbPdbInfo {
    private final CommandConsole console;

    private static final Log LOG = Log.get(TablespaceSetup.class);

    private static final int MAX_TRIES = 10;

    // Fetch default tablespaces of the proxy user from the root container.
    private static final String ROOT_TBS_SQL = "select username, default_tablespace, temporary_tablespace from dba_users where username = 'ORDS_PUBLIC_USER'";

    /**
     * Permanent tablespace tried first when no default tablespace option is given, and tried again
     * as the fallback when a given one fails validation.
     */
    private static final String SYSAUX_TBS = "SYSAUX";

    /**
     * Answer to TABLESPACE_SELECTION_PROMPT that picks its first option, the database default
     * tablespaces; any other answer leads to per-tablespace prompts.
     */
    private static final String CHOICE_DEFAULT_TABLESPACES = "1";

    // Container tablespace queries
    private static final String CON_DEF_TBS_NOT_EXIST_SQL =
            "select c.name from v$containers c " +
                    "where c.name not in (select x.name from v$containers x, " +
                    "v$tablespace y where y.name = upper(?) and x.con_id = y.con_id)";


    /**
     * Lists the containers where a tablespace of the bound name has tempfiles, so is temporary
     * there. The join on con_id and ts# ties each tempfile to its own container's tablespace, and
     * upper(?) makes the match ignore the case of the bound name.
     */
    private static final String CON_TEMP_TBS_EXIST_SQL =
            "select c.name from v$containers c where c.name in  " +
                    "(select unique(z.name) from v$tempfile x, v$tablespace y, v$containers z   " +
                    "where y.name=upper(?) and z.con_id=x.con_id and x.ts#=y.ts# and x.con_id=y.con_id)";
    /**
     * Complement of CON_TEMP_TBS_EXIST_SQL: containers where no temporary tablespace of the bound
     * name exists, which is how a temporary tablespace is judged missing per container.
     */
    private static final String CON_TEMP_TBS_NOT_EXIST_SQL =
            "select c.name from v$containers c where c.name not in  " +
                    "(select unique(z.name) from v$tempfile x, v$tablespace y, v$containers z   " +
                    "where y.name=upper(?) and z.con_id=x.con_id and x.ts#=y.ts# and x.con_id=y.con_id)";

    /**
     * Used both as a property name in DEF_TBS_PROPERTIES_SQL and as the key under which
     * getTablespaceDbProperties stores the value, so callers look it up with this same constant.
     */
    private static final String DEF_PERM_TBS = "DEFAULT_PERMANENT_TABLESPACE";
    /**
     * One query returns both database-wide defaults, the permanent and the temporary one, as
     * name/value rows.
     */
    private static final String DEF_TBS_PROPERTIES_SQL = "select property_name, property_value " +
            "from database_properties where upper(property_name) in ('" + DEF_PERM_TBS +
            "', 'DEFAULT_TEMP_TABLESPACE')";

    // Tablespace queries
    private static final String DEF_TBS_SQL = "select tablespace_name from dba_tablespaces where tablespace_name = upper(?)";
    /**
     * Key for the database's default temporary tablespace, used both as a property name in the
     * query and as a key in the map getTablespaceDbProperties returns.
     */
    private static final String DEF_TEMP_TBS = "DEFAULT_TEMP_TABLESPACE";

    // Temp tablespace queries
    private static final String TEMP_TBS = "TEMP";
    /**
     * Returns the name only if the tablespace has temp files. It serves two purposes: rejecting a
     * temporary name given for a permanent role, and confirming that a temporary name exists.
     */
    private static final String TEMP_TBS_SQL = "select distinct(tablespace_name) from dba_temp_files where tablespace_name = upper(?)";

    /**
     * The four single-value prompts below are each passed to promptTablespaceName together with a
     * default resolved by getDefaultTablespaceNames.
     */
    private static final Prompt PUBLIC_DEFAULT_TABLESPACE_PROMPT = Prompt.builder()
            .instruction(InstallCommandLineMessages.from("PROMPT_TBS_DEFAULT_PROXY_USER"))
            .build();

    private static final Prompt PUBLIC_TEMP_TABLESPACE_PROMPT = Prompt.builder()
            .instruction(InstallCommandLineMessages.from("PROMPT_TBS_TEMP_PROXY_USER"))
            .build();

    private static final Prompt SCHEMA_DEFAULT_TABLESPACE_PROMPT = Prompt.builder()
            .instruction(InstallCommandLineMessages.from("PROMPT_TBS_DEFAULT_SCHEMA"))
            .build();

    private static final Prompt SCHEMA_TEMP_TABLESPACE_PROMPT = Prompt.builder()
            .instruction(InstallCommandLineMessages.from("PROMPT_TBS_TEMP_SCHEMA"))
            .build();

    /**
     * Two-option menu; promptTablespaces compares the answer with CHOICE_DEFAULT_TABLESPACES to
     * decide between all defaults and asking for each tablespace.
     */
    private static final Prompt TABLESPACE_SELECTION_PROMPT = Prompt.builder()
            .headingInstruction(InstallCommandLineMessages.from("PROMPT_TABLESPACE"))
            .addOption(InstallCommandLineMessages.from("OPTION_DEFAULT_TABLESPACES"))
            .addOption(InstallCommandLineMessages.from("OPTION_SPECIFY_TABLESPACES"))
            .build();

    private TablespaceSetup(final CommandConsole console) {
        this.console = console;
    }

    /**
     * Reads the proxy user's current default and temporary tablespaces from dba_users on the given
     * connection. Those same two values are returned under both the schema keys and the proxy-user
     * keys.
     */
    public Map<String, String> retrieveCDBTablespaceParameters(final Connection conn, final Map<String, String> installParams)
            throws Exception{
        String publicTbsName = null;
        String publicTempTbsName = null;

        try(PreparedStatement stmt = conn.prepareStatement(ROOT_TBS_SQL)){

            try(ResultSet rs = stmt.executeQuery()) {
                // The loop keeps the last row read; if there is no row for the user, both names
                // stay null and fall back to "-DEFAULT" below.
                while (rs.next()) {
                    publicTbsName = rs.getString("default_tablespace");
                    publicTempTbsName = rs.getString("temporary_tablespace");

                }
            }
        }

        // A null or empty column value becomes "-DEFAULT", the same marker useDbDefaultTablespaces
        // looks for.
        if (NullOrEmpty.nullOrEmpty(publicTbsName)) {
            publicTbsName = "-DEFAULT";
        }

        if (NullOrEmpty.nullOrEmpty(publicTempTbsName)) {
            publicTempTbsName = "-DEFAULT";
        }

        return Immutables.maps().builder()
                .add("schema.tablespace.default", publicTbsName)
                .add("schema.tablespace.temp", publicTempTbsName)
                .add("user.tablespace.default", publicTbsName)
                .add("user.tablespace.temp", publicTempTbsName)
                .build();

    }

    /**
     * Retrieve tablespace parameters. In interactive mode the user either chooses the
     * database default tablespaces (all values set to -DEFAULT) or is prompted for each
     * tablespace, with defaults derived from the install parameters or the database.
     * Otherwise the tablespaces specified in the install parameters are validated,
     * and any that are not specified are set to -DEFAULT.
     * @param conn, installParams, containers
     * @return Map
     */
    public Map<String, String> retrieveTablespaceParameters(final Connection conn, final Map<String, String> installParams,
                                                            final Set<String> containers) throws Exception {
        Map<String, String> tbsParams = null;
        // InstallUtils.isInteractiveMode decides from the install parameters which path runs. Both
        // paths return a map with the same four keys.
        if (InstallUtils.isInteractiveMode(installParams)) {
            tbsParams = promptTablespaces(conn, installParams, containers);
        } else {
            tbsParams = verifyTablespaces(conn, installParams, containers);
        }

        return tbsParams;
    }

    /**
     * Build an error message listing the given containers in which the tablespace is invalid.
     * @param containers, consTbsInvalid, isTempTbs, errMsgKey, tablespace
     * @return the error message, or null if none of the containers is affected
     */
    private String checkInvalidTableSpace(final Set<String> containers,
                                          final List<String> consTbsInvalid,
                                          final boolean isTempTbs,
                                          final String errMsgKey,
                                          final String tablespace) {
        // Keeps only the containers that are in the requested set. For example, with
        // consTbsInvalid [CDB$ROOT, PDB1, PDB2] and containers {CDB$ROOT, PDB1}, errMsg becomes "
        // CDB$ROOT PDB1", with a leading space before each name.
        StringBuilder errMsg = new StringBuilder();
        for (final String name : consTbsInvalid) {
            if (containers.contains(name)) {
                errMsg.append(' ').append(name);
            }
        }

        String msg = null;
        // No overlap means no message, and callers read a null result as the tablespace passing
        // this check.
        if (errMsg.length() > 0) {
            msg = SetupMessages.format(errMsgKey, tablespace, errMsg.toString());

        }
        return msg;
    }

    /**
     * Binds the tablespace name to the single placeholder shared by the container queries, and
     * gathers every returned container name; no rows gives an empty list.
     */
    private List<String> containerTablespaceQuery(final Connection conn,
                                                  final String tblspaceName,
                                                  final String sql) throws Exception {
        final List<String> containers = new ArrayList<>();
        try(PreparedStatement stmt = conn.prepareStatement(sql)) {
            stmt.setString(1, tblspaceName);

            try(ResultSet rs = stmt.executeQuery()) {
                while (rs.next()) {
                    containers.add(rs.getString("name"));
                }
            }
        }

        return containers;
    }

    /**
     * Choice made when the user picks the database defaults. Setting all four values to "-DEFAULT"
     * makes useDbDefaultTablespaces return true for this map.
     */
    private Map<String, String> defaultedDatabaseTablespaces() {
        return Immutables.maps().builder()
                .add("schema.tablespace.default", "-DEFAULT")
                .add("schema.tablespace.temp", "-DEFAULT")
                .add("user.tablespace.default", "-DEFAULT")
                .add("user.tablespace.temp", "-DEFAULT")
                .build();
    }

    /**
     * Fetch the default tablespace options, falling back to SYSAUX and TEMP when not set.
     * If a specified tablespace is not valid, SYSAUX or TEMP is used if valid, otherwise
     * the default permanent or temporary tablespace from the database properties.
     *
     * For ORDS_PUBLIC_USER the same rules apply; if its option matches the schema option,
     * the value chosen for the schema is used.
     */

    private Map<String, String> getDefaultTablespaceNames(final Connection conn, final Map<String, String> installParams,
                                                    final Set<String> containers) throws Exception {
        // Loaded from the database properties at most once, on first need, and then reused by each
        // later fallback through the null checks below.
        Map<String, String> dbDefaultTablespaces = null;
        String defValueTbsSchema = null;
        String defValueTbsSchemaTemp = null;
        String defValueTbsPublic = null;
        String defValueTbsPublicTemp = null;
        boolean validTbs = false;
        boolean showMsg = false;
        boolean validPermTbs = false;
        boolean validTempTbs = false;

        // Default tablespace for the schema.
        final String schemaDefaultOption = installParams.get("schema-tablespace");
        // A failed check is logged at info level only when the user actually gave the option;
        // checks on the implicit SYSAUX or TEMP candidates log at fine level.
        showMsg = !NullOrEmpty.nullOrEmpty(schemaDefaultOption);
        // Upper-casing lets the SYSAUX_TBS comparisons and the schema/proxy equality tests below
        // match regardless of how the option was typed.
        defValueTbsSchema = NullOrEmpty.nullOrEmpty(schemaDefaultOption) ? SYSAUX_TBS: schemaDefaultOption.toUpperCase();
        validTbs = isValidTablespace(conn, containers, defValueTbsSchema, false, showMsg);
        if (!validTbs) {
            // If the candidate that failed was SYSAUX itself, retrying it is pointless, so the
            // database default permanent tablespace is used directly. This is the first possible
            // load, so no null check is needed here.
            if (SYSAUX_TBS.equals(defValueTbsSchema)) {
                dbDefaultTablespaces = getTablespaceDbProperties(conn);
                defValueTbsSchema = dbDefaultTablespaces.get(DEF_PERM_TBS);
            } else {
                // A user-given name failed. Example: with schema-tablespace "app_data" invalid and
                // SYSAUX valid, the default becomes SYSAUX; if SYSAUX is invalid as well, the
                // default becomes the database property.
                validPermTbs = isValidTablespace(conn, containers, SYSAUX_TBS, false, false);
                if (validPermTbs) {
                    defValueTbsSchema = SYSAUX_TBS;
                } else {
                    dbDefaultTablespaces = getTablespaceDbProperties(conn);
                    defValueTbsSchema = dbDefaultTablespaces.get(DEF_PERM_TBS);
                }
            }
        }
        // Same resolution as the schema default, but for a temporary tablespace: TEMP is the
        // implicit candidate and fallback, and DEFAULT_TEMP_TABLESPACE is the last resort.
        final String schemaTempOption = installParams.get("schema-temp-tablespace");
        showMsg = !NullOrEmpty.nullOrEmpty(schemaTempOption);
        defValueTbsSchemaTemp = NullOrEmpty.nullOrEmpty(schemaTempOption) ? TEMP_TBS : schemaTempOption.toUpperCase();
        validTbs = isValidTablespace(conn, containers, defValueTbsSchemaTemp, true, showMsg);
        if (!validTbs) {
            if (TEMP_TBS.equals(defValueTbsSchemaTemp)) {
                // The properties may already have been loaded by the schema default branch above.
                if (dbDefaultTablespaces == null) {
                    dbDefaultTablespaces = getTablespaceDbProperties(conn);
                }
                defValueTbsSchemaTemp = dbDefaultTablespaces.get(DEF_TEMP_TBS);
            } else {
                validTempTbs = isValidTablespace(conn, containers, TEMP_TBS, true, false);
                if (validTempTbs) {
                    defValueTbsSchemaTemp = TEMP_TBS;
                } else {
                    if (dbDefaultTablespaces == null) {
                        dbDefaultTablespaces = getTablespaceDbProperties(conn);
                    }
                    defValueTbsSchemaTemp = dbDefaultTablespaces.get(DEF_TEMP_TBS);
                }
            }
        }
        final String publicDefaultOption = installParams.get("proxy-user-tablespace");
        defValueTbsPublic = NullOrEmpty.nullOrEmpty(publicDefaultOption) ? SYSAUX_TBS: publicDefaultOption.toUpperCase();
        // If the proxy candidate already equals the schema's resolved value, it is kept without a
        // second database check. For example, with both options absent and SYSAUX valid, both
        // become SYSAUX.
        if (!defValueTbsPublic.equals(defValueTbsSchema)) {

            // When both options were given and match ignoring case, the proxy user takes the
            // schema's resolved value, which may be a fallback. This avoids validating and logging
            // the same name twice.
            if (schemaDefaultOption != null && publicDefaultOption != null &&
                    schemaDefaultOption.equalsIgnoreCase(publicDefaultOption)) {
                defValueTbsPublic = defValueTbsSchema;
            } else {
                showMsg = !NullOrEmpty.nullOrEmpty(publicDefaultOption);
                validTbs = isValidTablespace(conn, containers, defValueTbsPublic, false, showMsg);
                if (!validTbs) {
                    if (SYSAUX_TBS.equals(defValueTbsPublic)) {
                        if (dbDefaultTablespaces == null) {
                            dbDefaultTablespaces = getTablespaceDbProperties(conn);
                        }
                        defValueTbsPublic = dbDefaultTablespaces.get(DEF_PERM_TBS);
                    } else {
                        validPermTbs = isValidTablespace(conn, containers, SYSAUX_TBS, false, false);
                        if (validPermTbs) {
                            defValueTbsPublic = SYSAUX_TBS;
                        } else {
                            if (dbDefaultTablespaces == null) {
                                dbDefaultTablespaces = getTablespaceDbProperties(conn);
                            }
                            defValueTbsPublic = dbDefaultTablespaces.get(DEF_PERM_TBS);
                        }
                    }
                }
            }
        }

        // Mirrors the proxy default resolution for the proxy user's temporary tablespace, reusing
        // the schema temporary result in the same way.
        final String publicTempOption = installParams.get("proxy-user-temp-tablespace");
        defValueTbsPublicTemp = NullOrEmpty.nullOrEmpty(publicTempOption) ? TEMP_TBS : publicTempOption.toUpperCase();
        if (!defValueTbsPublicTemp.equals(defValueTbsSchemaTemp)) {

            if (schemaTempOption != null && publicTempOption != null &&
                    schemaTempOption.equalsIgnoreCase(publicTempOption)) {
                defValueTbsPublicTemp = defValueTbsSchemaTemp;
            } else {
                showMsg = !NullOrEmpty.nullOrEmpty(publicTempOption);
                validTbs = isValidTablespace(conn, containers, defValueTbsPublicTemp, true, showMsg);
                if (!validTbs) {
                    if (TEMP_TBS.equals(defValueTbsPublicTemp)) {
                        if (dbDefaultTablespaces == null) {
                            dbDefaultTablespaces = getTablespaceDbProperties(conn);
                        }
                        defValueTbsPublicTemp = dbDefaultTablespaces.get(DEF_TEMP_TBS);
                    } else {
                        validTempTbs = isValidTablespace(conn, containers, TEMP_TBS, true, false);
                        if (validTempTbs) {
                            defValueTbsPublicTemp = TEMP_TBS;
                        } else {
                            if (dbDefaultTablespaces == null) {
                                dbDefaultTablespaces = getTablespaceDbProperties(conn);
                            }
                            defValueTbsPublicTemp = dbDefaultTablespaces.get(DEF_TEMP_TBS);
                        }
                    }
                }
            }
        }

        // These values become the prompt defaults in promptTablespaces, where entering a default
        // again skips validation.
        return Immutables.maps().builder()
                .add("schema.tablespace.default", defValueTbsSchema)
                .add("schema.tablespace.temp", defValueTbsSchemaTemp)
                .add("user.tablespace.default", defValueTbsPublic)
                .add("user.tablespace.temp", defValueTbsPublicTemp)
                .build();
    }

    /**
     * Fetch the default permanent tablespace and temporary tablespace
     * values from the database properties.
     */
    private Map<String, String> getTablespaceDbProperties(final Connection conn) {
        final ImmutableMap.Builder<String, String> tbsMap = Immutables.maps().builder();
        // Any exception is logged at fine level and not rethrown, so the returned map holds only
        // what was added before the failure and may be empty.
        try {
            final String sql = DEF_TBS_PROPERTIES_SQL;

            try (PreparedStatement stmt = conn.prepareStatement(sql)) {
                try (ResultSet rs = stmt.executeQuery()) {
                    while (rs.next()) {
                        final String propName = rs.getString("property_name");
                        final String propValue = rs.getString("property_value");
                        // Only the two expected property names are copied, each under its own
                        // constant as key, which is how callers find them.
                        if (DEF_PERM_TBS.equals(propName)) {
                            final String defaultPermTbs = propValue != null ? propValue: null;
                            tbsMap.add(DEF_PERM_TBS, defaultPermTbs);
                        } else if (DEF_TEMP_TBS.equals(propName)) {
                            final String defaultTempTbs = propValue != null ? propValue: null;
                            tbsMap.add(DEF_TEMP_TBS, defaultTempTbs);
                        }
                    }
                    LOG.fine("Default tablespaces: defaultPermTbs: " + tbsMap.get(DEF_PERM_TBS) +
                            " defaultTempTbs: " + tbsMap.get(DEF_TEMP_TBS));

                }
            }
        } catch (Exception e) {
            LOG.fine(e.getLocalizedMessage());
        }

        return tbsMap.build();
    }

    /**
     * If it is multitenant, check if a tablespace is valid
     * @returns true if tablespace is valid, otherwise false
     */

    private boolean isValidContainerTablespace(final Connection conn,
                                               final Set<String> containers,
                                               final String tbsName,
                                               final boolean isTempTbs,
                                               final boolean showMsg) throws Exception {
        String errMsg = null;
        // Containers in which the tablespace is invalid or does not exist
        List<String> consTbsInvalid = null;

        // A permanent tablespace must not be a temporary tablespace in any container
        if (!isTempTbs) {

            // For a permanent role, first find the containers where the name is a temporary
            // tablespace; if any of them is in the requested set, the name is rejected.
            consTbsInvalid = containerTablespaceQuery(conn,
                    tbsName,
                    CON_TEMP_TBS_EXIST_SQL);

            if (!consTbsInvalid.isEmpty()) {
                errMsg = checkInvalidTableSpace(containers,
                        consTbsInvalid,
                        isTempTbs,
                        "ERR_CON_DEF_TBS_INVALID",
                        tbsName);

                if (errMsg != null) {
                    if (showMsg) {
                        LOG.info(errMsg);
                    } else {
                        LOG.fine(errMsg);
                    }
                    // An early return skips the missing-tablespace query, so only the first
                    // failing reason is reported.
                    return false;
                }
            }
        }

        // Check if the tablespace is missing in any container
        final String sql = isTempTbs ? CON_TEMP_TBS_NOT_EXIST_SQL : CON_DEF_TBS_NOT_EXIST_SQL;
        // The temporary query counts a container as missing when it has no tempfile-backed
        // tablespace of that name. The permanent query counts it as missing when v$tablespace has
        // no such name there; the earlier check has already ruled out temporary ones.
        consTbsInvalid = containerTablespaceQuery(conn,
                tbsName,
                sql);

        if (!consTbsInvalid.isEmpty()) {
            final String msgKey = isTempTbs ? "ERR_CON_TABLESPACE_TEMP_MISSING":
                    "ERR_CON_TABLESPACE_DEF_MISSING";
            errMsg = checkInvalidTableSpace(containers,
                    consTbsInvalid,
                    isTempTbs,
                    msgKey,
                    tbsName);

            if (errMsg != null) {
                if (showMsg) {
                    LOG.info(errMsg);
                } else {
                    LOG.fine(errMsg);
                }
                return false;
            }
        }
        // Reached when both queries found nothing, or found only containers outside the requested
        // set.
        return true;
    }

    /**
     * Check if a tablespace is valid
     * @returns true if tablespace is valid, otherwise false
     */
    private boolean isValidTablespace(final Connection conn,
                                      final Set<String> containers,
                                      final String tbsName,
                                      final boolean isTempTbs,
                                      final boolean showMsg) throws Exception {
        boolean valid = false;
        // CDB$ROOT among the containers selects per-container validation; otherwise only the
        // current connection's dictionary views are checked.
        if (containers.contains("CDB$ROOT")) {
            valid = isValidContainerTablespace(conn, containers, tbsName, isTempTbs, showMsg);
        } else {
            valid = isValidTablespace(conn, tbsName, isTempTbs, showMsg);
        }
        return valid;
    }

    /**
     * Check if a tablespace is valid
     * @returns true if tablespace is valid, otherwise false
     */
    private boolean isValidTablespace(final Connection conn,
                                      final String tbsName,
                                      final boolean isTempTbs,
                                      final boolean showMsg) throws Exception {
        String errMsg = null;
        String invalidTbsName = null;

        // A permanent tablespace must not be a temporary tablespace
        if (!isTempTbs) {

            // A permanent candidate that has temp files is a temporary tablespace and is rejected
            // before the existence check.
            invalidTbsName = tablespaceQuery(conn,
                    tbsName,
                    TEMP_TBS_SQL);

            if (!NullOrEmpty.nullOrEmpty(invalidTbsName)) {
                errMsg = SetupMessages.format("ERR_DEF_TBS_INVALID", tbsName);
                if (errMsg != null) {
                    if (showMsg) {
                        LOG.info(errMsg);
                    } else {
                        LOG.fine(errMsg);
                    }
                    return false;
                }
            }
        }

        // Check if the tablespace is missing
        final String sql = isTempTbs ? TEMP_TBS_SQL : DEF_TBS_SQL;
        // A temporary tablespace exists when it has temp files; a permanent one exists when
        // dba_tablespaces has a row for the name.
        final String tbsNameExist = tablespaceQuery(conn,
                tbsName,
                sql);

        if (NullOrEmpty.nullOrEmpty(tbsNameExist)) {
            final String msgKey = isTempTbs ? "ERR_TABLESPACE_TEMP_MISSING":
                    "ERR_TABLESPACE_DEFAULT_MISSING";
            errMsg = SetupMessages.format(msgKey, tbsName);

            if (errMsg != null) {
                if (showMsg) {
                    LOG.info(errMsg);
                } else {
                    LOG.fine(errMsg);
                }
                return false;
            }
        }

        return true;
    }

    private String promptTablespaceName(final Connection conn,
                                        final Set<String> containers,
                                        final Prompt promptTbs,
                                        final String tbsType,
                                        final String defaultValue) throws Exception {
        // Whether the tablespace is temporary is derived from the result key, so only the two
        // ".temp" keys are checked as temporary tablespaces.
        final boolean isTempTbs =
                "schema.tablespace.temp".equals(tbsType) || "user.tablespace.temp".equals(tbsType);
        boolean valid = false;
        int maxTries = 0;
        String tbsName = null;
        // Only failed validations count against the limit. Example: three invalid names and then a
        // valid one return the valid one; ten invalid names end the loop and throw.
        while (!valid && maxTries < 10) {
            tbsName = promptTbs.prompt(console, defaultValue);
            // Accepting the default skips the database check, because getDefaultTablespaceNames
            // has already resolved it; continue then leaves the loop, since valid is now true.
            if (defaultValue != null && tbsName.equals(defaultValue)) {
                valid = true;
                continue;
            }
            valid = isValidTablespace(conn, containers, tbsName, isTempTbs, true);
            if (!valid) {
                maxTries++;
            }
        }

        if (valid) {
            return tbsName;
        }
        final String msgKey = isTempTbs ? "ERR_MAX_EXCEEDED_TEMP_TBS" : "ERR_MAX_EXCEEDED_DEFAULT_TBS";
        // The error names the user the tablespace was for: ORDS_METADATA for the two schema keys,
        // ORDS_PUBLIC_USER for the user keys.
        final String msgUserName =
                !"schema.tablespace.default".equals(tbsType) && !"schema.tablespace.temp".equals(tbsType) ?
                        "ORDS_PUBLIC_USER" : "ORDS_METADATA";
        throw new InstallerException(SetupMessages.format(msgKey, msgUserName));
    }

    /**
     * interactive mode. Let the user either use the default tablespaces or
     * specify the tablespaces.
     * If value == 1 use default tablespaces, otherwise let the user specify the tablespaces
     *
     * @param conn, installParams, containers
     * @return Map
     *
     */
    private Map<String, String> promptTablespaces(final Connection conn, final Map<String, String> installParams,
                                                  final Set<String> containers) throws Exception {

        // Choosing the database defaults returns at once, without any database query.
        final String choice = TABLESPACE_SELECTION_PROMPT.prompt(console);
        if (CHOICE_DEFAULT_TABLESPACES.equals(choice)) {
            return defaultedDatabaseTablespaces();
        }

        // Defaults are resolved, and possibly logged, before any prompt. The four prompts then run
        // in a fixed order, and one that throws after ten failures aborts those after it.
        final Map<String, String> defaultTablespaceNames = getDefaultTablespaceNames(conn, installParams, containers);
        final String tbsSchemaDefault = promptTablespaceName(conn, containers, SCHEMA_DEFAULT_TABLESPACE_PROMPT,
                "schema.tablespace.default", defaultTablespaceNames.get("schema.tablespace.default"));
        final String tbsSchemaTemp = promptTablespaceName(conn, containers, SCHEMA_TEMP_TABLESPACE_PROMPT, "schema.tablespace.temp",
                defaultTablespaceNames.get("schema.tablespace.temp"));
        final String tbsPublicDefault = promptTablespaceName(conn, containers, PUBLIC_DEFAULT_TABLESPACE_PROMPT,
                "user.tablespace.default", defaultTablespaceNames.get("user.tablespace.default"));
        final String tbsPublicTemp  = promptTablespaceName(conn, containers, PUBLIC_TEMP_TABLESPACE_PROMPT, "user.tablespace.temp",
                defaultTablespaceNames.get("user.tablespace.temp"));

        return Immutables.maps().builder()
                .add("schema.tablespace.default", tbsSchemaDefault)
                .add("schema.tablespace.temp", tbsSchemaTemp)
                .add("user.tablespace.default", tbsPublicDefault)
                .add("user.tablespace.temp", tbsPublicTemp)
                .build();
    }

    /**
     * Returns only the first row's tablespace_name, or null when there are no rows. Both queries
     * filter on the name, so the first row is enough.
     */
    private String tablespaceQuery(final Connection conn,
                                   final String tblspaceName,
                                   final String sql) throws Exception {
        String tbsName = null;
        try(PreparedStatement stmt = conn.prepareStatement(sql)) {
            stmt.setString(1, tblspaceName);

            try(ResultSet rs = stmt.executeQuery()) {
                if (rs.next()) {
                    tbsName = rs.getString("tablespace_name");
                }
            }
        }

        return tbsName;
    }

    private String validateTablespace(final Connection conn,
                                      final Map<String, String> installParams,
                                      final Set<String> containers,
                                      final String optionTablespace, final boolean isTempTbs) throws Exception {
        // A missing or empty option means "-DEFAULT" and is not validated.
        final String tbsName = installParams.get(optionTablespace);
        if (NullOrEmpty.nullOrEmpty(tbsName)) {
            return "-DEFAULT";
        }
        // Check if tablespace is valid
        final boolean validTbs = isValidTablespace(conn, containers, tbsName, isTempTbs, true);
        if (validTbs) {
            return tbsName;
        }
        throw new InstallerException(InstallCommandLineMessages.format("ERR_INVALID_OPTION_VALUE", optionTablespace, tbsName));
    }

    /**
     * silent mode. Validate that each of the tablespaces specified are valid.
     *
     * @param conn, installParams, containers
     * @return Map
     *
     */

    private Map<String, String> verifyTablespaces(final Connection conn,
                                                  final Map<String, String> installParams,
                                                  final Set<String> containers) throws Exception {

        // Checked in order, and the first invalid option throws, so later options go unchecked.
        // The option names map to result keys; for example, proxy-user-tablespace becomes
        // user.tablespace.default.
        final String schemaTbsName = validateTablespace(conn, installParams, containers, "schema-tablespace", false);

        final String schemaTempTbsName = validateTablespace(conn, installParams, containers, "schema-temp-tablespace", true);

        final String publicTbsName = validateTablespace(conn, installParams, containers, "proxy-user-tablespace", false);

        final String publicTempTbsName = validateTablespace(conn, installParams, containers,
                "proxy-user-temp-tablespace", true);
        return Immutables.maps().builder()
                .add("schema.tablespace.default", schemaTbsName)
                .add("schema.tablespace.temp", schemaTempTbsName)
                .add("user.tablespace.default", publicTbsName)
                .add("user.tablespace.temp", publicTempTbsName)
                .build();
    }

    /**
     * The console passes through Builder to the new instance, where the prompts use it.
     */
    public static Builder builder(final CommandConsole console) throws IOException {
        return new Builder(console);
    }

    /**
     * Return if install parameters tablespaces are all default tablespaces
     */
    public static boolean useDbDefaultTablespaces(final Map<String, String> installParams) {
        // True only if all four keys hold exactly "-DEFAULT". A missing key or any specific name,
        // for example only schema.tablespace.default set to SYSAUX, gives false.
        if (("-DEFAULT".equals(installParams.get("schema.tablespace.default")) &&
                "-DEFAULT".equals(installParams.get("schema.tablespace.temp")) &&
                "-DEFAULT".equals(installParams.get("user.tablespace.default")) &&
                "-DEFAULT".equals(installParams.get("user.tablespace.temp")))) {
            return true;
        }
        return false;
    }

    /**
     * Holds the console until build; each call to build makes a new TablespaceSetup.
     */
    public static class Builder {
        private final CommandConsole console;

        /**
         * Package-private, so code outside the package gets a Builder through
         * TablespaceSetup.builder.
         */
        Builder(final CommandConsole console) {
            this.console = console;
        }

        public TablespaceSetup build() {
            return new TablespaceSetup(console);
        }
    }
}
