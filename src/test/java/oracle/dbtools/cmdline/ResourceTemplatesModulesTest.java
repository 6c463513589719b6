package oracle.dbtools.cmdline;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;

import org.junit.jupiter.api.Test;

import oracle.dbtools.rt.resource.collection.CollectionUriTemplates;
import oracle.dbtools.rt.resource.templates.v2.ResourceTemplatesProfile;

/**
 * The rules the module API rests on: which paths reach the module collection and its items, the
 * id an item path binds, and the location a created module is forwarded to.
 */
class ResourceTemplatesModulesTest {

    @Test
    void theModuleTemplatesRouteTheCollectionAndItsItemsAndBindTheId() {
        CollectionUriTemplates modules = ResourceTemplatesProfile.URI_TEMPLATES;
        assertTrue(modules.collection().matches("rt/modules/"));
        assertFalse(modules.collection().matches("rt/modules/7"), "an item is not the collection");
        // An item path binds its last segment as id.
        assertEquals(Map.of("id", "7"), modules.item().decode("rt/modules/7"));
        assertTrue(modules.matches("rt/modules/") && modules.matches("rt/modules/7"));
        // A near miss of the segment and another collection's item path both fail to match.
        assertFalse(modules.matches("rt/moduless/7") || modules.matches("oauth2/clients/7"));
        // a created module is forwarded to relative to the collection, so it resolves to its item
        assertEquals("7", modules.relativeItem().encode("id", "7"));
    }
}
