/*
 * Turns a task reference into a Future that completes when the task finishes, by listening through
 * a shared property collector for changes to the task's properties. afterPropertiesSet registers
 * the state, result and error paths with the collector. monitorTask records a future together with
 * a partly filled TaskInfo and starts listening, and objectModified merges each change into that
 * TaskInfo. The future completes once the state is success or error and the matching value has
 * arrived, in whichever order they come; the entry is then removed and listening stops. If the
 * task disappears or listening fails, the future completes with an exception.
 */
package com.vmware.vsphere.client.impl;

import com.vmware.vim.binding.vim.Task;
import com.vmware.vim.binding.vim.TaskInfo;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.binding.vmodl.query.PropertyCollector;
import com.vmware.vim.vmomi.core.impl.BlockingFuture;
import com.vmware.vsphere.client.VcTaskMonitor;
import com.vmware.vsphere.client.propertycollector.ModifyListener;
import com.vmware.vsphere.client.propertycollector.VcPropertyCollector;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Future;

import org.apache.commons.lang3.tuple.ImmutablePair;
import org.apache.commons.lang3.tuple.Pair;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.annotation.Autowired;

public class VcPropertyCollectorTaskMonitor implements VcTaskMonitor, ModifyListener, InitializingBean {

   private static final String TASK_STATE_PATH = "info.state";
   private static final String TASK_RESULT_PATH = "info.result";
   private static final String TASK_ERROR_PATH = "info.error";

   /**
    * Compared by identity, so a real null result or error still counts as received.
    */
   private static final Object CACHE_NULL_VALUE = new Object();
   private static final Exception CACHE_NULL_ERROR = new Exception();

   @Autowired
   private VcPropertyCollector vcPropertyCollector;

   /**
    * Monitoring the same task twice replaces the earlier entry, so the earlier future no longer
    * receives updates from this map.
    */
   private final Map<ManagedObjectReference, Pair<BlockingFuture<Object>, TaskInfo>> taskFutures =
         new ConcurrentHashMap<ManagedObjectReference, Pair<BlockingFuture<Object>, TaskInfo>>();

   @Override
   public Future<Object> monitorTask(ManagedObjectReference taskRef) {
      BlockingFuture<Object> future = new BlockingFuture<Object>();

      // The entry is registered before listening starts, so changes delivered immediately can find
      // it.
      addTaskFuture(taskRef, future);
      try {
         vcPropertyCollector.listenForModifications(this, taskRef);
      } catch (InterruptedException e) {
         // Restores the interrupt flag, fails the future and drops the entry so it does not stay
         // in the map.
         Thread.currentThread().interrupt();
         future.setException(e);
         taskFutures.remove(taskRef);
      }

      return future;
   }

   private void addTaskFuture(ManagedObjectReference taskRef, BlockingFuture<Object> future) {
      TaskInfo taskInfo = new TaskInfo();
      // Sentinel values mark the result and error as not yet received, so that a real
      // null result can be told apart from a missing one
      taskInfo.setResult(CACHE_NULL_VALUE);
      taskInfo.setError(CACHE_NULL_ERROR);
      taskFutures.put(taskRef, ImmutablePair.<BlockingFuture<Object>, TaskInfo>of(future, taskInfo));
   }

   @Override
   public void afterPropertiesSet() throws Exception {
      vcPropertyCollector.registerProperties(
            Task.class, TASK_STATE_PATH, TASK_RESULT_PATH, TASK_ERROR_PATH);
   }

   @Override
   public void objectModified(ManagedObjectReference taskRef, String path, Object value,
         PropertyCollector.Change.Op op) {
      // Changes without a path or for tasks not being monitored are ignored, and unknown paths
      // return before the completion check.
      if (path == null) {
         return;
      }

      Pair<BlockingFuture<Object>, TaskInfo> futureInfo = taskFutures.get(taskRef);
      if (futureInfo == null) {
         return;
      }
      TaskInfo taskInfo = futureInfo.getRight();

      switch (path) {
         case TASK_STATE_PATH:
            taskInfo.setState((TaskInfo.State)value);
            break;
         case TASK_RESULT_PATH:
            taskInfo.setResult(value);
            break;
         case TASK_ERROR_PATH:
            taskInfo.setError((Exception)value);
            break;
         default:
            return;
      }

      TaskInfo.State state = taskInfo.getState();
      BlockingFuture<Object> future = futureInfo.getLeft();
      assert future != null;
      // Example: the result arrives first while the state is still null, so nothing happens; when
      // state success arrives later, the result is no longer the sentinel, so the future gets the
      // result.
      if (state == TaskInfo.State.success) {
          // If success arrives before the result, the future waits for the later result change.
          if (taskInfo.getResult() != CACHE_NULL_VALUE) {
              future.set(taskInfo.getResult());
              taskFutures.remove(taskRef);
              vcPropertyCollector.stopListeningForModifications(this, taskRef);
          }
      } else if (state == TaskInfo.State.error) {
         if (taskInfo.getError() != CACHE_NULL_ERROR) {
            future.setException(taskInfo.getError());
            taskFutures.remove(taskRef);
            vcPropertyCollector.stopListeningForModifications(this, taskRef);
         }
      }
   }

   @Override
   public void objectDissappeared(ManagedObjectReference taskRef) {
      // The entry is removed before the future is completed, so a change for this task that
      // arrives afterwards finds no entry and does not complete the future a second time.
      Pair<BlockingFuture<Object>, TaskInfo> futureInfo = taskFutures.remove(taskRef);
      if (futureInfo == null) {
         return;
      }
      completeWithError(futureInfo, new IllegalStateException("Task removed from vpxd state before resolution"));
   }

   @Override
   public void listenFailed(ManagedObjectReference taskRef, Exception cause) {
      Pair<BlockingFuture<Object>, TaskInfo> futureInfo = taskFutures.remove(taskRef);
      if (futureInfo == null) {
         return;
      }
      completeWithError(futureInfo, cause);
   }

   private static void completeWithError(Pair<BlockingFuture<Object>, TaskInfo> futureInfo, Exception cause) {
      BlockingFuture<Object> future = futureInfo.getLeft();
      future.setException(cause);
   }

}
