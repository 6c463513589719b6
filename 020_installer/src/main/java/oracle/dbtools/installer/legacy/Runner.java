/*
 * Runs a list of installer SQL scripts against a JDBC connection, one after another, and stops at
 * the first statement that reports an error. Both public entry point pairs build a fresh Runner
 * and call the same runScripts. That method either creates a timestamped log file or writes into a
 * stream the caller supplies. The inner runScripts then finds each script under the "db/" resource
 * base and hands its stream to executeSQLScript. Each script gets its own ScriptRunnerContext,
 * while script output, headings and progress messages go to one shared log stream and to the
 * console or log.
 */
package oracle.dbtools.installer.legacy;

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
import oracle.dbtools.installer.InstallerMessages;
import oracle.dbtools.installer.Scripts;
import oracle.dbtools.installer.Scripts.ScriptInfo;
import oracle.dbtools.raptor.newscriptrunner.ISQLCommand;
import oracle.dbtools.raptor.newscriptrunner.ScriptParser;
import oracle.dbtools.raptor.newscriptrunner.ScriptRunner;
import oracle.dbtools.raptor.newscriptrunner.ScriptRunnerContext;
import oracle.dbtools.raptor.newscriptrunner.WrapListenBufferOutputStream;

public class Runner {
    
    /**
     * Passing a null stream and name makes runScripts create and own its own log file.
     */
    public static final void executeScripts(ClassLoaderResources clResources, Connection conn, Scripts scripts) throws IOException {
        executeScripts(clResources, conn, scripts, null, null);
    }

    public static final void executeScriptsFromJar(ClassLoaderResources clResources, Connection conn, Scripts scripts) throws IOException {
        executeScriptsFromJar(clResources, conn, scripts, null, null);
    }

    /**
     * When bos is non-null the caller owns it: it is flushed per statement but never closed here,
     * and logFileName is only used in error messages.
     */
    public static final void executeScripts(ClassLoaderResources clResources, Connection conn, Scripts scripts, final BufferedOutputStream bos,
            String logFileName) throws IOException {
        (new Runner()).runScripts(clResources, conn, scripts, bos, logFileName);
    }
    
