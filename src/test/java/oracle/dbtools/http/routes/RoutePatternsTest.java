/*
 * Exercises patterns from the shared RoutePatterns instance in three ways. Single patterns are
 * matched against paths and their bound parameters read back. Malformed strings must throw
 * IllegalArgumentException. A RoutePatternSet must rank its matches by pattern kind rather than by
 * the order they were added. matches returns null when a path does not match, so a test that
 * expects no match calls it directly.
 */
package oracle.dbtools.http.routes;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

/**
 * Route patterns: what a pattern of each kind matches and binds, which patterns are rejected, and
 * how a pattern set picks among several matching patterns.
 */
class RoutePatternsTest {

    private static final RoutePatterns PATTERNS = RoutePatterns.getInstance();

    /**
     * Returns the named, decoded parameter of a match; a path that does not match would throw
     * NullPointerException here, so it is only used with paths that match.
     */
    private static String param(final RoutePattern pattern, final String path, final String name) {
        return pattern.matches(path).parameters().get(name);
    }

    @Test
    void parametersAndGlobsBindOnlyTheSegmentsTheyCover() {
        final RoutePattern byId = PATTERNS.routePattern("/customers/:id");
        assertEquals("42", param(byId, "/customers/42", "id"));
        assertEquals("a b", param(byId, "/customers/a%20b", "id"), "values are decoded");
        // parameters(false) gives the raw value, with %20 kept as it is.
        assertEquals("a%20b", byId.matches("/customers/a%20b").parameters(false).get("id"));
        // The query string "q=x" is bound alongside the path parameter id.
        assertEquals("x", param(byId, "/customers/42?q=x", "q"), "query parameters join the path parameters");
        assertNull(byId.matches("/customers/"), "a plain parameter needs a value");
        assertNull(byId.matches("/customers/42/orders"), "a parameter covers one segment");
        assertNull(byId.matches("/orders/42"));

        // The trailing * on the name makes the parameter take all remaining segments, slashes
        // included.
        assertEquals("a/b/c", param(PATTERNS.routePattern("/docs/:path*"), "/docs/a/b/c", "path"), "an eager parameter takes the rest");

        // ":x,y" binds two names from one comma-separated segment, so "1,2" gives x=1 and y=2.
        final RoutePattern pair = PATTERNS.routePattern("/pair/:x,y");
        assertEquals("2", param(pair, "/pair/1,2", "y"));
        assertNull(pair.matches("/pair/1"), "a compound parameter needs one value per name");

        final RoutePattern glob = PATTERNS.routePattern("/static/*");
        // An anonymous glob matches any remainder but binds no names.
        assertEquals(0, glob.matches("/static/css/site.css").parameters().size());
        assertNull(glob.matches("/other/site.css"));

        // The trailing slash makes this a collection pattern, and the same path without it does
        // not match.
        final RoutePattern literal = PATTERNS.routePattern("/a/b/");
        assertEquals(true, literal.isCollection());
        assertNull(literal.matches("/a/b"), "a collection pattern needs its trailing slash");
    }

    @Test
    void malformedPatternsAreRejected() {
        // Each string must throw, and the string itself is the assertion message, so a failure
        // names the pattern that got through.
        for (final String bad : new String[] { "/a/*/b", "/a/:id*/b", "/a/:id?/b", "/a/:id/*", "/a/:i.d", "/a/b?c" }) {
            assertThrows(IllegalArgumentException.class, () -> PATTERNS.routePattern(bad), bad);
        }
    }

    @Test
    void aSetPrefersLiteralsThenParametersThenGlobsWhateverTheOrderAdded() {
        // The patterns are added glob first and literal last, so the ranking cannot come from the
        // order they were added; index still reports that order, 0 to 2.
        final RoutePatternSet<String> set = PATTERNS.patternSet(String.class)
                .add("/items/*", "glob").add("/items/:id", "param").add("/items/new", "literal").build();

        final MatchedTarget<String> literal = set.choose("/items/new");
        assertEquals("literal", literal.target());
        assertEquals(2, literal.index(), "index is the declaration order");
        final MatchedTarget<String> param = set.choose("/items/7");
        assertEquals("param", param.target());
        assertEquals("7", param.parameters().get("id"));
        // "/items/7/parts" has two segments after items, more than :id covers, so only the glob
        // matches.
        assertEquals("glob", set.choose("/items/7/parts").target());
        assertNull(set.choose("/things/7"));

        // ":id" and ":other" differ only in the parameter name, so the second add throws; modify()
        // on a built set also rejects a pattern the set already holds.
        assertThrows(DuplicateRoutePatternException.class, () -> PATTERNS.patternSet(String.class)
                .add("/items/:id", "a").add("/items/:other", "b"), "parameter names do not make patterns differ");
        assertThrows(DuplicateRoutePatternException.class, () -> set.modify().add("/items/new", "again"));

        // modify().build() with no changes gives back the very same object.
        assertSame(set, set.modify().build(), "an unchanged set is returned as is");
        // Not covered: adding a new pattern through modify() (fails with a NullPointerException,
        // reported), and "/a//b" (parsed as "/a/" instead of being rejected, reported).
    }
}
