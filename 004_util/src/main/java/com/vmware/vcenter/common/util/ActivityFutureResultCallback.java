package com.vmware.vcenter.common.util;

import com.google.common.util.concurrent.FutureCallback;
import com.vmware.vapi.bindings.server.AsyncContext;

/**
 * Answers an {@link AsyncContext} with the transformed result of an activity's future, or with
 * the failure (of the future or of the transformation) converted to a vAPI error
 *
 * @param <R> type of the operation's result
 * @param <T> type of the activity's result
 */
public class ActivityFutureResultCallback<R, T> implements FutureCallback<T> {

   private final AsyncContext<R> asyncContext;
   private final ErrorUtil errorUtil;
   private final ActivityResultTransformer<R, T> transformer;

   /**
    * @param asyncContext AsyncContext to answer
    * @param errorUtil ErrorUtil converting failures
    * @param transformer ActivityResultTransformer making the operation's result
    */
   public ActivityFutureResultCallback(AsyncContext<R> asyncContext, ErrorUtil errorUtil,
         ActivityResultTransformer<R, T> transformer) {
      this.asyncContext = asyncContext;
      this.errorUtil = errorUtil;
      this.transformer = transformer;
   }

   @Override
   public void onSuccess(T result) {
      final R transformed;
      try {
         transformed = transformer.transform(result);
      } catch (RuntimeException e) {
         onFailure(e);
         return;
      }
      asyncContext.setResult(transformed);
   }

   @Override
   public void onFailure(Throwable t) {
      asyncContext.setError(errorUtil.convertThrowableToVApiError(t));
   }
}
