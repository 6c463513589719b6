/*
 * Bridges plugin Lifecycle instances into the application lifecycle. It is exposed as an
 * ApplicationLifeCycle provider, starts each injected Lifecycle in iteration order and shuts them
 * down in reverse.
 */
package oracle.dbtools.common.app;

import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;

import javax.inject.Inject;

import oracle.dbtools.common.util.Iterables;
import oracle.dbtools.plugin.api.Lifecycle;
import oracle.dbtools.plugin.api.di.annotations.Provides;

@Provides
public class PluginLifeCycles implements ApplicationLifeCycle
{
   @Inject
   public PluginLifeCycles(Iterable<Lifecycle> lifecycles)
   {
      this.lifecycles = lifecycles;
   }

   public void startup(ApplicationContext context)
   {
      for (Lifecycle lifecycle : lifecycles)
      {
         lifecycle.startup();
      }
   }

   /**
    * The injected Iterable is copied into a list so it can be walked backwards; the order mirrors
    * startup only if the Iterable yields the same sequence each time.
    */
   public void shutdown(ApplicationContext context)
   {
      List<Lifecycle> lifecycles = new ArrayList<Lifecycle>();
      Iterables.add(lifecycles, this.lifecycles);

      // shut down in reverse order of startup
      ListIterator<Lifecycle> iter = lifecycles.listIterator(lifecycles.size());
      while (iter.hasPrevious())
      {
         Lifecycle lifecycle = iter.previous();
         lifecycle.shutdown();
      }
   }

   private final Iterable<Lifecycle> lifecycles;
}
