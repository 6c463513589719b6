package oracle.dbtools.installer;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.sql.Connection;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import oracle.dbtools.common.reflect.ClassLoaderResources;
import oracle.dbtools.common.resources.Resource;
import oracle.dbtools.common.resources.Resources;
import oracle.dbtools.common.resources.ResourcesContainer;
import oracle.dbtools.common.util.Log;
import oracle.dbtools.common.util.NullOrEmpty;
import oracle.dbtools.raptor.newscriptrunner.ISQLCommand;
import oracle.dbtools.raptor.newscriptrunner.ScriptParser;
import oracle.dbtools.raptor.newscriptrunner.ScriptRunner;
import oracle.dbtools.raptor.newscriptrunner.ScriptRunnerContext;
import oracle.dbtools.raptor.newscriptrunner.WrapListenBufferOutputStream;

/**
 * Runs bundled SQL scripts in list order over one connection and stops at the first script error.
 */
public class Runner {
    private static final Log LOG = Log.get(Runner.class);

    /**
     * Run the scripts, writing the output to a newly created log file.
     * @param clResources Class loader resources which contain the script files
     * @param conn Database connection to use
     * @param scripts Scripts to run 
     * @throws IOException
     */
    public static final void executeScripts(final ClassLoaderResources clResources, final Connection conn, final Scripts scripts
                                         ) throws IOException {
        Runner.executeScripts(clResources, conn, scripts, null, null);
    }
    
    /**
     * Get scripts from Jar file to execute.
     * @param clResources Class loader resources which contain the script files
     * @param conn Database connection to use
     * @param scripts Scripts to run 
     * @throws IOException
     */
    public static final void executeScriptsFromJar(final ClassLoaderResources clResources, final Connection conn, final Scripts scripts
                                         ) throws IOException {
        // Identical to executeScripts; both route to the same runScripts.
        Runner.executeScriptsFromJar(clResources, conn, scripts, null, null);
    }
    
    /**
     * Run the scripts.
     * @param clResources Class loader resources which contain the script files
     * @param conn Database connection to use
     * @param scripts Scripts to run 
     * @param bos BufferedOutputStream from process, or null to create a log file
     * @param logFileName name of the log file used with bos
     * @throws IOException
     */
    public static final void executeScripts(final ClassLoaderResources clResources, final Connection conn, final Scripts scripts,
                                            final BufferedOutputStream bos, final String logFileName
                                         ) throws IOException {
        
        new Runner().runScripts(clResources, conn, scripts, bos, logFileName);
    }

    /**
     * Get scripts from Jar file to execute.
     * @param clResources Class loader resources which contain the script files
     * @param conn Database connection to use
     * @param scripts Scripts to run 
     * @param bos BufferedOutputStream from process, or null to create a log file
     * @param logFileName name of the log file used with bos
     * @throws IOException
     */
    public static final void executeScriptsFromJar(final ClassLoaderResources clResources, final Connection conn, final Scripts scripts,
                                            final BufferedOutputStream bos, final String logFileName
                                         ) throws IOException {
        new Runner().runScripts(clResources, conn, scripts, bos, logFileName);
    }
    
