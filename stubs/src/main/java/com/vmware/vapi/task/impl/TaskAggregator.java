/* Stand-in for the maker's API runtime (tasks): only what this project calls. */
package com.vmware.vapi.task.impl;

import com.vmware.cis.Tasks;
import com.vmware.cis.TasksProvider;
import com.vmware.cis.TasksTypes;
import com.vmware.cis.task.Info;
import com.vmware.vapi.bindings.client.AsyncCallback;
import com.vmware.vapi.bindings.client.InvocationConfig;
import com.vmware.vapi.bindings.server.AsyncContext;
import com.vmware.vapi.std.LocalizableMessage;
import com.vmware.vapi.std.errors.NotFound;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The tasks service of the endpoint: each call goes to the tasks service of the provider that
 * owns the task (a task id ends with {@code :<provider or service id>}); a list asks every
 * provider and joins their answers.
 */
public class TaskAggregator implements TasksProvider {

   private final Map<String, Tasks> routes;

   public TaskAggregator(Map<String, Tasks> routes) {
      this.routes = routes;
   }

   @Override
   public void list(TasksTypes.FilterSpec filterSpec, TasksTypes.GetSpec resultSpec,
                    final AsyncContext<Map<String, Info>> asyncContext) {
      final Set<Tasks> providers = new LinkedHashSet<>(routes.values());
      final Map<String, Info> joined = new HashMap<>();
      final List<RuntimeException> errors = new ArrayList<>();
      final int[] answers = new int[1];
      for (Tasks tasks : providers) {
         tasks.list(filterSpec, resultSpec, new AsyncCallback<Map<String, Info>>() {
            @Override
            public void onResult(Map<String, Info> result) {
               answered(result, null);
            }

            @Override
            public void onError(RuntimeException error) {
               answered(null, error);
            }

            private void answered(Map<String, Info> result, RuntimeException error) {
               boolean last;
               synchronized (joined) {
                  if (result != null) {
                     joined.putAll(result);
                  } else {
                     errors.add(error);
                  }
                  last = ++answers[0] == providers.size();
               }
               if (last) {
                  if (errors.size() == providers.size()) {
                     asyncContext.setError(errors.get(0));
                  } else {
                     asyncContext.setResult(joined);
                  }
               }
            }
         }, config(asyncContext));
      }
   }

   @Override
   public void get(String task, TasksTypes.GetSpec spec, final AsyncContext<Info> asyncContext) {
      Tasks tasks = route(task, asyncContext);
      if (tasks != null) {
         tasks.get(task, spec, new AsyncCallback<Info>() {
            @Override
            public void onResult(Info result) {
               asyncContext.setResult(result);
            }

            @Override
            public void onError(RuntimeException error) {
               asyncContext.setError(error);
            }
         }, config(asyncContext));
      }
   }

   @Override
   public void cancel(String task, final AsyncContext<Void> asyncContext) {
      Tasks tasks = route(task, asyncContext);
      if (tasks != null) {
         tasks.cancel(task, new AsyncCallback<Void>() {
            @Override
            public void onResult(Void result) {
               asyncContext.setResult(null);
            }

            @Override
            public void onError(RuntimeException error) {
               asyncContext.setError(error);
            }
         }, config(asyncContext));
      }
   }

   /** The caller's execution context (its security context), passed on to the provider. */
   private static InvocationConfig config(AsyncContext<?> asyncContext) {
      return new InvocationConfig(asyncContext.getInvocationContext().getExecutionContext());
   }

   private Tasks route(String task, AsyncContext<?> asyncContext) {
      int colon = (task == null) ? -1 : task.lastIndexOf(':');
      Tasks tasks = (colon < 0) ? null : routes.get(task.substring(colon + 1));
      if (tasks == null) {
         LocalizableMessage message = new LocalizableMessage();
         message.setId("com.vmware.vapi.task.notFound");
         message.setDefaultMessage("Task " + task + " not found.");
         message.setArgs(Collections.singletonList(String.valueOf(task)));
         asyncContext.setError(new NotFound(Collections.singletonList(message), null));
      }
      return tasks;
   }
}
