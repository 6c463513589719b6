package oracle.dbtools.common.app;

/**
 * Notification signal for lifecycle events on the servlet context.
 */
public interface ApplicationLifeCycle
{
   /**
    * Called in acquisition order once the application scope is built.
    */
   void startup(ApplicationContext context);

   /**
    * Called in reverse startup order, before services close.
    */
   void shutdown(ApplicationContext context);
}
