package oracle.analysis.oav;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * A table that the model reads, with its owner.
 */
public class OavApexSource {
    @JsonProperty("owner")
    private String owner;

    @JsonProperty("source")
    private String source;

    public void setOwner(String owner) {
        this.owner = owner;
    }

    public void setSource(String source) {
        this.source = source;
    }
}
