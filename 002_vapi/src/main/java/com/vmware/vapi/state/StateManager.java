package com.vmware.vapi.state;

/**
 * Class is responsible for tracking the state of vAPI Endpoint.
 *
 * It should normally implement the 3 main states of it (that are actually part of Endpoint
 * interface) plus some additional lifecycle states that are for in-process configuration.
 *
 */
public interface StateManager {

   /**
    * This enum represents the states of {@link com.vmware.vapi.Endpoint}
    * instance.
    *
    * There are 3 main states of it. Additional meaning of main states is to guarantee
    * that the state of the Endpoint can be in sync with States of the StateManager
    * based on the implementation. This can be done by having one single State
    * class referenced from State Manager.
    *
    */
   enum State {
      /** State is just initialized **/
      NEW,
      /** Endpoint is currently doing its initialization tasks **/
      INITIALIZING,
      /** Endpoint is in its monitoring state **/
      MONITORING,
      /** Endpoint shutdown is scheduled **/
      SHUTDOWN_REQUESTED,
      /** Endpoint is shut down **/
      SHUTDOWN,
      /** Endpoint has failed **/
      FAILED
   }

   /**
    * Return the State of the Endpoint.
    *
    * It should normally be exactly one of the main states.
    *
    * @return The Endpoint State
    */
   State state();

   /**
    * Start the Endpoint. After invoking this method the Endpoint is in
    * operational state and should be ready to accept/respond to requests.
    *
    * This method can result in Endpoint in SHUTDOWN_REQUESTED or FAILED state,
    * if problems occur in this method.
    */
   void start();

   /**
    * Shutdown the Endpoint. After invoking this method the Endpoint must
    * itself shutdown all the services that it spawned and stop accepting any
    * requests.
    */
   void shutdown();

   /**
    * Returns current root spring application context, this method should be
    * used internally only and is used by other state-aware beans to subscribe
    * to the events about state changes.
    *
    * @return Spring Application Context object
    */
   Object getActiveState();
}
