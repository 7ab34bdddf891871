package com.vmware.vcenter.common.util;

/**
 * Turns the result of an activity into the result of an operation
 *
 * @param <R> type of the operation's result
 * @param <T> type of the activity's result
 */
public interface ActivityResultTransformer<R, T> {

   /**
    * @param result the activity's result
    * @return the operation's result
    */
   R transform(T result);
}
