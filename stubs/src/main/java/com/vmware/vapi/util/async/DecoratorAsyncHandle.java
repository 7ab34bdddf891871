/* Stand-in for the maker's API runtime: only what this project calls. */
package com.vmware.vapi.util.async;

import com.vmware.vapi.core.AsyncHandle;
import com.vmware.vapi.data.DataValue;

/**
 * An async handle that passes everything on to another; subclasses change what they need.
 */
public class DecoratorAsyncHandle<T> extends AsyncHandle<T> {

   protected final AsyncHandle<T> decorated;

   public DecoratorAsyncHandle(AsyncHandle<T> decorated) {
      this.decorated = decorated;
   }

   @Override
   public void updateProgress(DataValue progress) {
      decorated.updateProgress(progress);
   }

   @Override
   public void setResult(T result) {
      decorated.setResult(result);
   }

   @Override
   public void setError(RuntimeException error) {
      decorated.setError(error);
   }
}
