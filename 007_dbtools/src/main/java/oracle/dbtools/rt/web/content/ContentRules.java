/*
 * Decides whether a static-content request path maps to a resource that may be served, and which
 * security applies to it. activate loads rules from a .rules file found through StaticContent or,
 * when there is none, sets up a built-in list of ignored templates and session-protected OAuth UI
 * paths. match first resolves the path to an existing resource, possibly adding .html or
 * index.html, or throwing permanent redirects for non-canonical forms. It then takes the security
 * of the first rule, in insertion order, whose pattern matches. An ignore rule makes match return
 * null. The content type comes from MimeTypes, with HTML as the fallback.
 */
package oracle.dbtools.rt.web.content;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import oracle.dbtools.common.mime.ContentType;
import oracle.dbtools.common.service.ServiceProperties;
import oracle.dbtools.common.service.model.Service;
import oracle.dbtools.common.util.Closeables;
import oracle.dbtools.common.util.Pair;
import oracle.dbtools.common.util.StreamCopy;
import oracle.dbtools.common.util.Text;
import oracle.dbtools.common.util.URIs;
import oracle.dbtools.rt.authentication.LogonRealm;
import oracle.dbtools.rt.authentication.SecurityConfig;
import oracle.dbtools.rt.authentication.SecurityConfigs;
import oracle.dbtools.rt.locale.LocalePreference;
import oracle.dbtools.rt.uri.URITemplate;
import oracle.dbtools.rt.uri.URITemplates;
import oracle.dbtools.rt.web.ContentTypes;
import oracle.dbtools.rt.web.RedirectException;
import oracle.dbtools.rt.web.WebException;

@Service
public class ContentRules {

    @SuppressWarnings("unused")
    protected void activate(final ServiceProperties properties) throws IOException {
        // The rules file is looked up with the default locale; a null URI means no rules file
        // exists in any search location.
        final URI rulesFile = StaticContent.uri(LocalePreference.DEFAULT,
                                  RULES_FILE);
        InputStream in = null;
        try {
            // The built-in ignore list keeps the error and sign-on templates and .htaccess from
            // being served as pages.
            if (rulesFile == null) {
                ignore("index.html",
                              "error.html",
                              "reason.html",
                              "not-yet-configured.html",
                              "sign-on.html",
                              "ui/oauth2/clients/client.html",
                              ".htaccess");
                session(LogonRealm.OAUTH_CLIENTS,
                        "ui/oauth2/clients/*");
                session(LogonRealm.OAUTH_APPROVALS,
                        "ui/oauth2/approvals/*");

            } else {
                in = URIs.inputStream(rulesFile);
                rules.addAll(parse(in));
            }
        } finally {
            Closeables.close(in);
        }
    }

    /**
     * Each pattern becomes a non-ignored rule that requires the realm's security configuration.
     */
    private void session(final LogonRealm realm,
                         final String... toProtect) {
        for (final String session : toProtect) {
            rule(new ContentRule(session,
                                 false,
                                 realm.securityConfig()));
        }
    }

    /**
     * Each pattern becomes an ignore rule with no security.
     */
    private void ignore(final String... toIgnore) {
        for (final String ignore : toIgnore) {
            rule(new ContentRule(ignore,
                                 true,
                                 SecurityConfigs.NONE));
        }
    }

    /**
     * Null rules are dropped. The LinkedHashSet keeps first-added order, which matters because
     * match stops at the first matching rule.
     */
    protected void rule(final ContentRule rule) {
        if (rule != null) rules.add(rule);
    }

    ContentInfo match(final LocalePreference localePreference,
                      final String path) {
        final Pair<URI, String> uriAndTranslatedPath = checkResourceExists(localePreference,
                                                                           path);
        // No resource in any form means no match, and the caller receives null.
        if (uriAndTranslatedPath == null) return null;
        final URI uri = uriAndTranslatedPath.first();
        final String translatedPath = uriAndTranslatedPath.second();

        // Paths that match no rule are served with no security.
        SecurityConfig security = SecurityConfigs.NONE;
        for (final ContentRule rule : rules) {
            if (!rule.matches(translatedPath)) continue;
            // An ignore rule sets security to null, which turns into a null result below, so
            // matched files are never served directly.
            if (rule.ignore()) security = null;
            else security = rule.security();
            break;
        }
        if (security == null) return null;

        // Rules and content type both use the translated path. For example, a request for
        // docs/guide served from docs/guide.html gets the type of the .html file.
        ContentType contentType = MimeTypes.get(translatedPath);
        if (contentType == null) contentType = ContentTypes.HTML;
        return new ContentInfo(uri,
                               security,
                               contentType);
    }