    /**
     * Run the SQL scripts
     * 
     * @param clResources class loader resources which contain the script files
     * @param conn database connection
     * @param scripts scripts to run
     * @param pBos output stream, or null to create a log file
     * @param paramLogFileName name of the log file used with pBos
     * @throws IOException
     */
    private void runScripts(final ClassLoaderResources clResources, final Connection conn, final Scripts scripts,
                            final BufferedOutputStream pBos, final String paramLogFileName
                           ) throws IOException {
        // With no stream passed in, a timestamped log file is created and closed here; a
        // caller-supplied stream is never closed.
        boolean isCreateLogFile = pBos == null;
        
        List<Scripts.ScriptInfo> scriptList = scripts.getScripts();

        // A null or empty script list writes nothing and creates no log file.
        if (!NullOrEmpty.nullOrEmpty(scriptList)) {
            String teamFolder = scripts.getFolder();

            String logFileName = null;
            if (isCreateLogFile) {
                File logFile = getLogFile(scripts);
                logFileName = logFile.getAbsolutePath();
                
                // Opening the file replaces any file with the same name, but the millisecond
                // timestamp makes clashes unlikely.
                try (BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(logFile))) {
                    displayScriptMessage(InstallerMessages.format("LOG_FILE_CREATED", logFileName));
        
                    runScripts(clResources, conn, bos, scriptList, teamFolder, logFileName);
                    bos.flush();
                }
            } else {
                logFileName = paramLogFileName;
                runScripts(clResources, conn, pBos, scriptList, teamFolder, logFileName);
            }
        }
    }
    
    private void  runScripts(final ClassLoaderResources clResources, final Connection conn, final BufferedOutputStream bos, final List<Scripts.ScriptInfo> scriptList,
                             final String teamFolder, final String logFileName
                            ) throws IOException {
        WrapListenBufferOutputStream wrapBos = new WrapListenBufferOutputStream(bos, null);
        // The wrapper is shared by every script in this list, so their output lands in one stream,
        // in order.
        wrapBos.setRemoveForcePrint(true);

        
        // Script entry names are resolved under the db/ base of the class loader resources.
        Resources resources = ResourcesContainer.builder(clResources).base("db/")
                                                .build();
        for (Scripts.ScriptInfo scriptDetail: scriptList) {
            try (InputStream content = getScriptContents(resources, teamFolder, scriptDetail)) {
                executeSQLScript(conn, content, wrapBos, scriptDetail, logFileName);
           }
        }
    }
    
    private InputStream getScriptContents(final Resources resources, final String teamFolder, final Scripts.ScriptInfo scriptDetail) throws IOException {
        String entryName = getScriptEntryName(teamFolder, scriptDetail);
        if (resources != null) {
            Resource resource = resources.get(entryName);
            if (resource != null) {
                return resource.inputStream();
            } else {
                LOG.severe("Plugin local resource file missing: " + entryName);
            }
        } else {
            LOG.severe("No installer script root defined.");
        }
        
        // A missing script is logged, then ends the run with an IOException.
        throw new IOException("Installer script not found: " + entryName);
    }
    
    private void executeSQLScript(final Connection conn, final InputStream content, final BufferedOutputStream bos, final Scripts.ScriptInfo scriptDetail, final String logFileName) throws IOException {
        ScriptRunnerContext scriptContext = new ScriptRunnerContext();
        initScriptContext(scriptContext, scriptDetail);

        scriptContext.setOutputStreamWrapper(bos);

        displayScriptInfo(scriptDetail.getName(), scriptContext.getMap(), bos);

        ScriptRunner runner = new ScriptRunner(conn, bos, scriptContext);

        ScriptParser parser = new ScriptParser(content);
        ISQLCommand sqlcmd = null;

        while ((sqlcmd = parser.next()) != null) {
            runner.run(sqlcmd);
            // Flushing after each command keeps the log current up to the failing statement.
            bos.flush();

            // Errors are read from context properties after each command; the first error stops
            // the script and every script after it.
            Boolean error = (Boolean) scriptContext.getProperty("sqldev.error");
            if (error != null && error.equals(Boolean.TRUE)) {
                String errCode = (String) scriptContext.getProperty("sqldev.last.err.message.forsqlcode");
                String errMsg = (String) scriptContext.getProperty("sqldev.last.err.message");
                // Code and message each end with a newline when present; if both are absent the
                // detail text is empty.
                String err = (errCode != null ? errCode + '\n' : "") + (errMsg != null ? errMsg + '\n' : "");
                String msg = InstallerMessages.format("ERRORRUNSCRIPT", scriptDetail.getName(), err, logFileName);
                throw new IOException(msg);
            }
        }
        
        // Show the NLS description after the script has finished
        if (!NullOrEmpty.nullOrEmpty(scriptDetail.getNLSDescription())) {
            displayNLSDescription(scriptDetail.getNLSDescription());
        }
    }
    
    /**
     * Initialize the script
     * 
     * @param scriptCtx script runner context
     * @param scriptDetail script whose arguments are passed to the context
     */
    private void initScriptContext(final ScriptRunnerContext scriptCtx, final Scripts.ScriptInfo scriptDetail) {

        // The sqlError value is set to 4 on the context.
        scriptCtx.setSqlError(4);
        // A static setter: the output encoding changes for every ScriptRunnerContext, not just
        // this one.
        ScriptRunnerContext.setOutputEncoding("UTF-8");
        
        scriptCtx.setVerify(false);
        // Substitution and verify are off, so ampersands in the scripts are run literally.
        scriptCtx.setSubstitutionOn(false);

        List<String> args = scriptDetail.getArgs();
        if (!NullOrEmpty.nullOrEmpty(args)) {
            Map<String, String> argMap = new HashMap<>();
            for (int i = 0; i < args.size(); i++) {
                // Arguments are keyed "1", "2", and so on; for example args [a, b] become {1=a,
                // 2=b}.
                argMap.put(Integer.toString(i + 1), args.get(i));
            }

            scriptCtx.setMap(argMap);
        }
    }
    
    public static final File getLogFile(final Scripts scripts) {

        // Five S digits left-pad the milliseconds, for example 42 -> 00042.
        SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd_HHmmss_SSSSS");
        String df = fmt.format(Calendar.getInstance().getTime());
        
        // The log path is joined with no separator, so it must already end with one.
        String logFileName = scripts.getLogPath() + "ords_" + scripts.getScriptType() + '_' + df + ".log";
        File logFile = new File(logFileName);
        
        return logFile;
    }
    
    private void displayNLSDescription(final String nlsKey) {
        if (!NullOrEmpty.nullOrEmpty(nlsKey)) {
            String msg = InstallerMessages.getString(nlsKey);
            displayScriptMessage(msg);
        }
    }
    
    private void displayScriptMessage(final String msg) {
        String scriptMsg = InstallerMessages.getString("DOTS_3") + ' ' + msg;
        log(scriptMsg);
    }

    /**
     * Write out the script name to the output stream
     * 
     * @param name script name
     * @param argMap arguments map
     * @param bos buffered output stream
     * @throws IOException
     */
    private void displayScriptInfo(final String name, final Map<String, String> argMap, final BufferedOutputStream bos) throws IOException {
        String msg = "[*** script: " + name + "] \n";
        bos.write(msg.getBytes("UTF-8"));
    }
    
    /**
     * Checked once per Runner; the console is used when it exists, otherwise the info log.
     */
    private final boolean isConsoleAvail = System.console() != null;
    
    private void log(final String msg) {
        if (isConsoleAvail) {
            LOG.console(msg);
        } else {
            LOG.info(msg);
        }
    }
    
    /**
     * Build the resource entry name of a script, using its own file path if set, otherwise the team folder.
     * @param teamFolder folder of the scripts
     * @param scriptDetails script to locate
     * @return the entry name
     */
    private String getScriptEntryName(final String teamFolder, final Scripts.ScriptInfo scriptDetails) {
        String entryName = null;
        
        if (!NullOrEmpty.nullOrEmpty(scriptDetails.getFilePath())) {
            // The file path and the name are concatenated directly, so the path must end with "/".
            entryName = scriptDetails.getFilePath() + scriptDetails.getName();
        } else {
            entryName = teamFolder + scriptDetails.getName();
        }
        
        return entryName;
    }
}
