/*
 * One analytic view as JSON: its name and the lists of hierarchies, measures and joins, filled
 * through setters and written under each field's @JsonProperty name.
 */
package oracle.analysis.oav;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

/**
 * The analytic view: its name, hierarchies, measures and the joins of the fact table to the hierarchies.
 */
public class OavApexAnalyticView {
    @JsonProperty("analyticViewName")
    private String analyticViewName;

    @JsonProperty("hierarchies")
    private List<OavApexHierarchy> hierarchies;

    @JsonProperty("measures")
    private List<OavApexMeasure> measures;

    /**
     * Each join ties a fact column to the key column of one hierarchy's source.
     */
    @JsonProperty("joins")
    private List<OavApexJoin> joins;

    public void setAnalyticViewName(String analyticViewName) {
        this.analyticViewName = analyticViewName;
    }

    public void setHierarchies(List<OavApexHierarchy> hierarchies) {
        this.hierarchies = hierarchies;
    }

    public void setMeasures(List<OavApexMeasure> measures) {
        this.measures = measures;
    }

    public void setJoins(List<OavApexJoin> joins) {
        this.joins = joins;
    }
}