    private Pair<URI, String> checkResourceExists(final LocalePreference localePreference,
                                                  final String path) {

        // These flags are computed from the path as requested, before any translation, and drive
        // the redirect choices below.
        final boolean hasTrailingSlash = path.endsWith(PATH_SEP);
        final boolean hasHtmlSuffix = path.endsWith(HTML_SUFFIX);
        final boolean hasIndexSuffix = path.endsWith("/index") ||
                                       path.equals(INDEX) ||
                                       path.endsWith("/index.html") ||
                                       path.equals(INDEX_HTML);

        String translatedPath = path;
        URI resource = StaticContent.uri(localePreference,
                           path);
        if (resource == null) {
            // A missing docs/ is retried as docs/index.html.
            if (hasTrailingSlash) {
                final String indexPath = indexPath(path);
                resource = StaticContent.uri(localePreference,
                               indexPath);
                if (resource != null) translatedPath = indexPath;
            } else {
                // A missing about is retried as about.html.
                final String htmlPath = HTML_TEMPLATE.encode(PATH,
                                                             path);
                resource = StaticContent.uri(localePreference,
                               htmlPath);
                if (resource == null) {
                    resource = StaticContent.uri(localePreference,
                                   path + PATH_SEP);
                    // If about is missing but about/ exists, the client is sent permanently to
                    // about/.
                    if (resource != null) throw RedirectException.permanentRedirect(path + '/');
                } else {
                    // When a/index resolves to a/index.html, the client is redirected to a/; the
                    // bare path index redirects to the root folder.
                    if (hasIndexSuffix) throw RedirectException.permanentRedirect(folder(path));
                    translatedPath = htmlPath;
                }
            }
        } else {
            final URIs.Status status = URIs.status(resource);
            if (URIs.Status.FOLDER == status) {
                // A folder must be requested with a trailing slash, except for the root, which is
                // the empty path.
                if ((!hasTrailingSlash) && (!ROOT_FOLDER.equals(path))) throw RedirectException.permanentRedirect(path +
                                                                                                '/');
                final String indexPath = indexPath(path);
                resource = StaticContent.uri(localePreference,
                               indexPath);
                // A folder without an index.html is refused with 403 rather than listed.
                if (resource == null) throw WebException.forbidden();
                translatedPath = indexPath;
            } else if (URIs.Status.FILE == status) {
                // Existing files named index or index.html redirect to their folder, and other
                // .html files redirect to the name without the suffix, so each page has one
                // canonical address.
                if (hasIndexSuffix) throw RedirectException.permanentRedirect(folder(path));
                if (hasHtmlSuffix) throw RedirectException.permanentRedirect(Text.stripSuffix(path,
                                                                       HTML_SUFFIX));
            }
        }

        return resource == null ? null : Pair.pair(resource,
                                                   translatedPath);
    }

    /**
     * Returns the path up to and including its last slash, for example a/b/index gives a/b/, or
     * the empty root folder when there is no slash.
     */
    private String folder(final String path) {
        final int lastSlash = path.lastIndexOf('/');
        if (lastSlash == -1) return ROOT_FOLDER;
        return path.substring(0,
                              lastSlash + 1);
    }

    /**
     * The root gives index.html; docs/ loses its trailing slash and then becomes docs/index.html
     * through the template.
     */
    private String indexPath(final String path) {
        if (path.equals(ROOT_FOLDER)) return INDEX_HTML;
        return INDEX_TEMPLATE.encode(PATH,
                                     Text.stripSuffix(path,
                                                 PATH_SEP));
    }

    private List<ContentRule> parse(final InputStream in) throws IOException {
        final List<ContentRule> rules = new ArrayList<>();
        final String text = StreamCopy.string(in);
        final String[] lines = text.split("\\n");
        for (String line : lines) {
            line = line.trim();
            if (!line.isEmpty() && !line.startsWith(COMMENT_DELIMITER)) {
                // Lines that do not split into a pattern and parameters parse to null, which
                // rule() discards.
                final ContentRule rule = parse(line);
                rule(rule);
            }
        }
        return rules;
    }

    static ContentRule parse(final String text) {
        ContentRule rule = null;
        final String[] patternAndParams = text.split("\\s+",
                                                     2);
        if (patternAndParams.length == 2) {
            final String pattern = patternAndParams[0];
            List<String> params = Collections.emptyList();
            params = Arrays.asList(patternAndParams[1].split(",\\s*"));
            if (params.size() > 0) {
                boolean ignore = false;
                SecurityConfig security = SecurityConfigs.NONE;
                if (params.contains(IGNORE)) {
                    ignore = true;
                }

                // Parameters are read left to right, so the last secure or session entry decides
                // the security; ignore can sit anywhere in the list.
                for (String param : params) {
                    if (param.equals(SECURE)) security = SecurityConfigs.SECURE;
                    else if (SESSION.matches(param)) {
                            // The text after session: is the realm id, for example session:x looks
                            // up realm x.
                            final String id = (String) SESSION.decode(param)
                                                     .get("id");
                            security = LogonRealm.realm(id).securityConfig();
                    }
                }

                rule = new ContentRule(pattern,
                                       ignore,
                                       security);
            }
        }
        return rule;
    }

    private final Set<ContentRule> rules = new LinkedHashSet<>();

    private static final String COMMENT_DELIMITER = "#";
    private static final String HTML_SUFFIX = ".html";
    private static final URITemplate HTML_TEMPLATE = URITemplates.uriTemplate("{path}" +
                                                                 HTML_SUFFIX);

    private static final String IGNORE = "ignore";
    private static final String INDEX = "index";
    private static final String INDEX_HTML = INDEX + HTML_SUFFIX;
    private static final URITemplate INDEX_TEMPLATE = URITemplates.uriTemplate("{path}/" + INDEX_HTML);

    private static final String PATH = "path";
    private static final String PATH_SEP = "/";

    private static final String ROOT_FOLDER = "";

    private static final String RULES_FILE = ".rules";

    private static final String SECURE = "secure";

    private static final URITemplate SESSION = URITemplates.uriTemplate("session:{id}");
}
