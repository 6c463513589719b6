/*
 * Turns a team's action file into a Scripts object. Each public method picks the file name for one
 * action and calls scripts. scripts loads the file with document, reads every script element and
 * its arg elements in document order, and replaces ${key} placeholders from the parameter map.
 * TeamOrder and UpgradeVersionsXML also use document to read their own XML files.
 */
package oracle.dbtools.installer;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import oracle.dbtools.common.reflect.ClassLoaderResources;
import oracle.dbtools.common.resources.Resource;

/**
 * Reads the script lists of the installer actions. Each team folder under {@code db/} holds one
 * file per action, for example {@code db/core/install.xml}:
 * <pre>
 * &lt;scripts&gt;
 *   &lt;script name="core_install.sql" nls="KEY"&gt;&lt;arg&gt;${product.version}&lt;/arg&gt;&lt;/script&gt;
 * &lt;/scripts&gt;
 * </pre>
 * An argument's {@code ${key}} is replaced by the install parameter of that key. A team without
 * the file gives null.
 */
public class ScriptXML {

    public static Scripts getInstallScripts(ClassLoaderResources resources, String team, Map<String, String> params,
            boolean commonUserOnly) throws IOException {
        // Both install_common.xml and install.xml are read from the same team folder;
        // commonUserOnly only selects which file name is used.
        return scripts(resources, team, commonUserOnly ? "install_common.xml" : "install.xml", params);
    }

    public static Scripts getUpgradeScripts(ClassLoaderResources resources, String teamPath, Map<String, String> params,
            boolean common) throws IOException {
        return scripts(resources, teamPath, common ? "upgrade_common.xml" : "upgrade.xml", params);
    }

    public static Scripts getMigrationScripts(ClassLoaderResources resources, String team, Map<String, String> params)
            throws IOException {
        return scripts(resources, team, "migrate.xml", params);
    }

    public static Scripts getConfiguredScripts(ClassLoaderResources resources, String team, Map<String, String> params)
            throws IOException {
        return scripts(resources, team, "configure.xml", params);
    }

    public static Scripts getRemoveConfiguredScripts(ClassLoaderResources resources, String team,
            Map<String, String> params) throws IOException {
        return scripts(resources, team, "remove_configure.xml", params);
    }

    public static Scripts getUninstallScripts(ClassLoaderResources resources, String team, Map<String, String> params)
            throws IOException {
        return scripts(resources, team, "uninstall.xml", params);
    }

    public static Scripts getValidateScripts(ClassLoaderResources resources, String team, Map<String, String> params)
            throws IOException {
        return scripts(resources, team, "validate.xml", params);
    }

    public static Scripts getResetPasswordScripts(ClassLoaderResources resources, String team, Map<String, String> params)
            throws IOException {
        return scripts(resources, team, "reset_passwords.xml", params);
    }

    public static Scripts getExportOrImportScripts(ClassLoaderResources resources, String team,
            Map<String, String> params, String processType) throws IOException {
        // processType becomes the file name, so a process type of export reads export.xml from the
        // team folder.
        return scripts(resources, team, processType + ".xml", params);
    }

    static Scripts scripts(ClassLoaderResources resources, String team, String file, Map<String, String> params)
            throws IOException {
        // Normalises the folder to end with one slash, so both core and core/ read db/core/
        // followed by the file name. Scripts stores the folder in this same form.
        String folder = team.endsWith("/") ? team : team + "/";
        Document doc = document(resources, "db/" + folder + file);
        if (doc == null) {
            return null;
        }
        List<Scripts.ScriptInfo> list = new ArrayList<>();
        // getElementsByTagName searches the whole tree, so script elements at any depth are taken,
        // in document order.
        NodeList nodes = doc.getElementsByTagName("script");
        for (int i = 0; i < nodes.getLength(); i++) {
            Element script = (Element) nodes.item(i);
            List<String> args = new ArrayList<>();
            // Arg elements nested anywhere inside the script are gathered the same way.
            NodeList argNodes = script.getElementsByTagName("arg");
            for (int j = 0; j < argNodes.getLength(); j++) {
                args.add(substitute(argNodes.item(j).getTextContent(), params));
            }
            // getAttribute returns an empty string for a missing attribute. An absent path is
            // therefore stored as null, while an absent nls stays an empty string.
            String path = script.getAttribute("path");
            list.add(new Scripts.ScriptInfo(script.getAttribute("name"), path.isEmpty() ? null : path, args,
                    script.getAttribute("nls")));
        }
        return new Scripts(folder, list);
    }

    /** The parsed resource, or null where there is none. */
    static Document document(ClassLoaderResources resources, String path) throws IOException {
        Resource resource = resources.get(path);
        if (resource == null) {
            return null;
        }
        // try-with-resources closes the stream whether parsing succeeds or fails.
        try (InputStream in = resource.inputStream()) {
            return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in);
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            throw new IOException(InstallerMessages.format("ERRORSCRIPTINFO", path), e);
        }
    }

    private static String substitute(String text, Map<String, String> params) {
        Matcher m = PARAM.matcher(text);
        // Appends each match as its parameter value, or as nothing when the key is absent. For
        // example, with product.version=1.0 the text v${product.version}-${x} becomes v1.0-.
        // quoteReplacement keeps any $ or \ in a value literal.
        StringBuilder sb = new StringBuilder();
        while (m.find()) {
            String value = params.get(m.group(1));
            m.appendReplacement(sb, Matcher.quoteReplacement(value == null ? "" : value));
        }
        m.appendTail(sb);
        return sb.toString();
    }

    /**
     * Matches ${ followed by one or more characters other than a closing brace, then }. Group 1 is
     * the key, so ${} is left as it is.
     */
    private static final Pattern PARAM = Pattern.compile("\\$\\{([^}]+)\\}");
}
