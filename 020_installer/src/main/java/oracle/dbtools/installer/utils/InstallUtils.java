/*
 * Reads the install type and install mode from a parameter map to decide whether an install runs
 * silently or interactively.
 */
package oracle.dbtools.installer.utils;

import java.util.Map;

import oracle.dbtools.common.util.NullOrEmpty;

public class InstallUtils {
    
    public static boolean isSilentMode(Map<String, String> params) {
        final String installType = params.get("install.type");
        // A missing or empty "install.type" counts as silent, the same as "install.simple".
        if (NullOrEmpty.nullOrEmpty(installType) || "install.simple".equals(installType)) {
            return true;
        }
        return false;
    }
    
    public static boolean isInteractiveMode(Map<String, String> params) {
        final String mode = params.get("install.mode");
        // Only the exact value "install.interactive" matches, so a missing key gives false.
        if ("install.interactive".equals(mode)) {
            return true;
        }
        return false;
    }
}
