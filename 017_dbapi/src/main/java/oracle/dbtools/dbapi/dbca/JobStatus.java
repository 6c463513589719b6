/*
 * JSON model of a job's status, which the handler saves in the job directory and reads back to
 * update. Jackson maps the fields to snake_case keys in the listed order. The constructor copies
 * the job id from the request. status starts as PENDING, and the handler moves it to RUNNING or
 * FAILURE.
 */
package oracle.dbtools.dbapi.dbca;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;
import com.fasterxml.jackson.databind.PropertyNamingStrategy;
import com.fasterxml.jackson.databind.annotation.JsonNaming;

import java.util.ArrayList;
import java.util.List;

import oracle.dbtools.common.hyperlinks.Hyperlink;
import oracle.dbtools.common.hyperlinks.HyperlinkSet;

@JsonNaming(PropertyNamingStrategy.SnakeCaseStrategy.class)
@JsonPropertyOrder({ "job_id", "description", "status",
	"submitted", "finished", "job_request", "dbca_log", "links" })
public class JobStatus {
    public JobStatus() {}

    // finished may be null, which is what the handler passes for a new job.
    public JobStatus(String description, JobRequest jobRequest, String submitted, String finished) {
        this.jobId = jobRequest.getJobId();
        this.description = description;
        this.jobRequest = jobRequest;
        this.submitted = submitted;
        this.finished = finished;
    }

    // The list starts empty and is never replaced, so it is never null.
    @JsonProperty("dbca_log")
    public ArrayList<String> getDBCALog() {
        return dbcaLog;
    }

    @JsonProperty("finished")
    public String getFinished() {
        return finished;
    }
    @JsonProperty("description")
    public String getDescription() {
        return description;
    }
    @JsonProperty("job_id")
    public String getJobId() {
        return jobId;
    }
    @JsonProperty("links")
    public List<JobStatusLink> getLinks() {
        return links;
    }
    @JsonProperty("submitted")
    public String getSubmitted() {
        return submitted;
    }
    @JsonProperty("status")
    public Status getStatus() {
        return status;
    }
    @JsonProperty("finished")
    public void setFinished(String date) {
        finished = date;
    }
    @JsonProperty("description")
    public void setDescription(String description) {
        this.description = description;
    }
    @JsonProperty("job_id")
    public void setJobId(String jobId) {
        this.jobId = jobId;
    }
    // Ignored by Jackson because it takes a HyperlinkSet. It replaces the current links with a
    // rel/href pair for each hyperlink in the set.
    @JsonIgnore
    public void setLinks(HyperlinkSet linkSet) {
        links.clear();
        for (Hyperlink link : linkSet.values()) {
            JobStatusLink linkOutput = new JobStatusLink(link.rel(), link.href());
            links.add(linkOutput);
        }
    }
    @JsonProperty("submitted")
    public void setSubmitted(String date) {
        this.submitted = date;
    }
    @JsonProperty("status")
    public void setStatus(Status state) {
        this.status = state;
    }

    // Each constant is serialized under its own name.
    public static enum Status {
        @JsonProperty("PENDING")
        PENDING,
        @JsonProperty("RUNNING")
        RUNNING,
        @JsonProperty("COMPLETED")
        COMPLETED,
        @JsonProperty("FAILURE")
        FAILURE
    }

    @JsonPropertyOrder({ "rel", "href"})
    public static class JobStatusLink {
        public JobStatusLink(@JsonProperty("rel") String rel, @JsonProperty("href") String href) {
            this.href = href;
            this.rel = rel;
        }

        @JsonProperty("href")
        private final String href;

        @JsonProperty("rel")
        private final String rel;
    }
    @JsonProperty("dbca_log")
    private final ArrayList<String> dbcaLog = new ArrayList<String>();
    @JsonProperty("finished")
    private String finished;
    @JsonProperty("description")
    private String description;
    @JsonProperty("job_id")
    private String jobId;
    @JsonProperty("links")
    private final List<JobStatusLink> links = new ArrayList<JobStatusLink>();

    @JsonProperty("submitted")
    private String submitted;

    @JsonProperty("status")
    private Status status = JobStatus.Status.PENDING;

    // There is no getter, so the request is serialized through this field annotation.
    @JsonProperty("job_request")
    private JobRequest jobRequest;
}
