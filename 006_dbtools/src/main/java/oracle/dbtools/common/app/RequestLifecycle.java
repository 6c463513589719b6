package oracle.dbtools.common.app;

/**
 * Notification signal for lifecycle events on a request context.
 */
public interface RequestLifecycle
{
   /**
    * Paired with requestTeardown for the same request.
    */
   void requestStartup();

   void requestTeardown();
}