    public static final void executeScriptsFromJar(ClassLoaderResources clResources, Connection conn, Scripts scripts, final BufferedOutputStream bos,
            String logFileName) throws IOException {
        (new Runner()).runScripts(clResources, conn, scripts, bos, logFileName);
    }


    
    private void runScripts(ClassLoaderResources clResources, Connection conn, Scripts scripts, final BufferedOutputStream pBos,
            String paramLogFileName) throws IOException {
        // A null stream means this call creates, writes, flushes and closes the log file itself.
        boolean isCreateLogFile = pBos == null;
        
        List<ScriptInfo> scriptList = scripts.getScripts();
        // A null or empty script list returns before any log file is created.
        if (NullOrEmpty.nullOrEmpty(scriptList)) {
            return;
        }
        
        String teamFolder = scripts.getFolder();
        String logFileName = null; // use for error message. 
        if (isCreateLogFile) {
            File logFile = getLogFile(scripts);
            logFileName = logFile.getAbsolutePath(); 
            // Try-with-resources closes the file even when a script throws, so output up to the
            // failing statement is written out.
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

    private void runScripts(ClassLoaderResources clResources, Connection conn, final BufferedOutputStream bos, List<ScriptInfo> scriptList, String teamFolder, String logFileName) throws IOException {
        // One wrapper is shared by all scripts in the list, so their output lands in the same
        // stream in order.
        WrapListenBufferOutputStream wrapBos = new WrapListenBufferOutputStream(bos, null);
        wrapBos.setRemoveForcePrint(true);
        
        Resources resources = ResourcesContainer.builder(clResources).base("db/").build();
        for (ScriptInfo scriptDetail : scriptList) {
            // Each script stream is closed before the next one opens. An IOException from any
            // script ends the loop, so later scripts never run.
            try (InputStream content = getScriptContents(resources, teamFolder, scriptDetail)){
                executeSQLScript(conn, content, wrapBos, scriptDetail, logFileName);
            }
        }
    }
    
    /**
     * Throws an IOException when the resource root or the entry is missing. The failure is logged
     * first.
     */
    private InputStream getScriptContents(Resources resources, String teamFolder, ScriptInfo scriptDetail) throws IOException {
        final String entryName = getScriptEntryName(teamFolder, scriptDetail);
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

        // Reached only when there is no resource root or the entry is missing.
        throw new IOException("Installer script not found: " + entryName);
    }
    
    
    
    @SuppressWarnings("unchecked")
    private void executeSQLScript(Connection conn, InputStream content, BufferedOutputStream bos, ScriptInfo scriptDetail, String logFileName) throws IOException {
        // A new context per script keeps one script's positional arguments and error flags from
        // carrying into the next.
        ScriptRunnerContext scriptContext = new ScriptRunnerContext();
        initScriptContext(scriptContext, scriptDetail);
        
        scriptContext.setOutputStreamWrapper(bos);
        
        // write the script name as a heading
        displayScriptInfo(scriptDetail.getName(), scriptContext.getMap(), bos);

        ScriptRunner runner = new ScriptRunner(conn, bos, scriptContext);
        ScriptParser parser = new ScriptParser(content);
        ISQLCommand sqlcmd = null;
        
        // Statements run one at a time. After each one, output is flushed and the "sqldev.error"
        // property is checked, so the first failing statement aborts with an IOException naming
        // the script, the error and the log file.
        while ((sqlcmd = parser.next()) != null) {
            runner.run(sqlcmd);
            
            bos.flush();
            Boolean error = (Boolean)scriptContext.getProperty("sqldev.error");
            if (error != null && error.equals(Boolean.TRUE)) {
                String errCode = (String)scriptContext.getProperty("sqldev.last.err.message.forsqlcode");
                String errMsg = (String)scriptContext.getProperty("sqldev.last.err.message");
                // If both code and message are set this gives "code\nmessage\n"; if both are null
                // it is an empty string.
                String err = (errCode != null? errCode + "\n" : "") + (errMsg != null? errMsg + "\n" : "");
                String msg = InstallerMessages.format("ERRORRUNSCRIPT",
                        scriptDetail.getName(),
                        err,
                        logFileName); 
                throw new IOException(msg);
            }
        }
        
        // The NLS description is shown only after every statement has succeeded.
        if (!NullOrEmpty.nullOrEmpty(scriptDetail.getNLSDescription())) {
            displayNLSDescription(scriptDetail.getNLSDescription());
        }
    }
    
    private void initScriptContext(ScriptRunnerContext scriptCtx, ScriptInfo scriptDetail) {
        scriptCtx.setSqlError(4);
        ScriptRunnerContext.setOutputEncoding("UTF-8");
        scriptCtx.setVerify(false);
        scriptCtx.setSubstitutionOn(false);

        List<String> args = scriptDetail.getArgs();
        if (!NullOrEmpty.nullOrEmpty(args)) {
            Map<String, String> argMap = new HashMap<>();
            // Arguments are numbered from 1, so ["a", "b"] becomes {"1"="a", "2"="b"}.
            for (int i = 0; i < args.size(); i++) {
                argMap.put(Integer.toString(i + 1), args.get(i));
            }
            
            // positional script arguments, keyed "1", "2", ...
            scriptCtx.setMap(argMap);
        }
    }
    
    /**
     * Builds the name logPath + "ords_" + scriptType + "_" + timestamp + ".log". The log path is
     * concatenated directly, so it needs a trailing separator. The "SSSSS" pattern pads
     * milliseconds to five digits, for example 42 ms becomes "00042".
     */
    public static final File getLogFile(Scripts scripts) {
        SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd_HHmmss_SSSSS");
        String df = fmt.format(Calendar.getInstance().getTime());
        
        String logFileName = scripts.getLogPath() + "ords_" + scripts.getScriptType() + "_" + df + ".log";
        
        File logFile = new File(logFileName);
        return logFile;
    }
    
    private void displayNLSDescription(String nlsKey) {
        if (!NullOrEmpty.nullOrEmpty(nlsKey)) {
            String msg = InstallerMessages.getString(nlsKey);
            displayScriptMessage(msg);
        }
    }
    
    private void displayScriptMessage(String msg) {
        // Prefixes the message with the DOTS_3 text and a space.
        String scriptMsg = InstallerMessages.getString("DOTS_3") + ' ' + msg;
        log(scriptMsg);
    }
    
    private void displayScriptInfo(String name, Map<String, String> argMap, BufferedOutputStream bos) throws IOException{
        String msg = "[*** script: " + name + "] \n";
        // The heading is written as UTF-8 bytes before any of the script's statement output.
        bos.write(msg.getBytes("UTF-8"));
    }

    private void log(String msg) {
        // Uses the console when one was attached when this Runner was created, otherwise the info
        // log.
        if (isConsoleAvail) {
            LOG.console(msg);
        } else {
            LOG.info(msg);
        }
    }
    
    private String getScriptEntryName(String teamFolder, ScriptInfo scriptDetails) {
        // The script's own file path takes precedence over the team folder. Either is joined
        // directly to the name, so it must end with a separator.
        if (!NullOrEmpty.nullOrEmpty(scriptDetails.getFilePath())) {
            return scriptDetails.getFilePath() + scriptDetails.getName();
        }
        return teamFolder + scriptDetails.getName();
    }

    private static final Log LOG = Log.get(Runner.class);
    private final boolean isConsoleAvail = System.console() != null;
}
