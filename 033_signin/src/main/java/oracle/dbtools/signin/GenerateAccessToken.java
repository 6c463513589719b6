/*
 * Takes a pool, a pluggable database name and a database user, checks that the user is not
 * prohibited and is ORDS enabled, then issues an access token. The result is printed to stdout as
 * JSON holding the token, its type, its lifetime in seconds and a sign-in URL. The data source
 * identifier built here is encoded into the token through AccessTokenPayloads, using the crypto
 * keys of the resolved schema. Each unmet condition is reported by throwing
 * GenerateAccessTokenException.
 */
package oracle.dbtools.signin;

import java.io.IOException;
import java.net.URI;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.inject.Inject;
import javax.inject.Named;

import oracle.dbtools.auth.RoleBasedPrincipals;
import oracle.dbtools.common.config.db.DataSourceIdentifier;
import oracle.dbtools.common.jdbc.auth.JDBCSchemaChecker;
import oracle.dbtools.common.pools.DataSourceTarget;
import oracle.dbtools.common.pools.DataSourceTargets;
import oracle.dbtools.common.pools.PoolType;
import oracle.dbtools.common.pools.SchemaType;
import oracle.dbtools.common.timing.TimingClock;
import oracle.dbtools.common.util.URIs;
import oracle.dbtools.plugin.api.conf.TimeDuration;
import oracle.dbtools.plugin.api.di.annotations.Optional;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.logging.Log;
import oracle.dbtools.url.mapping.db.targets.SchemaTarget;
import oracle.dbtools.url.mapping.db.targets.SchemaTargets;

@Provides
public class GenerateAccessToken {
    @Inject
    GenerateAccessToken(Log log, TimingClock clock, DataSourceTargets dataSources, SchemaTargets schemas,
            RoleBasedPrincipals principals, @Named("security.generate.token.enabled") boolean generateAccessTokenEnabled,
            @Named("security.generate.token.lifetime") TimeDuration tokenLifetime,
            @Optional @Named("db.serviceNameSuffix") String dbServiceNameSuffix,
            @Optional @Named("jdbc.auth.admin.role") String administratorRoleName,
            @Named("stdout") Appendable stdout) {
        //quiet the logging output
        System.setProperty("logging.quiet", "true");
        this.log = log;
        this.clock = clock;
        this.schemas = schemas;
        this.dataSources = dataSources;
        this.principals = principals;
        this.tokenLifetime = tokenLifetime;
        // The feature counts as enabled only when the flag is set and a service name suffix is
        // configured, because execute appends that suffix to the PDB name.
        this.enabled = generateAccessTokenEnabled && dbServiceNameSuffix != null;
        this.dbServiceNameSuffix = dbServiceNameSuffix;
        this.administratorRoleName = administratorRoleName;
        this.stdout = stdout;
    }

    /**
     * Reads pdb-name, database-user, base-url and redirect-path with toString, so a missing entry
     * throws NullPointerException; only pool has a default, apex.
     */
    public void execute(Map<String, Object> values) throws Exception {
        if (this.enabled) {
            String pool = get(values, "pool", "apex");
            String pdbName = values.get("pdb-name").toString();
            // For example, pdb-name sales with suffix _svc gives the service name sales_svc.
            String fullyQualifiedServiceName = pdbName + this.dbServiceNameSuffix;
            String databaseUser = values.get("database-user").toString();
            URI baseUrl = URIs.create(values.get("base-url").toString());
            String redirectPath = values.get("redirect-path").toString();

            DataSourceIdentifier id = DataSourceIdentifier.builder(pool).poolType(PoolType.ORDS_PUBLIC_USER)
                    .schemaType(SchemaType.ORDS).schema(databaseUser).service(fullyQualifiedServiceName).build();
            DataSourceTarget dataSource = this.dataSources.target(id);
            JDBCSchemaChecker checker = new JDBCSchemaChecker(this.principals, dataSource, this.administratorRoleName);
            JDBCSchemaChecker.SchemaStatus status = checker.check();
            // reportError throws, so a prohibited user stops here before the ORDS-enabled check
            // runs.
            if (status.prohibitedUser) {
                reportError("The specified database user is prohibited from being ORDS enabled");
            }
            if (!status.ordsEnabled) {
                reportError("The specified database user is not ORDS enabled");
            }

            SchemaTarget schema = this.schemas.schemaTarget(id);
            // A payload codec is built for each call, because the crypto keys belong to the schema
            // resolved for this identifier.
            AccessTokenPayloads payloads = new AccessTokenPayloads(this.log, this.clock, schema.cryptoKeys(), this.principals, this.tokenLifetime);
            // The principal comes from the schema check, so the token carries the identity that
            // check returned.
            AccessTokenPayload payload = new AccessTokenPayload(id,status.principal,redirectPath);
            String accessToken = payloads.tokenPayload(payload);
 
            // Each segment ends in a slash so the next resolve appends to it instead of replacing
            // it: a base ending in /ords/ with pdb p and base path s gives
            // /ords/p/s/sign-in/token. A base URL without a trailing slash would have its last
            // segment replaced.
            URI pdbUrl = baseUrl.resolve(pdbName + "/");
            URI schemaUrl = pdbUrl.resolve(schema.basePath() + "/");
            URI loginUrl = schemaUrl.resolve("sign-in/token");
            
            JSONResponse.write(this.stdout,
                    "access_token",accessToken,
                    "token_type","bearer",
                    "expires_in",payloads.tokenLifeTime().convertTo(TimeUnit.SECONDS),
                    "login_url",loginUrl.toASCIIString());
            this.stdout.append('\n');
        } else {
            reportError("The generate-access-token feature is not enabled");
        }
    }
    
    private String get(Map<String, Object> values, String name, String defaultValue) {
        Object value = values.get(name);
        if (value == null) {
            return defaultValue;
        }
        return value.toString();
    }
    
    /**
     * Never returns normally; callers rely on the throw to stop execute.
     */
    private void reportError(String msg) throws IOException {
        throw new GenerateAccessTokenException(msg);
    }

    private final String administratorRoleName;
    private final TimingClock clock;
    private final DataSourceTargets dataSources;
    private final String dbServiceNameSuffix;
    private final boolean enabled;
    private final Log log;
    private final RoleBasedPrincipals principals;
    private final SchemaTargets schemas;
    private final Appendable stdout;
    private final TimeDuration tokenLifetime;
}
