/*
 * One join as four strings: the fact source and its key column, and the hierarchy source and its
 * key column.
 */
package oracle.analysis.oav;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * The join of a fact table column to the key column of a hierarchy source.
 */
public class OavApexJoin {
    @JsonProperty("factSource")
    private String factSource;

    /**
     * Names only a column; the table it belongs to is in factSource.
     */
    @JsonProperty("factKeyColumn")
    private String factKeyColumn;

    @JsonProperty("hierarchySource")
    private String hierarchySource;

    @JsonProperty("hierarchyKeyColumn")
    private String hierarchyKeyColumn;

    public void setFactSource(String factSource) {
        this.factSource = factSource;
    }

    public void setFactKeyColumn(String factKeyColumn) {
        this.factKeyColumn = factKeyColumn;
    }

    public void setHierarchySource(String hierarchySource) {
        this.hierarchySource = hierarchySource;
    }

    public void setHierarchyKeyColumn(String hierarchyKeyColumn) {
        this.hierarchyKeyColumn = hierarchyKeyColumn;
    }
}
