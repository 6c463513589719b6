/*
 * Keeps a two-level Guava cache of Procedure objects: the outer cache maps a JDBC URL to its own
 * inner cache, and the inner cache maps a GetProcedureRequest to a Procedure built from that
 * request's connection, schema and procedure name. Inner caches are created lazily on the first
 * lookup for a URL.
 */
package oracle.dbtools.apex;

import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;

import javax.inject.Inject;
import javax.inject.Named;

import oracle.dbtools.plugin.api.conf.TimeDuration;
import oracle.dbtools.plugin.api.di.annotations.ApplicationScoped;
import oracle.dbtools.plugin.api.di.annotations.Provides;

@Provides
@ApplicationScoped
public class OWAProcedures {

  /**
   * Outer entries are limited by count and expire after a period without access; expiry drops the
   * whole inner cache for that URL.
   */
  private final LoadingCache<String, LoadingCache<GetProcedureRequest, Procedure>> jdbcURLToProceduresCache;
  private final int CACHE_MAX_OWA_PROCEDURE;

  @Inject
  public OWAProcedures(
    @Named( "cache.maxOWAJDBCURL"                 ) final int cacheMaxOWAJDBCURL,
    @Named( "cache.expireAfterAccessOWAJDBCURL"   ) final TimeDuration cacheExpireAfterAccessOWAJDBCURL,
    @Named( "cache.maxOWAProcedures"              ) final int cacheMaxOWAProcedure

  ) {

    jdbcURLToProceduresCache =
      CacheBuilder
      .newBuilder()
      .maximumSize(cacheMaxOWAJDBCURL)
      .expireAfterAccess(cacheExpireAfterAccessOWAJDBCURL.duration(), cacheExpireAfterAccessOWAJDBCURL.unit())
      .build(new CacheLoaderForURL());
      // Assigned after the outer cache is built, but CacheLoaderForURL reads it only at load time,
      // after the constructor has finished.
      CACHE_MAX_OWA_PROCEDURE = cacheMaxOWAProcedure;

  }

  public OWAProcedures() {
    // Defaults: up to 10000 JDBC URLs, each with up to 1000 cached procedures.
    this(10000,ModApexSettings._DEFAULT_EXPIRE_AFTER_ACCESS_OWA_JDBC_URL_CACHE, 1000);

  }

  public LoadingCache<String, LoadingCache<GetProcedureRequest, Procedure>> getJDBCURLToProceduresCache() {
    return jdbcURLToProceduresCache;
  }

  /**
   * A non-static inner class, so each inner cache can read this instance's
   * CACHE_MAX_OWA_PROCEDURE; inner caches have a size limit but no expiry.
   */
  private final class CacheLoaderForURL extends CacheLoader<String, LoadingCache<GetProcedureRequest, Procedure>> {

    @Override
    public LoadingCache<GetProcedureRequest, Procedure> load(String jdbcURL) {
      return CacheBuilder
        .newBuilder()
        .maximumSize(CACHE_MAX_OWA_PROCEDURE)
        .build(new CacheLoaderForProcedureRequest());
    }
  }

  private final class CacheLoaderForProcedureRequest extends CacheLoader<GetProcedureRequest, Procedure> {

    @Override
    public Procedure load(GetProcedureRequest getProcedureRequest) {
      // The Procedure is built from the connection in the first request that misses the cache;
      // later hits with an equal key reuse it.
      return new Procedure(getProcedureRequest.conn,getProcedureRequest.jdbcSchema, getProcedureRequest.procedureName);
    }
  }

}
