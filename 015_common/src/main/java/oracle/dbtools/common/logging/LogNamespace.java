/*
 * Maps log levels to two java.util.logging namespaces, a product one and a timing one, and
 * resolves each namespace's effective level. Each constant captures its level when the enum is
 * initialised, from the logger's configured level or else a built-in default. level(Properties)
 * lets a "<namespace>.level" property override that captured level.
 */
package oracle.dbtools.common.logging;

import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.dbtools.common.timing.TimingLevel;

/**
 * A collection of related {@link Logger}
 * namespaces.
 *
 */
public enum LogNamespace
{
   /**
    * A "product" namespace to be used for logging non-timing related output.
    *
    */
   PRODUCT("oracle.dbtools.rest",Level.INFO),

   /**
    * A timing-related namespace.
    *
    */
   TIMING("oracle.dbtools.rest.timing",Level.FINE);

   /**
    * The JUL logger for this namespace.
    *
    */
   public Logger logger()
   {
      // The logger is looked up on each call rather than cached in the constant.
      return Logger.getLogger(namespace);
   }

   public Level level(final Properties system)
   {
      final Level level = this.level;
      final StringBuilder levelName = new StringBuilder(namespace.length() + LEVEL_SUFFIX.length());
      levelName.append(namespace).append(LEVEL_SUFFIX);
      // For TIMING, the key looked up is "oracle.dbtools.rest.timing.level".
      final String override = system.getProperty(levelName.toString());

      if (override == null)
      {
         return level;
      }

      try
      {
         // Level.parse accepts level names such as "FINE" as well as integer values.
         final Level overrideLevel = Level.parse(override);

         return overrideLevel;
      }
      catch (final IllegalArgumentException e)
      {
         // An unparseable value falls back to the captured level instead of failing.
         return level;
      }
   }

   /**
    * The logger namespace.
    *
    */
   public String namespace()
   {
      return namespace;
   }

   /*
    * Instance
    */

   LogNamespace(final String namespace, final Level defaultLevel)
   {
      this.namespace = namespace;

      // The logger's level is read once, when the enum is initialised. A later change to the
      // logger's level doesn't update this constant.
      final Level configuredLevel = Logger.getLogger(namespace).getLevel();
      this.level = (configuredLevel == null) ? defaultLevel : configuredLevel;
   }

   /*
    * Static
    */

   static LogNamespace valueOf(final Level level)
   {
      return TimingLevel.isTimingLevel(level) ? TIMING : PRODUCT;
   }

   private final Level level;
   private final String namespace;
   private static final String LEVEL_SUFFIX = ".level";
}
