/*
 * Jackson target for the configuration server's JSON body, holding a name, settings deserialized
 * as JSONConfiguration, and a list of hyperlinks. searchLink and validateLink pick the first link
 * whose rel is "search" or "validate". conf returns the settings unchanged when overrides are null
 * or empty, and otherwise the result of settings.override.
 */
package oracle.dbtools.conf.remote;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;
import java.util.Map;

import oracle.dbtools.common.hyperlinks.Hyperlink;
import oracle.dbtools.common.hyperlinks.Hyperlinks;
import oracle.dbtools.plugin.api.conf.Configuration;

class RemoteConfigurationEndpoint {

	@JsonProperty
    String name;
	
	@JsonProperty
	JSONConfiguration settings;

	@JsonProperty
	List<Hyperlink> links;
	
	Hyperlink searchLink() {
		Hyperlink searchLink = Hyperlinks.from(links).first().rel("search").select();
		return searchLink;
	}
	Hyperlink validateLink() {
		Hyperlink validateLink = Hyperlinks.from(links).first().rel("validate").select();
		return validateLink;
	}
	
	Configuration conf(final Map<String, String> overrides) {
		return overrides == null || overrides.isEmpty()?settings:settings.override(overrides);
	}

}
