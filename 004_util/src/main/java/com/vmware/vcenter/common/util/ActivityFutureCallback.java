package com.vmware.vcenter.common.util;

import com.google.common.util.concurrent.FutureCallback;
import com.vmware.vapi.bindings.server.AsyncContext;

/**
 * Answers an {@link AsyncContext} with the outcome of an activity's future: its result, or its
 * failure converted to a vAPI error
 */
public class ActivityFutureCallback<T> implements FutureCallback<T> {

   private final AsyncContext<T> asyncContext;
   private final ErrorUtil errorUtil;

   /**
    * @param asyncContext AsyncContext to answer
    * @param errorUtil ErrorUtil converting failures
    */
   public ActivityFutureCallback(AsyncContext<T> asyncContext, ErrorUtil errorUtil) {
      this.asyncContext = asyncContext;
      this.errorUtil = errorUtil;
   }

   @Override
   public void onSuccess(T result) {
      asyncContext.setResult(result);
   }

   @Override
   public void onFailure(Throwable t) {
      asyncContext.setError(errorUtil.convertThrowableToVApiError(t));
   }
}
