/*
 * Three strings that Jackson writes as jsonversion, producer and producerVersion, nested under
 * avjson in the root model; a field never set stays null.
 */
package oracle.analysis.oav;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * The model format version and the tool that produced the model.
 */
public class OavApexAvJson {
    @JsonProperty("jsonversion")
    private String jsonversion;

    @JsonProperty("producer")
    private String producer;

    @JsonProperty("producerVersion")
    private String producerVersion;

    public void setJsonversion(String jsonversion) {
        this.jsonversion = jsonversion;
    }

    public void setProducer(String producer) {
        this.producer = producer;
    }

    public void setProducerVersion(String producerVersion) {
        this.producerVersion = producerVersion;
    }
}
