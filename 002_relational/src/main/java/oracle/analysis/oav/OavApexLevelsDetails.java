/*
 * Wraps a hierarchy's level list as an object with one hierLevels array.
 */
package oracle.analysis.oav;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

/**
 * The levels of a hierarchy.
 */
public class OavApexLevelsDetails {
    @JsonProperty("hierLevels")
    private List<OavApexHierLevel> hierLevels;

    public void setHierLevels(List<OavApexHierLevel> hierLevels) {
        this.hierLevels = hierLevels;
    }
}
