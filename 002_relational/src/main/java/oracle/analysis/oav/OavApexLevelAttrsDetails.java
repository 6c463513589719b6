/*
 * Wraps a level's attribute list so that it is written as an object holding hierLevelAttributes
 * rather than as a bare array.
 */
package oracle.analysis.oav;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

/**
 * The attributes of a hierarchy level.
 */
public class OavApexLevelAttrsDetails {
    @JsonProperty("hierLevelAttributes")
    private List<OavApexHierLevelAttribute> hierLevelAttributes;

    public void setHierLevelAttributes(List<OavApexHierLevelAttribute> hierLevelAttributes) {
        this.hierLevelAttributes = hierLevelAttributes;
    }
}
