/*
 * One level attribute as JSON: its name, the source column with the owner and source table it
 * comes from, and its list of classifications.
 */
package oracle.analysis.oav;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

/**
 * An attribute of a hierarchy level: a source column with its classifications.
 */
public class OavApexHierLevelAttribute {
    @JsonProperty("attrName")
    private String attrName;

    @JsonProperty("classifications")
    private List<OavApexClassification> classifications;

    @JsonProperty("sourceColumn")
    private String sourceColumn;

    @JsonProperty("owner")
    private String owner;

    @JsonProperty("source")
    private String source;

    public void setAttrName(String attrName) {
        this.attrName = attrName;
    }

    /**
     * The only getter in the class, so an attribute's name can be read back after it is set.
     */
    public String getAttrName() {
        return attrName;
    }

    public void setClassifications(List<OavApexClassification> classifications) {
        this.classifications = classifications;
    }

    public void setSourceColumn(String sourceColumn) {
        this.sourceColumn = sourceColumn;
    }

    public void setOwner(String owner) {
        this.owner = owner;
    }

    public void setSource(String source) {
        this.source = source;
    }
}
