/*
 * Scores a servlet request against resource module candidates. On each call it fetches candidates
 * from a loader, lets a DispatchableChooser pick among them, and returns the chosen dispatcher's
 * score. The whole choice is timed under a fine-grained timing point. Candidates come either from
 * a caller-supplied loader or from a fixed iterable wrapped so it ignores the request.
 */
package oracle.dbtools.rest.resource.modules;

import javax.servlet.ServletRequest;

import oracle.dbtools.common.timing.ExecutionTimer;
import oracle.dbtools.common.timing.ExecutionTimers;
import oracle.dbtools.common.timing.ExecutionTiming;
import oracle.dbtools.common.timing.TimingPoint;
import oracle.dbtools.dispatch.ChosenDispatcher;
import oracle.dbtools.dispatch.DispatchScore;
import oracle.dbtools.dispatch.Dispatchable;
import oracle.dbtools.dispatch.DispatchableChooser;
import oracle.dbtools.plugin.api.logging.Log;

public class ModulesChooser
  implements Dispatchable<ServletRequest> {
  private final ResourceModuleLoader loader;
  private final Log log;
  private final ExecutionTimer timer;

  public ModulesChooser(
    Log log,
    ExecutionTimers timers,
    Iterable<Dispatchable<ServletRequest>> metadata) {
    // A fixed candidate list is wrapped in IterableLoader so every request sees the same metadata.
    this(log, timers, new IterableLoader(metadata));
  }
  
  public ModulesChooser(
      Log log, 
      ExecutionTimers timers, 
      ResourceModuleLoader loader) {
    this.log = log;
    this.loader = loader;
    this.timer = timers.timer(CHOOSE);
  }

  @Override
  public DispatchScore canDispatch(ServletRequest request) {
    ExecutionTiming timing = timer.start();
    try {
      Iterable<? extends Dispatchable<ServletRequest>> metadata =
        loader.candidates(request);
      DispatchableChooser<ServletRequest> chooser =
        new DispatchableChooser<ServletRequest>(log, metadata);
      ChosenDispatcher<ServletRequest> chosen = chooser.choose(request);
      DispatchScore score = chosen.score();
      return score;
    }
    finally {
      // Stopping in finally ends the timing even when loading or choosing throws.
      timing.stop();
    }
  }
  
  private static final TimingPoint CHOOSE =
      new TimingPoint(TimingPoint.FINE_TIMING, "Choose JDBC Resource");

  /**
   * Returns the same iterable for every request; it holds no per-request state.
   */
  private static final class IterableLoader
    implements ResourceModuleLoader {
    private final Iterable<Dispatchable<ServletRequest>> metadata;
    
    private IterableLoader(
        Iterable<Dispatchable<ServletRequest>> metadata) {
      this.metadata = metadata;
    }
    
    @Override
    public Iterable<? extends Dispatchable<ServletRequest>> candidates(
        ServletRequest request) {
      return metadata;
    }
  }
}
