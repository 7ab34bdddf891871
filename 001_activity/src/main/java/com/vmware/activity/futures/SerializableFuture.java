package com.vmware.activity.futures;

import java.io.IOException;
import java.io.NotSerializableException;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.lang.reflect.UndeclaredThrowableException;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.apache.commons.io.IOUtils;
import org.apache.commons.io.output.NullOutputStream;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A class used to turn an activity {@code Future} on a process context serializable on the Activity Framework.
 * <p/>
 * This class is immutable thus thread-safe.
 * <p/>
 * A {@code SerializableFuture} is build from an existing {@code Future}, from which it extracts the actual result
 * (calling {@link Future#get()}) and the execution exception if any.
 * 
 */
public class SerializableFuture implements Serializable, Future<Serializable> {

   private static final long serialVersionUID = 1L;

   /**
    * Creates a {@code SerializableFuture} from an existing {@code Future}, by extracting its actual result and execution
    * exception (if any). The original future must be done.
    * 
    *  
    * @param future -- an existing {@code Future}
    * @return a {@code SerializableFuture} holding the result and/or exception of the original {@code Future}.
    * @throws NullPointerException if {@code future} is {@code null}
    * @throws IllegalArgumentException if {@code future} is not done
    */
   public static SerializableFuture from(final Future<?> future) {
      if (future == null) {
         throw new NullPointerException("future");
      }
      // Make sure the future is done
      if (!future.isDone()) {
         throw new IllegalArgumentException("future must be done");
      }
      //Return itself if it is already a SerializableFuture
      if (future instanceof SerializableFuture) {
         return (SerializableFuture) future;
      }

      Serializable result = null;
      Throwable error = null;

      // Only an ExecutionException is kept as the error. Interruption and cancellation leave both
      // result and error null, so get() on the new future returns null. A result that is not
      // Serializable makes the cast throw ClassCastException out of this method.
      try {
         //Assumes that future is not an instance of SerializableFuture since
         //that case has already been handled.
         result = (Serializable) future.get();
      } catch (final InterruptedException e) {
         //Just set the interruption bit. The fact that the InterruptedException is thrown is enough to indicate
         //interruption.
         Thread.currentThread().interrupt();
      } catch (final CancellationException e) {
         assert future.isCancelled();
         final Logger logger = LoggerFactory.getLogger(SerializableFuture.class);
         logger.trace("Future throws CancellationException: future={}", future);
      } catch (final ExecutionException e) {
         error = e;
      }

      // The cancel state comes from the original future, so a cancelled source gives isCancelled()
      // true with a null result.
      return new SerializableFuture(result, error, future.isCancelled());
   }

   /**
    * Checks if a object is serializable.
    * 
    *  
    * @param result -- an object
    * @return true if the object is serializable.
    */
   public static boolean isSerializable(final Object result) {
      // writeObject accepts null, so null counts as serializable without building a stream.
      if (result == null) {
         return true;
      }
      ObjectOutputStream outputStream = null;
      try {
         // The object is written to a stream that discards its bytes, only to see whether
         // writeObject throws. NotSerializableException is an IOException, so it yields false. A
         // RuntimeException from a custom writeObject is not caught and propagates.
         outputStream = new ObjectOutputStream(NullOutputStream.NULL_OUTPUT_STREAM);
         outputStream.writeObject(result);
         outputStream.flush();
         outputStream.close();
         return true;
      } catch (final IOException e) {
         final Logger logger = LoggerFactory.getLogger(SerializableFuture.class);
         logger.trace("Unable to serialize object: {}", result, e);
         return false;
      } finally {
         if (outputStream != null) {
            // This closes the stream on the failure path. On success it was already closed, and
            // closeQuietly ignores any error from the second close.
            IOUtils.closeQuietly(outputStream);
         }
      }
   }

   private final Serializable result;

   private final Throwable exception;

   private final boolean cancelled;

   /**
    * Creates a {@code SerializableFuture} instance holding an actual result or the original execution exception, as
    * well as the actual cancellation state of the original {@code Future}.
    * 
    * 
    *  
    * @param result -- the actual result or {@code null} if none
    * @param error -- the original execution exception or {@code null} if none
    * @param cancelled -- true to state that this future as been cancelled
    * @throws AssertionError if the exception is not null and is of type other than {@link ExecutionException} ,
             {@link TimeoutException}, {@link CancellationException}, {@link InterruptedException}.
    */
   public SerializableFuture(final Serializable result, final Throwable error, final boolean cancelled) {
      super();
      // Only these four types are accepted. A stored CancellationException passes this check, but
      // get(long, TimeUnit) rethrows it wrapped in AssertionError.
      if (error != null && !(error instanceof ExecutionException) && !(error instanceof TimeoutException)
            && !(error instanceof CancellationException) && !(error instanceof InterruptedException)) {
         throw new AssertionError("Exception is not correct type: " + error.getClass().getSimpleName());
      }
      this.result = result;
      this.exception = error;
      this.cancelled = cancelled;
   }

   /**
    * {@inheritDoc}
    * 
    * Returns {@code false}.
    * 
    */
   @Override
   public boolean cancel(final boolean mayInterruptIfRunning) {
      // The state is fixed at construction, so cancelling never has an effect.
      return false;
   }

   /**
    * {@inheritDoc}
    * 
    * Returns the actual state of the original {@code Future}.
    * 
    */
   @Override
   public boolean isCancelled() {
      return this.cancelled;
   }

   /**
    * {@inheritDoc}
    * 
    * Returns {@code true}.
    * 
    */
   @Override
   public boolean isDone() {
      return true;
   }

   /**
    * {@inheritDoc}
    * 
    * Returns the actual future result or throws the {@link ExecutionException} or {@link InterruptedException} that was
    * set. A {@link TimeoutException} that was set is thrown wrapped in an {@link UndeclaredThrowableException}.
    * <p/>
    * If no exception or result was set, {@code null} is returned.
    * 
    */
   @Override
   public Serializable get() throws InterruptedException, ExecutionException {
      try {
         // Nothing ever waits, so a zero timeout is enough. get() cannot declare TimeoutException,
         // so a stored one is wrapped.
         return this.get(0, TimeUnit.SECONDS);
      } catch (final TimeoutException e) {
         throw new UndeclaredThrowableException(e);
      }
   }

   /**
    * {@inheritDoc}
    * 
    * Returns the actual future result or throws the {@link ExecutionException}, {@link InterruptedException} or
    * {@link TimeoutException} that was set. Any other exception that was set is thrown wrapped in an
    * {@link AssertionError}.
    * <p/>
    * If no exception or result was set, {@code null} is returned.
    * 
    */
   @Override
   public Serializable get(final long timeout, final TimeUnit unit) throws InterruptedException, ExecutionException,
         TimeoutException {
      // The exception is checked before the result, so if both were given, the exception wins.
      if (this.exception != null) {
         if (this.exception instanceof ExecutionException) {
            throw (ExecutionException) this.exception;
         }
         if (this.exception instanceof InterruptedException) {
            throw (InterruptedException) this.exception;
         }
         if (this.exception instanceof TimeoutException) {
            throw (TimeoutException) this.exception;
         }
         throw new AssertionError(this.exception);
      }

      return this.result;
   }

   public boolean throwsNotSerializableException() {
      // True when the stored exception's cause is a NotSerializableException, such as an
      // ExecutionException wrapping one.
      return (this.exception != null && this.exception.getCause() instanceof NotSerializableException);

   }

   public String getNotSerializableExceptionMsg() {
      // Yields the literal "null" when there is no exception, no cause, or a cause without a
      // message.
      return this.exception == null ? "null" : this.exception.getCause() == null ? "null" : this.exception.getCause()
            .getMessage() == null ? "null" : this.exception.getCause().getMessage();

   }

}
