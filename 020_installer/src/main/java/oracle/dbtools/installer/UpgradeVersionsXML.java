/*
 * Works out which version folders an upgrade must run and loads the three fixed upgrade script
 * lists. getUpgradeVersions walks versions.xml in file order and collects the team folders of each
 * version listed after the installed one. It then reads the init, version and final scripts from
 * the upgrade folder through ScriptXML.scripts. The result holds these values, and callers read
 * them through the getters.
 */
package oracle.dbtools.installer;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import oracle.dbtools.common.install.InstallerException;
import oracle.dbtools.common.reflect.ClassLoaderResources;

/**
 * The upgrade steps from an installed schema version, read from {@code db/upgrade/versions.xml}:
 * {@code <versions><version number="..."><team>path</team></version></versions>}, in file order;
 * the versions after the installed one are applied. The initial, version update and final scripts
 * are in {@code db/upgrade/upgrade_init.xml}, {@code upgrade_version.xml} and
 * {@code upgrade_final.xml}.
 */
public class UpgradeVersionsXML {

    private final Map<String, List<String>> versionFolders;
    private final Scripts initial;
    private final Scripts updateVersion;
    private final Scripts fin;

    private UpgradeVersionsXML(Map<String, List<String>> versionFolders, Scripts initial, Scripts updateVersion,
            Scripts fin) {
        this.versionFolders = versionFolders;
        this.initial = initial;
        this.updateVersion = updateVersion;
        this.fin = fin;
    }

    public static UpgradeVersionsXML getUpgradeVersions(ClassLoaderResources resources, Map<String, String> params,
            String schemaVersion) throws IOException {
        Document doc = ScriptXML.document(resources, "db/upgrade/versions.xml");
        if (doc == null) {
            // A missing versions.xml is an error, unlike a missing action file, which only gives
            // null scripts.
            throw new InstallerException(InstallerMessages.getString("ERRORTEAMFOLDER"));
        }
        // A LinkedHashMap keeps the versions in file order.
        Map<String, List<String>> folders = new LinkedHashMap<>();
        // after becomes true only once the installed version's own entry has been seen. It is set
        // after the check, so that entry itself is skipped. For example, versions 1, 2, 3 with 2
        // installed give only 3. An installed version that is not in the file gives an empty map.
        boolean after = false;
        NodeList versions = doc.getElementsByTagName("version");
        for (int i = 0; i < versions.getLength(); i++) {
            Element v = (Element) versions.item(i);
            String number = v.getAttribute("number");
            if (after) {
                List<String> teams = new ArrayList<>();
                NodeList names = v.getElementsByTagName("team");
                for (int j = 0; j < names.getLength(); j++) {
                    teams.add(names.item(j).getTextContent().trim());
                }
                // A repeated version number replaces the earlier entry's teams but keeps the
                // earlier entry's position.
                folders.put(number, teams);
            }
            after = after || number.equals(schemaVersion);
        }
        // Each of these three Scripts values is null when its file is absent from db/upgrade/.
        return new UpgradeVersionsXML(folders, ScriptXML.scripts(resources, "upgrade", "upgrade_init.xml", params),
                ScriptXML.scripts(resources, "upgrade", "upgrade_version.xml", params),
                ScriptXML.scripts(resources, "upgrade", "upgrade_final.xml", params));
    }

    /** The team folders of each version to apply, in order. */
    public Map<String, List<String>> getVersionFolders() {
        return versionFolders;
    }

    public Scripts getInitialScripts() {
        return initial;
    }

    public Scripts getUpdateVersionScripts() {
        return updateVersion;
    }

    public Scripts getFinalScripts() {
        return fin;
    }
}
