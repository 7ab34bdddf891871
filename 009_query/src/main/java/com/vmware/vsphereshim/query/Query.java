package com.vmware.vsphereshim.query;

import com.vmware.vapi.bindings.client.AsyncCallback;

import java.util.List;

/**
 * Represents a general query about inventory items.
 *
 * @param <T> The type of the inventory object, about which the query will
 * return information.
 */
public interface Query<T> {

  /**
   * Executes the query and returns the result synchronously.
   *
   * @return The result from executing this instance.
   */
  public List<T> list();

  /**
   * Executes the query and passes the result to the provided asynchronous
   * callback.
   *
   * @param asyncCallback The asynchronous callback object that receives the
   * result from executing this instance.
   */
  public void list(AsyncCallback<List<T>> asyncCallback);

  /**
   * Returned to the call site in case there is a user authentication
   * problem.
   */
  public static class UnauthenticatedException extends RuntimeException {}

  /**
   * Returned to the call site if the server is unable to process the query
   * request(e.g. if another query is sent to the server while a previous query
   * is still executing). The client should re-send the request later in time.
   */
  public static class UnavailableException extends RuntimeException {}

  /**
   * Returned to the call site for any other server error.
   */
  public static class Error extends RuntimeException {}

}
