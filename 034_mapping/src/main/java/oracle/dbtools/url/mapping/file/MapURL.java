/*
 * Handles the map-url command: the values the command line framework collects are read by their
 * declared names, and the type text is parsed into a URLMappingType. The six values then become
 * one PoolConfig, which PoolConfigs adds in place of any mapping of the same type and pattern
 * before it rewrites the mapping file.
 */
package oracle.dbtools.url.mapping.file;

import java.util.Map;

import javax.inject.Inject;

import oracle.dbtools.plugin.api.cmdline.CommandProvider;
import oracle.dbtools.plugin.api.cmdline.annotations.Argument;
import oracle.dbtools.plugin.api.cmdline.annotations.Command;
import oracle.dbtools.plugin.api.cmdline.annotations.Option;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.i18n.annotations.TranslatableText;
import oracle.dbtools.url.mapping.URLMappingMessages;
import oracle.dbtools.url.mapping.URLMappingType;
import oracle.dbtools.url.mapping.file.PoolConfigs.PoolConfig;

/**
 * Adds a mapping to the URL mapping file: requests matching the pattern go to the named pool.
 */
@Provides
@Command(name = "map-url",
	description = @TranslatableText(type = URLMappingMessages.class, id = URLMappingMessages.MAP_URL_DESCRIPTION),
	options = {
		@Option(name = "type",
			description = @TranslatableText(type = URLMappingMessages.class, id = URLMappingMessages.MAP_URL_TYPE)),
		@Option(name = "schema-name",
			description = @TranslatableText(type = URLMappingMessages.class, id = URLMappingMessages.MAP_URL_SCHEMA_NAME)),
		@Option(name = "workspace-id",
			description = @TranslatableText(type = URLMappingMessages.class, id = URLMappingMessages.MAP_URL_WORKSPACE)),
		@Option(name = "service-name",
			description = @TranslatableText(type = URLMappingMessages.class, id = URLMappingMessages.MAP_URL_SERVICE_NAME)),
	},
	arguments = {
		@Argument(name = "pattern",
			description = @TranslatableText(type = URLMappingMessages.class, id = URLMappingMessages.MAP_URL_PATTERN)),
		@Argument(name = "name",
			description = @TranslatableText(type = URLMappingMessages.class, id = URLMappingMessages.MAP_URL_DB_NAME)),
	})
public class MapURL implements CommandProvider {

	@Inject
	MapURL(final PoolConfigs pools) {
		this.pools = pools;
	}

	@Override
	public void execute(final Map<String, Object> values) throws Exception {
		// Map keys must equal the option and argument names in the @Command annotation; a name
		// missing from the map reads as null, so a renamed option would silently give null here.
		final URLMappingType type = URLMappingType.parse((String) values.get("type"));
		// Argument order is name, type, pattern, schema, workspace, service; a null schema,
		// workspace or service is left out of the written file by the serializer.
		pools.add(new PoolConfig((String) values.get("name"), type, (String) values.get("pattern"),
				(String) values.get("schema-name"), (String) values.get("workspace-id"),
				(String) values.get("service-name")));
	}

	private final PoolConfigs pools;

}
