/*
 * Checks three parts of the resource templates runtime directly, with no server. It covers how a
 * URI template matches and binds a path, and how the Validator reports the annotated fields of a
 * bean or of each bean in a list. It also checks which ResourceDispatcher services the
 * ServiceLocator finds on the test class path. The locator keeps state between setup and teardown,
 * so its test releases that state in a finally block.
 */
package oracle.dbtools.cmdline;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import oracle.dbtools.common.service.ServiceLocator;
import oracle.dbtools.rt.uri.URITemplate;
import oracle.dbtools.rt.uri.URITemplates;
import oracle.dbtools.rt.uri.ValidURITemplate;
import oracle.dbtools.rt.validation.ConstraintViolation;
import oracle.dbtools.rt.validation.NotNull;
import oracle.dbtools.rt.validation.Validator;
import oracle.dbtools.rt.web.RequestDispatchers;
import oracle.dbtools.rt.web.ResourceDispatcher;
import oracle.dbtools.rt.web.ValidContentType;

/**
 * The rules the resource templates runtime rests on: URI template matching and binds, the
 * validation rules of modules, and the service locator's choice of dispatchers.
 */
class ResourceTemplatesTest {

    @Test
    void aURITemplateMatchesWholePathsAndBindsItsParameters() {
        // Percent escapes are decoded in bound values, so a%20b binds item to "a b". The last
        // parameter may take slashes, as 1/2 shows. A leading x/ fails because the template must
        // match from the start of the path. A path that does not match decodes to an empty map,
        // not null.
        URITemplate template = URITemplates.uriTemplate("objects/{id}/items/{item}");
        assertEquals(Map.of("id", "7", "item", "a b"), template.decode("objects/7/items/a%20b"));
        assertTrue(template.matches("objects/7/items/1/2"), "a parameter takes what the anchors leave it");
        assertFalse(template.matches("x/objects/7/items/1"));
        assertEquals(Map.of(), template.decode("other/7"));

        // A parameter in the query part binds the same way, so who=x gives name the value x.
        URITemplate query = URITemplates.uriTemplate("_/examples/greeting?who={name}");
        assertEquals("x", query.decode("_/examples/greeting?who=x").get("name"));

        URITemplate literal = URITemplates.uriTemplate("a/{1x}");
        assertTrue(literal.matches("a/{1x}") && !literal.matches("a/b"), "a name not starting with a letter is literal text");

        assertTrue(URITemplates.uriTemplate("a/b").compareTo(URITemplates.uriTemplate("a/{x}")) > 0,
                "fewer parameters rank higher");
    }

    /**
     * The bean the validator inspects. pattern carries two rules, so a null pattern exercises the
     * NotNull rule alone, and contentType carries only the form rule.
     */
    static class Handler {
        @ValidURITemplate
        @NotNull
        String pattern;

        @ValidContentType
        String contentType;

        Handler(String pattern, String contentType) {
            this.pattern = pattern;
            this.contentType = contentType;
        }
    }

    @Test
    void theValidationRulesReportEachBrokenFieldWithItsMessage() {
        Validator validator = new Validator();
        // A media type with a charset parameter passes, so the content type rule accepts more than
        // a bare type/subtype.
        assertEquals(List.of(), validator.validate(new Handler("a/{b}", "application/json; charset=utf-8")));

        List<ConstraintViolation<Handler>> missing = validator.validate(new Handler(null, "text/*"));
        assertEquals(1, missing.size());
        assertEquals("pattern", missing.get(0).getPropertyPath());
        assertEquals("A value is required", missing.get(0).toString(List.of(java.util.Locale.ENGLISH)));

        // A list is validated element by element, and the property path names the field alone,
        // with no list index. The bare word json fails the content type form, while a plain a is a
        // valid template with no parameters.
        List<ConstraintViolation<Handler>> type = validator.validate(List.of(new Handler("a", "json")));
        assertEquals(1, type.size());
        assertEquals("contentType", type.get(0).getPropertyPath());
        assertEquals("The value does not have the expected form", type.get(0).toString(List.of(java.util.Locale.ENGLISH)));
    }

    @Test
    void theServiceLocatorFindsEachServiceForWhatItProvides() {
        // setup binds the locator to this class loader, so services are found from the test class
        // path. teardown in finally releases that state even when an assertion fails.
        ServiceLocator.setup(getClass().getClassLoader());
        try {
            assertNotNull(ServiceLocator.acquire(RequestDispatchers.class));
            boolean greeting = false;
            for (ResourceDispatcher dispatcher : ServiceLocator.acquireAll(ResourceDispatcher.class)) {
                assertFalse(dispatcher instanceof RequestDispatchers, "the dispatchers do not choose themselves");
                greeting |= dispatcher.getClass().getSimpleName().equals("GreetingHandler");
            }
            assertTrue(greeting, "a service that names nothing it provides is found for what it is");
        } finally {
            ServiceLocator.teardown();
        }
    }
}
