/*
 * JSON model of a catalog plan's metadata: a display name and bullet lines, with the list starting
 * empty.
 */
package oracle.dbtools.dbapi.openservicebroker;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.List;

public class PlanMetadata {
    @JsonProperty("displayName")
    protected String displayName;

    @JsonProperty("bullets")
    protected List<String> bullets = new ArrayList<>();

}
