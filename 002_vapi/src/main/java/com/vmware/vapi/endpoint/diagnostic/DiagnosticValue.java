package com.vmware.vapi.endpoint.diagnostic;

/**
 * General interface for a diagnostic value.
 *
 * @param <T> The type of the value to be added
 */
public interface DiagnosticValue<T> {
   /**
    * Add the supplied value.
    *
    * @param value The diagnostic value to be added.
    */
   public void addValue(T value);

   /**
    * Reset any internal state.
    */
   public void reset();
}
