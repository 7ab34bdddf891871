/* Stand-in for the generated API bindings: the client interface of the tasks service. */

package com.vmware.cis;

import com.vmware.cis.task.Info;
import com.vmware.vapi.bindings.client.AsyncCallback;
import com.vmware.vapi.bindings.client.InvocationConfig;
import java.util.Map;

public interface Tasks {
    void list(TasksTypes.FilterSpec filterSpec, TasksTypes.GetSpec resultSpec,
            AsyncCallback<Map<String, Info>> callback,
            InvocationConfig invocationConfig);

    void get(String task, TasksTypes.GetSpec spec, AsyncCallback<Info> callback, InvocationConfig invocationConfig);

    void cancel(String task, AsyncCallback<Void> callback, InvocationConfig invocationConfig);
}
