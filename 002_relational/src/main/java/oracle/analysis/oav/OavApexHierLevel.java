/*
 * One hierarchy level as JSON: the columns that give its members' name, caption, description and
 * sort order, the attributes forming its key, and its attribute list nested one object deeper.
 * Values are filled only through setters.
 */
package oracle.analysis.oav;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

/**
 * A level of a hierarchy: its key, member name, caption, description and sort columns, and its attributes.
 */
public class OavApexHierLevel {
    @JsonProperty("levelName")
    private String levelName;

    @JsonProperty("memberNameColumn")
    private String memberNameColumn;

    @JsonProperty("memberCaptionColumn")
    private String memberCaptionColumn;

    @JsonProperty("memberDescriptionColumn")
    private String memberDescriptionColumn;

    /**
     * A primitive, so it is written as false when never set, unlike the string fields, which stay
     * null.
     */
    @JsonProperty("skipLevel")
    private boolean skipLevel;

    /**
     * A list, so a level key can be made of more than one attribute name.
     */
    @JsonProperty("levelKeyAttribute")
    private List<String> levelKeyAttribute;

    @JsonProperty("sortColumn")
    private String sortColumn;

    /**
     * Wraps the attribute list in a further object that holds hierLevelAttributes.
     */
    @JsonProperty("levelAttrsDetails")
    private OavApexLevelAttrsDetails levelAttrsDetails;

    public void setLevelName(String levelName) {
        this.levelName = levelName;
    }

    public void setMemberNameColumn(String memberNameColumn) {
        this.memberNameColumn = memberNameColumn;
    }

    public void setMemberCaptionColumn(String memberCaptionColumn) {
        this.memberCaptionColumn = memberCaptionColumn;
    }

    public void setMemberDescriptionColumn(String memberDescriptionColumn) {
        this.memberDescriptionColumn = memberDescriptionColumn;
    }

    public void setSkipLevel(boolean skipLevel) {
        this.skipLevel = skipLevel;
    }

    public void setLevelKeyAttribute(List<String> levelKeyAttribute) {
        this.levelKeyAttribute = levelKeyAttribute;
    }

    public void setSortColumn(String sortColumn) {
        this.sortColumn = sortColumn;
    }

    public void setLevelAttrsDetails(OavApexLevelAttrsDetails levelAttrsDetails) {
        this.levelAttrsDetails = levelAttrsDetails;
    }
}
