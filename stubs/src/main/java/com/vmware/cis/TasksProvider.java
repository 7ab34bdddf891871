/* Stand-in for the generated API bindings: only what this project calls. */

package com.vmware.cis;

import com.vmware.cis.task.Info;
import com.vmware.vapi.bindings.server.AsyncContext;
import java.util.Map;

public interface TasksProvider {
    void list(TasksTypes.FilterSpec filterSpec, TasksTypes.GetSpec resultSpec,
            AsyncContext<Map<String, Info>> asyncContext);

    void get(String task, TasksTypes.GetSpec spec, AsyncContext<Info> asyncContext);

    void cancel(String task, AsyncContext<Void> asyncContext);
}
