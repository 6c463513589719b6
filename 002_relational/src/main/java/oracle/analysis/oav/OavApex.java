/*
 * Root of the analytic view model, written as JSON by Jackson, which puts each private field under
 * the name in its @JsonProperty. Values go in only through setters, since the class has no
 * getters.
 */
package oracle.analysis.oav;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

/**
 * The analytic view model that the designer reads: the project, its analytic view, the sources and the model's extensions.
 */
public class OavApex {
    @JsonProperty("name")
    private String name;

    @JsonProperty("caption")
    private String caption;

    @JsonProperty("description")
    private String description;

    @JsonProperty("avjson")
    private OavApexAvJson avjson;

    @JsonProperty("project_code")
    private String project_code;

    /**
     * Name and value pairs typed as OavApexAvExtension, which adds nothing to a classification.
     */
    @JsonProperty("avExtensions")
    private List<OavApexAvExtension> avExtensions;

    /**
     * Holds a single analytic view object despite the plural JSON name.
     */
    @JsonProperty("analyticViews")
    private OavApexAnalyticView analyticViews;

    /**
     * The tables the model reads, each given as owner and source.
     */
    @JsonProperty("sources")
    private List<OavApexSource> sources;

    public void setName(String name) {
        this.name = name;
    }

    public void setCaption(String caption) {
        this.caption = caption;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setAvjson(OavApexAvJson avjson) {
        this.avjson = avjson;
    }

    public void setProject_code(String project_code) {
        this.project_code = project_code;
    }

    public void setAvExtensions(List<OavApexAvExtension> avExtensions) {
        this.avExtensions = avExtensions;
    }

    public void setAnalyticViews(OavApexAnalyticView analyticViews) {
        this.analyticViews = analyticViews;
    }

    public void setSources(List<OavApexSource> sources) {
        this.sources = sources;
    }
}
