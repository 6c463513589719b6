/*
 * Tests dispatch scoring with a servlet class whose @Dispatches holds three path templates, using
 * DispatchMetaData.of and canDispatch. The results cover a full match, a path match with the wrong
 * method, a template with no method list, an overlapping template and an unknown path. A second
 * group of tests gives DispatchableChooser lambdas that return fixed scores, to show how resource
 * type, priority and order in the list decide the winner. A third test rebuilds method metadata
 * with a new handle and checks that its pagination and accepted types carry over.
 */
package oracle.dbtools.http.dispatch;

import static oracle.dbtools.http.TestRequests.request;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.Collections;

import org.junit.jupiter.api.Test;

import oracle.dbtools.common.immutables.ImmutableList;
import oracle.dbtools.dispatch.ChosenDispatcher;
import oracle.dbtools.dispatch.DispatchScore;
import oracle.dbtools.dispatch.Dispatchable;
import oracle.dbtools.dispatch.DispatchableChooser;
import oracle.dbtools.dispatch.DispatchableResourceType;
import oracle.dbtools.http.routes.RoutePatterns;
import oracle.dbtools.plugin.api.http.annotations.Dispatches;
import oracle.dbtools.plugin.api.http.annotations.PathTemplate;
import oracle.dbtools.plugin.api.logging.Log;
import oracle.dbtools.plugin.api.pagination.PaginationStrategy;

/**
 * Dispatch: how a servlet's {@link Dispatches} templates score a request, and how the chooser
 * picks among the scores of several dispatchers.
 */
class DispatchTest {

    /**
     * The first template lists methods in mixed case, the second lists none, and the third is
     * marked overlapping and ends in a :rest* segment.
     */
    @Dispatches({ @PathTemplate(value = "/widgets/:id", methods = { "get", "PUT" }), @PathTemplate("/widgets/"),
            @PathTemplate(value = "/widgets/:id/parts/:rest*", overlaps = true) })
    static class WidgetServlet {
    }

    /**
     * Every Log method on this proxy does nothing and returns null.
     */
    private static final Log LOG = (Log) Proxy.newProxyInstance(Log.class.getClassLoader(), new Class<?>[] { Log.class },
            (p, m, a) -> null);

    @Test
    void annotatedTemplatesScoreByPathThenMethod() {
        final DispatchMetaData metadata = DispatchMetaData.of(WidgetServlet.class);
        // A class without @Dispatches gives no metadata at all.
        assertNull(DispatchMetaData.of(Object.class), "no @Dispatches, no metadata");

        // The template lists lowercase get, and the GET request must still match it fully.
        final DispatchScore get = metadata.canDispatch(request("GET", "/widgets/7"));
        assertInstanceOf(MetaDataScore.class, get, "method names match ignoring case");
        assertEquals(RoutePatterns.getInstance().routePattern("/widgets/:id"), ((MetaDataScore) get).pattern());
        assertSame(WidgetServlet.class, ((MetaDataScore) get).handle());
        assertEquals(DispatchableResourceType.BUILT_IN_RESOURCE, ((MetaDataScore) get).type());

        // DELETE matches the path but is not listed, so the result is a matching score that
        // carries the allowed methods.
        final DispatchScore delete = metadata.canDispatch(request("DELETE", "/widgets/7"));
        assertTrue(delete.isMatch(), "the path matched, so the score still matches");
        assertFalse(delete instanceof MetaDataScore);
        // The allowed methods come back in upper case and in the order the template declares them.
        assertEquals(Arrays.asList("GET", "PUT"), Arrays.asList(((HasAllowedMethods) delete).allowedMethods().toArray()));
        assertTrue(((AllowedMethodsScore) delete).getHandler().isPresent(), "GET is allowed, so a GET handler is kept");

        assertInstanceOf(MetaDataScore.class, metadata.canDispatch(request("POST", "/widgets/")), "no methods listed: any method");
        // :rest* covers the two segments a/b, and overlaps = true gives the overlapping built-in
        // type.
        assertEquals(DispatchableResourceType.BUILT_IN_OVERLAPPING_RESOURCE,
                ((MetaDataScore) metadata.canDispatch(request("GET", "/widgets/7/parts/a/b"))).type());

        final DispatchScore unknown = metadata.canDispatch(request("GET", "/gadgets/7"));
        // A path that no template matches gives the shared CANNOT_DISPATCH constant, so assertSame
        // can compare by identity.
        assertSame(DispatchScore.CANNOT_DISPATCH, unknown);
        assertFalse(unknown.isMatch());
    }

