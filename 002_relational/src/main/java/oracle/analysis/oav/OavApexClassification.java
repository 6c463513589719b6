package oracle.analysis.oav;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * A named classification (caption, description, data type) of a model object.
 */
public class OavApexClassification {
    @JsonProperty("name")
    private String name;

    @JsonProperty("value")
    private String value;

    public void setName(String name) {
        this.name = name;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
