/*
 * Loads role mapping rules from an optional configuration file and applies them to role names.
 * Each entry's key becomes the source pattern and its comma-delimited value the target patterns of
 * one RoleNamePattern. The rules are gathered in a RoleMappingsImpl, and mapRoles delegates to it.
 * When no folder is given, no file exists or the file cannot be read, the rule set is empty.
 */
package oracle.dbtools.auth.roles;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collection;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Named;

import oracle.dbtools.common.util.Maps;
import oracle.dbtools.common.util.Text;
import oracle.dbtools.conf.ConfigurationMap;
import oracle.dbtools.plugin.api.di.annotations.ApplicationScoped;
import oracle.dbtools.plugin.api.di.annotations.Optional;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.logging.Log;

@Provides(RoleMappings.class)
@ApplicationScoped
public class FileRoleMappings implements RoleMappings {
	final private RoleMappingsImpl mappings;

	FileRoleMappings(Log log, Map<String, String> _rules) {
		final RoleMappingsImpl.Builder mappings = new RoleMappingsImpl.Builder(log);
		for (Map.Entry<String, String> rule : _rules.entrySet()) {
			final String from = rule.getKey();
			// A value with two comma-separated names yields two target templates for the same
			// source pattern.
			final String[] to = Text.commaDelimited(rule.getValue());
			final RoleMappingRule mapping = new RoleNamePattern(from, to);
			mappings.add(mapping);
		}
		this.mappings = mappings.build();
	}

	@Inject
	FileRoleMappings(Log log, @Optional @Named("conf-folder") final Path _confFolder) {
		this(log, read(log, _confFolder));
	}

	@Override
	public Collection<String> mapRoles(final Iterable<String> _roles) {
		return mappings.mapRoles(_roles);
	}

	private static Map<String, String> read(Log log, final Path _confFolder) {
		if (null != _confFolder) {
			try {
				final Path file = roleMappingPath(_confFolder);
				if (Files.exists(file)) {
					ConfigurationMap mappings = ConfigurationMap.read(file);
					return mappings.toMap();
				}
			} catch (IOException e) {
            // a file that cannot be read is logged and
            // treated as having no role mappings
				log.fine(e);
			}
		}
		return Maps.empty();
	}

	private static final String GLOBAL_ROLE_MAPPING_XML = "global/role-mapping.xml";
	private static final String LEGACY_ROLE_MAPPING_XML = "role-mapping.xml";

	/**
	 * Prefers global/role-mapping.xml and falls back to role-mapping.xml in the folder itself. The
	 * fallback path is returned even when that file is absent, so read checks that it exists.
	 */
	private static Path roleMappingPath(Path _confFolder) {
		final Path revisedLocation = _confFolder.resolve(GLOBAL_ROLE_MAPPING_XML);
		if (Files.exists(revisedLocation)) {
			return revisedLocation;
		}
		return _confFolder.resolve(LEGACY_ROLE_MAPPING_XML);
	}
}
