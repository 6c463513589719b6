/*
 * Caches resolved dispatchers by key so that later requests are scored against them before the
 * loader is asked. On each request all cached dispatchers are scored together. A match is used
 * unless its score names a handle to evict; in that case the entry is dropped and the loader
 * scores the request instead. Loader matches that are cacheable are stored under their key.
 */
package oracle.dbtools.rest.resource.cache;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;

import java.util.Collection;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;

import javax.servlet.ServletRequest;

import oracle.dbtools.common.UnrecoverableException;
import oracle.dbtools.dispatch.ChosenDispatcher;
import oracle.dbtools.dispatch.DispatchScore;
import oracle.dbtools.dispatch.Dispatchable;
import oracle.dbtools.dispatch.DispatchableChooser;
import oracle.dbtools.http.dispatch.AllowedMethodsScore;
import oracle.dbtools.http.dispatch.HasAllowedMethods;
import oracle.dbtools.plugin.api.logging.Log;

class ResourceCache {

  /**
   * Keys come from CacheableScore.key when storing and from AllowedMethodsScore.handle when
   * evicting.
   */
  private final Cache<Object, Dispatchable<ServletRequest>> dispatchers;

  private final Log log;

  /**
   * With caching off, a maximum size of zero makes Guava evict entries as soon as they are loaded,
   * so every request falls through to the loader.
   */
  ResourceCache(Log log, boolean cachingEnabled) {
    this(log,
        cachingEnabled ? CacheBuilder.newBuilder().<Object, Dispatchable<ServletRequest>>build()
            : CacheBuilder.newBuilder().<Object, Dispatchable<ServletRequest>>maximumSize(0)
                .build());
  }

  ResourceCache(Log log,
      Cache<Object, Dispatchable<ServletRequest>> dispatchers) {
    this.log = log;
    this.dispatchers = dispatchers;
  }

  public DispatchScore canDispatch(Dispatchable<ServletRequest> loader,
      ServletRequest request) {
    // The chooser picks the best-scoring dispatcher among all cached ones.
    Collection<Dispatchable<ServletRequest>> cached = dispatchers.asMap().values();
    DispatchableChooser<ServletRequest> chooser = new DispatchableChooser<ServletRequest>(log, cached);
    ChosenDispatcher<ServletRequest> chosen = chooser.choose(request);
    if (chosen.score().isMatch()) {
      DispatchScore score = chosen.score();
      // A match whose score names a non-null handle evicts that entry and reloads. With a null
      // handle, or with any other score type, the cached match is returned.
      if (score instanceof HasAllowedMethods && invalidate((AllowedMethodsScore) score)) {
        return load(request, loader);
      } else {
        return chosen.score();
      }
    } else {
      return load(request, loader);
    }
  }

  /**
   * Returns whether an entry was evicted; a null handle means there is nothing to drop.
   */
  private boolean invalidate(AllowedMethodsScore score) {
    Object key = score.handle();
    if (key == null) {
      return false;
    } else {
      dispatchers.invalidate(key);
      return true;
    }
  }

  private DispatchScore load(ServletRequest request, Dispatchable<ServletRequest> loader) {
    // The loader's score is returned whether or not it gets cached.
    DispatchScore score = loader.canDispatch(request);
    if (score.isMatch() && score instanceof CacheableScore) {
      CacheableScore cacheable = (CacheableScore) score;
      Object key = cacheable.key();
      final Dispatchable<ServletRequest> value = cacheable.value();
      try {
        // Guava's get only runs the callable when the key is absent, so an existing entry under
        // the same key is kept rather than replaced.
        dispatchers.get(key, new Callable<Dispatchable<ServletRequest>>() {
          @Override
          public Dispatchable<ServletRequest> call() throws Exception {
            return value;
          }
        });
      } catch (ExecutionException e) {
        Throwable cause = e.getCause();
        // Runtime exceptions are rethrown as is; checked ones end as an internal server error.
        if (cause instanceof RuntimeException) {
          throw (RuntimeException) cause;
        } else {
          // Scoring declares no checked exception: a checked cause goes on unchecked.
          throw UnrecoverableException.unrecoverable(e);
        }
      }
    }
    return score;
  }

}
