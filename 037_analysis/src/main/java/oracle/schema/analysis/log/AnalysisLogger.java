/*
 * Wraps java.util.logging with named loggers that prefix each message with a timestamp, a level
 * tag and the logger name. createLogger caches one instance per name. The instance methods build
 * the prefixed line and pass it to the static raw methods, which either print to standard output
 * or hand it to one shared Logger at a mapped level. The console choice is a single static flag
 * that is read again from the CONSOLE_LOG setting each time an instance is constructed, so it
 * applies to every logger at once.
 */
package oracle.schema.analysis.log;

import java.io.IOException;
import java.text.MessageFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.schema.analysis.util.PropEnv;

public class AnalysisLogger {

	static {
		// Line format used by SimpleFormatter
		System.setProperty("java.util.logging.SimpleFormatter.format", 
		"%1$tF %1$tT %4$s %2$s %5$s%6$s%n");
		LOG_MAP = new HashMap<>();
		LOGGER = Logger.getLogger(AnalysisLogger.class.getName());
	}

	private String loggerName;
	private static boolean consoleLog;

	private static final Map<String, AnalysisLogger> LOG_MAP;
	private static final Logger LOGGER;
	private static final String CONSOLE_LOG = "CONSOLE_LOG";

public AnalysisLogger(String name) {
	loggerName = name;
	// Writes the shared static flag, so constructing any logger changes console output for all
	// loggers.
	consoleLog = PropEnv.getPropEnv(CONSOLE_LOG, false);
}

public static String getVersion() {
	String retVal = "com.oracle.analysis.analysiscore.version = ";
	Properties properties = new Properties();
	try {
		properties.load(AnalysisLogger.class.getResourceAsStream("/project.properties"));
		retVal += properties.getProperty("com.oracle.analysis.analysiscore.version");
	} catch (IOException e) {
		retVal += "Could not read jar version: " + e.getMessage();
	}
	return retVal;
}

/**
 * Keys the cache by the fully qualified class name.
 */
public static AnalysisLogger createLogger(Class cls) {
	return createLogger(cls.getName());
}
	
/**
 * Returns the cached instance for a name, so repeated calls with the same name share one object.
 */
public static AnalysisLogger createLogger(String logger) {
	if(LOG_MAP.containsKey(logger)) {
		return LOG_MAP.get(logger);
	}else {
		AnalysisLogger log = new AnalysisLogger(logger);
		LOG_MAP.put(logger, log);
		return log;
	}
}


public void error(String msg) {
	logError("["+getCurrentTime()+"][ERR]["+loggerName+"] " + msg);
}

public void info(String msg) {
	logInfo("["+getCurrentTime()+"][INFO]["+loggerName+"] " + msg);	
}
	
public void debug(String msg) {
	logDebug("["+getCurrentTime()+"][DEBUG]["+loggerName+"] " + msg);
}

public void warn(String msg) {
	logWarn("["+getCurrentTime()+"][WARNING]["+loggerName+"] " + msg);
}

private static String getCurrentTime() {
	return new Date(System.currentTimeMillis()).toString();
}

/**
 * Does no lookup: it logs the key at debug level and returns the key unchanged.
 */
public String getMessage(String msg) {
	log("["+loggerName+"] " + msg);
	return msg;
}

/**
 * The key itself is used as the MessageFormat pattern; for example, "{0} rows" with arguments [5]
 * gives "5 rows".
 */
public String getFormattedMessage(String patternKey, Object[] arguments) {
	String pattern = getMessage(patternKey);
	String s = MessageFormat.format(pattern, arguments);
	return s;
}

// -- static methods for raw logging --
public static void log(String msg) {
	logDebug(msg);
}


public static void logWarn(String msg) {
	if (consoleLog) System.out.println(msg);
	else LOGGER.log(Level.WARNING, msg);
}

public static void logError(String msg) {
	if (consoleLog) System.out.println(msg);
	else LOGGER.log(Level.SEVERE, msg);
}

/**
 * Debug maps to FINER and info maps to FINE, so both are dropped unless the Logger's level is set
 * that low.
 */
public static void logDebug(String msg) {
	if (consoleLog) System.out.println(msg);
	else LOGGER.log(Level.FINER, msg);
}

public static void logInfo(String msg) {
	if (consoleLog) System.out.println(msg);
	else LOGGER.log(Level.FINE, msg);
}

public static void log() {
	if (consoleLog) System.out.println();
	else logDebug("");
}

/**
 * Only the console path leaves out the line break; the Logger path logs the text as a normal
 * record.
 */
public static void logNoLF(String msg) {
	if (consoleLog) System.out.print(msg);
	else logDebug(msg);
}

}
