/*
 * One measure as JSON: its name, the fact column with the owner and source table it comes from,
 * and its list of classifications.
 */
package oracle.analysis.oav;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

/**
 * A measure of the analytic view: a fact table column with its classifications.
 */
public class OavApexMeasure {
    @JsonProperty("measureName")
    private String measureName;

    @JsonProperty("sourceColumn")
    private String sourceColumn;

    @JsonProperty("owner")
    private String owner;

    @JsonProperty("source")
    private String source;

    @JsonProperty("classifications")
    private List<OavApexClassification> classifications;

    public void setMeasureName(String measureName) {
        this.measureName = measureName;
    }

    /**
     * The only getter in the class, so a measure's name can be read back after it is set.
     */
    public String getMeasureName() {
        return measureName;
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

    public void setClassifications(List<OavApexClassification> classifications) {
        this.classifications = classifications;
    }
}
