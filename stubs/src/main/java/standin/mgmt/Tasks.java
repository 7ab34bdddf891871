/* Stand-in for the management server (the program that commands other machines is not rebuilt):
 * its tasks, which run in the background and change their info as they go. */
package standin.mgmt;

import com.vmware.vim.binding.vim.TaskInfo;
import com.vmware.vim.binding.vim.fault.InvalidState;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.binding.vmodl.fault.RequestCanceled;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * A task is a {@code Task} object in the inventory whose {@code info} goes from queued to running
 * and then to success with the work's result or to error with the fault it threw (the work runs
 * holding the inventory's lock).
 */
final class Tasks {
   /**
    * Time between a task's steps, so that watchers see it queued and running; the system property
    * {@value #STEP_PROPERTY} sets another (read when a task starts).
    */
   private static final long STEP_MILLIS = 50;
   static final String STEP_PROPERTY = "standin.taskStepMillis";
   private static final String ACTIVATION_ID = "activationId";

   interface Work {
      Object run();
   }

   private final Inventory inventory;
   private final ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor(r -> {
      Thread t = new Thread(r, "standin-tasks");
      t.setDaemon(true);
      return t;
   });

   Tasks(Inventory inventory) {
      this.inventory = inventory;
   }

   /**
    * Creates a queued task for a call and schedules its work; returns the task's reference. The
    * task keeps the activation id of the call's request context, by which it can be found.
    */
   ManagedObjectReference start(Dispatcher.Call call, Work work) {
      synchronized (inventory) {
         Inventory.MObj task = inventory.add("Task", "task-");
         if (call.context != null && call.context.get(ACTIVATION_ID) != null) {
            task.props.put(ACTIVATION_ID, String.valueOf(call.context.get(ACTIVATION_ID)));
         }
         TaskInfo info = new TaskInfo();
         info.setTask(task.ref());
         info.setState(TaskInfo.State.queued);
         inventory.set(task, "info", info);
         long step = Long.getLong(STEP_PROPERTY, STEP_MILLIS);
         timer.schedule(() -> step(task, info, null), step, TimeUnit.MILLISECONDS);
         timer.schedule(() -> step(task, info, work), 2 * step, TimeUnit.MILLISECONDS);
         return task.ref();
      }
   }

   /** Cancels a task that has not finished: it ends in error with RequestCanceled. */
   static Object cancel(Dispatcher.Call c) {
      TaskInfo info = (TaskInfo) c.target.props.get("info");
      if (info.getState() == TaskInfo.State.success || info.getState() == TaskInfo.State.error) {
         throw new InvalidState();
      }
      info.setError(FaultMessages.described(new RequestCanceled()));
      info.setState(TaskInfo.State.error);
      return null;
   }

   private void step(Inventory.MObj task, TaskInfo info, Work work) {
      synchronized (inventory) {
         if (info.getState() == TaskInfo.State.error) {
            return;
         }
         if (work == null) {
            info.setState(TaskInfo.State.running);
         } else {
            try {
               info.setResult(work.run());
               info.setState(TaskInfo.State.success);
            } catch (RuntimeException fault) {
               info.setError(FaultMessages.described(fault));
               info.setState(TaskInfo.State.error);
            }
         }
      }
   }

   void shutdown() {
      timer.shutdownNow();
   }
}
