/*
 * Application-scoped lifecycle hook whose startup sets the product name used by the script-runner
 * and DB utility classes; shutdown does nothing.
 */
package oracle.dbtools.restsql;

import oracle.dbtools.db.DBUtil;
import oracle.dbtools.plugin.api.Lifecycle;
import oracle.dbtools.plugin.api.di.annotations.ApplicationScoped;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.raptor.newscriptrunner.SQLPLUS;

@ApplicationScoped
@Provides(Lifecycle.class)
public class ScriptRunnerApplication implements Lifecycle {

  public void startup() {
    SQLPLUS.setProductName("Oracle REST Data Services");
    DBUtil.setProductName("Oracle REST Data Services");
  }

  public void shutdown() {
  }

}
