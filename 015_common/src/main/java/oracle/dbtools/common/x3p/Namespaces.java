package oracle.dbtools.common.x3p;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.XMLConstants;

/**
 * Namespace prefixes in scope while a document is built element by element. A prefix first used
 * is declared (as {@code urn:<prefix>}, or the standard namespace of {@code xml} and
 * {@code xmlns}) for the element being entered; the {@link Handler} hears of each declaration and,
 * when that element is exited, of its end.
 */
public final class Namespaces {

    /**
     * Hears of prefix declarations and their ends.
     */
    public interface Handler {
        void start(String prefix, String uri);

        void end(String prefix);
    }

    public Namespaces() {
    }

    /**
     * Report declarations to this handler from now on.
     */
    public Namespaces handler(final Handler handler) {
        this.handler = handler;
        return this;
    }

    /**
     * Enter an element: the prefixes declared since the last enter belong to it.
     */
    public Namespaces enter() {
        // The scope keeps the handler set at enter time, so exit reports ends to it even if
        // handler() is called later.
        scopes.push(new Scope(handler, pending));
        // A fresh map rather than clear(), because the old map now belongs to the pushed scope.
        pending = new LinkedHashMap<>();
        return this;
    }

    /**
     * Exit the element entered last, ending its declarations.
     */
    public Namespaces exit() {
        // Must pair with an earlier enter(); pop on an empty deque throws NoSuchElementException.
        final Scope scope = scopes.pop();
        final List<String> prefixes = new ArrayList<>(scope.declared.keySet());
        // Ends are reported in reverse order of declaration: declared a then b gives end(b), then
        // end(a).
        for (int i = prefixes.size() - 1; i >= 0; --i) {
            if (scope.handler != null) {
                scope.handler.end(prefixes.get(i));
            }
        }
        return this;
    }

    /**
     * @return the namespace of the prefix; the empty prefix is no namespace unless declared
     */
    public String namespace(final String prefix) {
        final String known = lookup(prefix);
        if (known != null) {
            return known;
        }
        // A null or empty prefix is never declared here; unless bound already, it means no
        // namespace.
        if (prefix == null || prefix.isEmpty()) {
            return XMLConstants.NULL_NS_URI;
        }
        final String uri = XMLConstants.XML_NS_PREFIX.equals(prefix) ? XMLConstants.XML_NS_URI
                : XMLConstants.XMLNS_ATTRIBUTE.equals(prefix) ? XMLConstants.XMLNS_ATTRIBUTE_NS_URI : "urn:" + prefix;
        // The declaration stays pending until the next enter(), so it belongs to the element
        // entered next. For example, prefix a becomes urn:a.
        pending.put(prefix, uri);
        if (handler != null) {
            handler.start(prefix, uri);
        }
        return uri;
    }

    private String lookup(final String prefix) {
        final String key = prefix == null ? "" : prefix;
        if (pending.containsKey(key)) {
            return pending.get(key);
        }
        // ArrayDeque iterates from the last pushed scope, so an inner declaration shadows an outer
        // one.
        for (final Scope scope : scopes) {
            if (scope.declared.containsKey(key)) {
                return scope.declared.get(key);
            }
        }
        return null;
    }

    private static final class Scope {
        Scope(final Handler handler, final Map<String, String> declared) {
            this.handler = handler;
            this.declared = declared;
        }

        final Map<String, String> declared;
        final Handler handler;
    }

    private Handler handler;
    private Map<String, String> pending = new LinkedHashMap<>();
    private final Deque<Scope> scopes = new ArrayDeque<>();
}
