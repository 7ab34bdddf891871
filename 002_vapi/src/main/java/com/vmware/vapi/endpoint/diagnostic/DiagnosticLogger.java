package com.vmware.vapi.endpoint.diagnostic;

import org.apache.commons.lang.time.StopWatch;

/**
 * Interface for data loggers that will be collecting metrics for services in this
 * application.
 */
public interface DiagnosticLogger {
   /**
    * Increment the value found at the given key.
    *
    * @param key A unique identifier.
    */
   public void increment(String key);
   /**
    * Decrement the value found at the given key.
    *
    * @param key A unique identifier.
    */
   public void decrement(String key);
   /**
    * Increment the value found at the given key.
    *
    * @param key A unique identifier.
    * @param amount the amount by which the value should be incremented.
    */
   public void increment(String key, long amount);
   /**
    * Decrement the value found at the given key.
    *
    * @param key A unique identifier.
    * @param amount the amount by which the value should be decremented.
    */
   public void decrement(String key, long amount);
   /**
    * Insert a new value at the given diagnostic key.
    *
    * @param key A unique identifier.
    * @param value The diagnostic value to be recorded.
    */
   public void record(String key, Object value);
   /**
    * Create a {@link StopWatch}.
    *
    * @param key Key under which the timing is recorded.
    * @return A new stop watch.
    */
   public StopWatch createStopWatch(String key);

   /**
    * Record a sample in the given data set.
    *
    * @param key Key in which the sample will be recorded.
    * @param value Value to be sampled.
    */
   public void sample(String key, long value);

   /**
    * Reset the counter at the given key name.
    *
    * @param key A unique identifier.
    */
   public void reset(String key);
}
