/*
 * String qualifiers for named bindings, used with TypeQualifier.named, such as the configuration
 * folder and URI.
 */
package oracle.dbtools.common.app;

/**
 * Common named dependencies.
 */
public interface NamedDependencies
{
   public static final String CONFIGURATION_FOLDER = "conf-folder";
   public static final String WAR = "war";

   public static final String CONFIGURATION_URI = "conf-uri";
   public static final String STDOUT = "stdout";
   public static final String STDERR = "stderr";

}
