/*
 * One hierarchy as JSON: its name, the owner and source table it reads, and its levels.
 */
package oracle.analysis.oav;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * A hierarchy of the analytic view, read from one source table.
 */
public class OavApexHierarchy {
    @JsonProperty("hierName")
    private String hierName;

    @JsonProperty("owner")
    private String owner;

    @JsonProperty("source")
    private String source;

    /**
     * The levels sit one object deeper, under hierLevels.
     */
    @JsonProperty("levelsDetails")
    private OavApexLevelsDetails levelsDetails;

    public void setHierName(String hierName) {
        this.hierName = hierName;
    }

    public void setOwner(String owner) {
        this.owner = owner;
    }

    public void setSource(String source) {
        this.source = source;
    }

    public void setLevelsDetails(OavApexLevelsDetails levelsDetails) {
        this.levelsDetails = levelsDetails;
    }
}
