package oracle.dbtools.installer;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import oracle.dbtools.common.reflect.ClassLoaderResources;

/**
 * The team folders whose scripts an installer action runs, in run order, read from
 * {@code db/team_order.xml}:
 * {@code <teams><action name="install"><team>core</team></action></teams>}.
 */
public class TeamOrder {

    /** The teams of the action; empty where the action or the file is missing. */
    public static List<String> getTeamOrderList(ClassLoaderResources resources, String action) throws IOException {
        // Never null: an unknown action or a missing file gives an empty list.
        List<String> teams = new ArrayList<>();
        Document doc = ScriptXML.document(resources, "db/team_order.xml");
        if (doc != null) {
            NodeList actions = doc.getElementsByTagName("action");
            for (int i = 0; i < actions.getLength(); i++) {
                Element e = (Element) actions.item(i);
                // Every action element with this name adds its teams, so repeated elements are
                // joined in file order.
                if (action.equals(e.getAttribute("name"))) {
                    NodeList names = e.getElementsByTagName("team");
                    for (int j = 0; j < names.getLength(); j++) {
                        // Trimmed so line breaks and indentation around a name in the XML do not
                        // enter the folder name.
                        teams.add(names.item(j).getTextContent().trim());
                    }
                }
            }
        }
        return teams;
    }
}
