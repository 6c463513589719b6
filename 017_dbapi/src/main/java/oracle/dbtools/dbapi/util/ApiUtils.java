/*
 * Serves the database API with two lookups: the metadata catalog URI of the plugin version
 * handling a request, and the database Oracle home chosen by an optional path parameter.
 * oracleHome keeps only the database homes of the base, then takes the first one matching the
 * requested name, or else the first one marked default.
 */
package oracle.dbtools.dbapi.util;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import oracle.dbtools.common.TranslatableMessage;
import oracle.dbtools.common.environment.OracleBase;
import oracle.dbtools.common.environment.OracleHome;
import oracle.dbtools.dbapi.DBAPIMessages;
import oracle.dbtools.http.errors.NotFoundException;
import oracle.dbtools.http.errors.Reason;
import oracle.dbtools.plugin.api.routes.PathTemplateMatch;
import oracle.dbtools.plugin.api.servlet.VersionedPlugin;
import oracle.dbtools.plugin.api.servlet.VersionedPlugins;

/**
 * Generic Utility methods.
 */
public class ApiUtils {
	private static final String PARAMETER_HOME_NAME = "homeName";

    /**
     * Finds the versioned plugin that handles this request and returns that plugin's metadata
     * catalog URI.
     */
    public static URI getDescribedByLink(HttpServletRequest req,
                                                 VersionedPlugins versionedPlugins) {
    	VersionedPlugin versionedPlugin = versionedPlugins.versionedPlugin(req);
        return versionedPlugin.metadataCatalogURI();
    }

    /**
     * Resolves the database Oracle home named in the path; without a name, the
     * default home, or the only database home if there is exactly one.
     */
	public static OracleHome oracleHome(final OracleBase oracleBase, PathTemplateMatch uriTemplate) throws NotFoundException {
		// Filtering first matters because the single-home fallback below counts only database
		// homes, not every home in the base.
		List<OracleHome> databaseOracleHomes = new ArrayList<>();
		for (OracleHome home : oracleBase.oracleHomes()) {
			if (home.isDatabaseHome()) {
				databaseOracleHomes.add(home);
			}
		}
		OracleHome oracleHome = null;
		for (OracleHome home : databaseOracleHomes) {
			// With a homeName parameter, only a case-insensitive name match is accepted; without
			// one, only a default home is. Other homes reach continue, and break stops at the
			// first hit.
			if( uriTemplate.parameters().containsKey(PARAMETER_HOME_NAME) ) {
				if( home.name().equalsIgnoreCase((String) uriTemplate.parameters().get(PARAMETER_HOME_NAME))) {
					oracleHome = home;
				} else {
					continue;
				}
			} else {
				if( home.isDefault() ) {
					oracleHome = home;
				} else {
					continue;
				}
			}
			break;
		}
		// No match: a requested name that is absent raises NotFoundException. Without a name,
		// exactly one database home is used even if it is not default. Otherwise null is returned.
		if (null == oracleHome) {
			if( uriTemplate.parameters().containsKey(PARAMETER_HOME_NAME)) {
				throw new NotFoundException(
						new Reason[]{Reason.reason("ERROR", new TranslatableMessage(
										DBAPIMessages.class,
										"NoOracleHomesFound",
										""))});
			} else if (databaseOracleHomes.size() == 1) {
				oracleHome = databaseOracleHomes.get(0);
			}			
		}
		return oracleHome;
	}

}
