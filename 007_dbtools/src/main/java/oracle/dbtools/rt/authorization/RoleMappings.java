/*
 * Expands role names through templated rewrite rules. When a rule's source template matches a
 * role, it is decoded to parameters, and those are encoded into each target template. New results
 * are expanded again until nothing new appears. Rules come from a string map whose keys are
 * sources and whose values list comma-separated targets, or from a configuration file. add merges
 * extra rules into a new instance.
 */
package oracle.dbtools.rt.authorization;

import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;

import oracle.dbtools.common.util.Files;
import oracle.dbtools.common.util.Iterables;
import oracle.dbtools.common.util.Log;
import oracle.dbtools.common.util.Maps;
import oracle.dbtools.common.util.Text;
import oracle.dbtools.conf.ConfigurationMap;
import oracle.dbtools.rt.uri.URITemplate;
import oracle.dbtools.rt.uri.URITemplates;

class RoleMappings {

	RoleMappings(Map<String, String> roleMappings) {
		this(build(roleMappings), null);
	}

	RoleMappings(Path file) throws IOException {
		this(read(file));
	}
	
	RoleMappings add(Map<String, String> roleMappings) {
		Map<URITemplate, List<URITemplate>> overrides = build(roleMappings);
		Map<URITemplate, List<URITemplate>> merged = Maps.merge(mappings, overrides);
		return new RoleMappings(merged, null);
	}
	
	/**
	 * The unused Void parameter keeps this signature distinct from the Map<String,String>
	 * constructor, since both erase to Map.
	 */
	private RoleMappings(Map<URITemplate, List<URITemplate>> mappings, Void avoidTypeErasureProblem) {		
		this.mappings = mappings;
	}

	Collection<String> map(Iterable<String> roles) {
		Deque<String> working = new ArrayDeque<>();
		Iterables.add(working, roles, true);
		Set<String> all = new LinkedHashSet<>();
		// Terminates on cycles: with A to B and B to A, popping A queues B, and popping B finds A
		// already collected, so nothing more is queued.
		while (!working.isEmpty()) {
			String role = working.pop();
			// Input roles are always part of the result, mapped or not.
			all.add(role);
			for (URITemplate from : mappings.keySet()) {
				if (from.matches(role)) {
					List<URITemplate> targets = mappings.get(from);
					for (URITemplate target : targets) {
						// Each target is filled from the same parameters decoded from the matching
						// source.
						Map<String, String> params = from.decode(role); 
						String encoded = target.encode(params);
						// Only skips roles already collected; a role may still be queued twice
						// before it is popped, which the set absorbs.
						if (!all.contains(encoded)) {
							working.addLast(encoded);
						}
					}
				}
			}
		}
		// The guard avoids building the joined strings unless FINE logging is on.
		if (LOG.isLoggable(Level.FINE)) {
			LOG.fine("Mapped: " + Iterables.join(roles, ", ") + " to: " + Iterables.join(all, ", "));
		}
		return all;
	}

	private static Map<URITemplate, List<URITemplate>> build(Map<String, String> roleMappings) {
		Map<URITemplate, List<URITemplate>> mappings = new LinkedHashMap<>();
		for (Map.Entry<String, String> entry : roleMappings.entrySet()) {
			String f = entry.getKey();
			URITemplate from = URITemplates.uriTemplate(f);
			List<URITemplate> targets = new ArrayList<>();
			// A value with several comma-separated names yields one target template per name.
			for (String t : Text.commaDelimited(entry.getValue())) {
				URITemplate to = URITemplates.uriTemplate(t);
				targets.add(to);
			}
			mappings.put(from, targets);
		}
		return mappings;
	}
	
	private static Map<String, String> read(Path file) throws IOException {
		// A missing file is not an error and gives an empty rule set.
		if (Files.exists(file)) {
			ConfigurationMap conf = ConfigurationMap.read(file);
			return conf.toMap();
		} else {
			return Collections.<String, String>emptyMap();
		}
	}

	/**
	 * Source template mapped to its targets; when built from strings, the order of the input map
	 * is kept.
	 */
	private final Map<URITemplate, List<URITemplate>> mappings;

	private static final Log LOG = Log.get(RoleMappings.class); 

}
