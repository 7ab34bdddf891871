/* Stand-in for the generated API bindings: the client interface of the tasks service. */

package com.vmware.cis;

import com.vmware.cis.task.Info;
import com.vmware.vapi.bindings.client.AsyncCallback;
import java.util.Map;

public interface Tasks {
    void list(TasksTypes.FilterSpec filterSpec, TasksTypes.GetSpec resultSpec,
            AsyncCallback<Map<String, Info>> callback);

    void get(String task, TasksTypes.GetSpec spec, AsyncCallback<Info> callback);

    void cancel(String task, AsyncCallback<Void> callback);
}
