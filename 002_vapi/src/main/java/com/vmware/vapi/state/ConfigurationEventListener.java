package com.vmware.vapi.state;

/**
 * This listener listens for the events that notify listener about the
 * important events in endpoint configuration. This can be spring beans that
 * are using state object, these typically would be components that will do
 * some work to adjust their internals on state change, one peculiarity of
 * endpoint provider framework is that there might be situations when some of
 * vAPI endpoint configuration is not complete, so these events will be send
 * at a point when endpoint server is ready to handle client requests.
 */
public interface ConfigurationEventListener {

   /**
    * This event is run when endpoint configuration process is started.
    */
   public void onConfigurationStarted();

   /**
    * This event is run when endpoint configuration process is finished.
    */
   public void onConfigurationFinished();
}