    @Test
    void chooserTakesTheFirstOfTheHighestScores() {
        final Dispatchable<String> none = r -> null;
        final Dispatchable<String> cannot = r -> DispatchScore.CANNOT_DISPATCH;
        final Dispatchable<String> userDefined = r -> new PriorityDispatchScore(DispatchableResourceType.USER_DEFINED_RESOURCE, 9);
        final Dispatchable<String> enabledFirst = r -> new PriorityDispatchScore(DispatchableResourceType.USER_ENABLED_RESOURCE, 1);
        final Dispatchable<String> enabledSecond = r -> new PriorityDispatchScore(DispatchableResourceType.USER_ENABLED_RESOURCE, 1);
        final Dispatchable<String> enabledHigher = r -> new PriorityDispatchScore(DispatchableResourceType.USER_ENABLED_RESOURCE, 2);

        // none returns null and cannot returns CANNOT_DISPATCH, and neither is chosen. userDefined
        // has priority 9 but loses to the USER_ENABLED type, and the two USER_ENABLED scores tie
        // at priority 1, so the earlier one wins.
        assertSame(enabledFirst, choose(none, cannot, userDefined, enabledFirst, enabledSecond), "type outranks priority; ties keep the first");
        // All three enabled and user-defined scores are passed; between the two USER_ENABLED
        // scores, priority 2 beats priority 1.
        assertSame(enabledHigher, choose(enabledFirst, enabledHigher, userDefined), "same type: higher priority wins");

        final Dispatchable<String> builtIn = r -> new PriorityDispatchScore(DispatchableResourceType.BUILT_IN_RESOURCE, 0);
        // This dispatcher fails the test if asked, so the next check proves the chooser stops at a
        // built-in match.
        final Dispatchable<String> neverAsked = r -> {
            throw new AssertionError("a built-in match ends the search");
        };
        assertSame(builtIn, choose(userDefined, builtIn, neverAsked));

        // An empty list and a list with no match must both give CANNOT_DISPATCH and a null
        // dispatcher.
        for (final ChosenDispatcher<String> nothing : Arrays.asList(new DispatchableChooser<String>(LOG, Collections.emptyList()).choose("r"),
                new DispatchableChooser<String>(LOG, Arrays.asList(none, cannot)).choose("r"))) {
            assertSame(DispatchScore.CANNOT_DISPATCH, nothing.score());
            assertNull(nothing.dispatcher());
        }
    }

    @Test
    void aMethodRebuiltWithAnotherHandleKeepsItsSettings() {
        final MethodMetaData.Builder builder = MethodMetaData.builder("get").pagination(PaginationStrategy.PAGE_OFFSET);
        builder.accepts("application/json");
        final MethodMetaData paged = builder.build();
        // builder(paged) starts from the built metadata, so setting only the handle must keep the
        // pagination and accepted types.
        final CommonMetaData rebuilt = MethodMetaData.builder(paged).handle(WidgetServlet.class).build().common();
        assertEquals(PaginationStrategy.PAGE_OFFSET, rebuilt.pagination());
        assertEquals(Arrays.asList("application/json"), Arrays.asList(((ImmutableList<String>) rebuilt.accepts()).toArray()));

        final MethodMetaData unset = MethodMetaData.builder(MethodMetaData.builder("put").build()).handle(WidgetServlet.class).build();
        // put never sets a strategy, so merging its common data with paged's common data must take
        // PAGE_OFFSET.
        assertEquals(PaginationStrategy.PAGE_OFFSET, unset.common().merge(paged.common()).pagination(), "an unset strategy still inherits");
    }

    @SafeVarargs
    private static Dispatchable<String> choose(final Dispatchable<String>... dispatchers) {
        // Every call uses the same request "r" and returns only the chosen dispatcher, which can
        // be null.
        return new DispatchableChooser<String>(LOG, Arrays.asList(dispatchers)).choose("r").dispatcher();
    }
}
