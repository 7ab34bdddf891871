/*
 * Builds the tasks provider that the endpoint exposes. createTasksAggregator scans the decorated
 * API services and keeps those whose connected service lists com.vmware.cis.tasks among its
 * non-aggregable services. For each one it maps the routing keys to a Tasks stub over that
 * decorated provider. A non-empty map goes to TaskAggregator; an empty one yields a provider whose
 * list, get and cancel all fail with ResourceInaccessible. setLocalizableMessageFactory builds the
 * failure messages, so it must run before afterPropertiesSet, which rejects any declared field
 * that is still null.
 */
package com.vmware.vapi.endpoint.cis;

import com.vmware.cis.Tasks;
import com.vmware.cis.TasksProvider;
import com.vmware.cis.TasksTypes;
import com.vmware.cis.task.Info;
import com.vmware.vapi.bindings.LocalizableMessageFactory;
import com.vmware.vapi.bindings.StubFactory;
import com.vmware.vapi.bindings.server.AsyncContext;
import com.vmware.vapi.endpoint.api.ConnectedApiService;
import com.vmware.vapi.endpoint.api.DecoratedApiService;
import com.vmware.vapi.endpoint.log.Logger;
import com.vmware.vapi.std.LocalizableMessage;
import com.vmware.vapi.std.errors.ResourceInaccessible;
import com.vmware.vapi.task.impl.TaskAggregator;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.springframework.beans.factory.InitializingBean;

/**
 * Tasks aggregator factory. All tasks providers are aggregated into one
 * aggregated provider.
 */
public class TasksFactory implements InitializingBean {

    private static final Logger LOGGER = Logger.get(TasksFactory.class);

    /**
     * Service id that a connected service must list as non-aggregable to be treated as a tasks
     * provider.
     */
    private static final String TASKS_SERVICE = "com.vmware.cis.tasks";

    private LocalizableMessageFactory msgFactory;
    /**
     * Set together with msgFactory by the setter and reused by every ResourceInaccessible error of
     * the unavailable provider.
     */
    private List<LocalizableMessage> errMsgs;

    /**
     * Return an aggregating tasks provider. The returned provider is either
     * 1. unavailable
     * 2. aggregating multiple tasks services
     *
     * @param svcs List of services
     * @return A tasks provider
     */
    public TasksProvider createTasksAggregator(List<DecoratedApiService> svcs) {

        // A null or empty list, or one with no tasks-capable service, gives an empty table and so
        // the unavailable provider.
        Map<String, Tasks> tasks = buildTaskRoutingTable(svcs);
        if (tasks.isEmpty()) {
            LOGGER.info("No tasks providers avaialable.");
            return getNoTasksProvider();
        }

        // The logged count is the table size, which counts routing keys: one provider with an
        // external id and two services contributes three.
        LOGGER.info("Configuring {0} tasks providers", tasks.size());
        return new TaskAggregator(tasks);
    }

    /**
     * Find all tasks providers in {@code apiservices} and build a map
     * from provider external id and service ids to provider.
     *
     * @param apiservices A list of services
     * @return the routing table
     */
    private Map<String, Tasks> buildTaskRoutingTable(List<DecoratedApiService> apiservices) {
        if (apiservices == null) {
            return Collections.emptyMap();
        }

        Map<String, Tasks> tasksRoutingTable = new HashMap<>();
        for (DecoratedApiService svc : apiservices) {
            ConnectedApiService connSvc = svc.getConnectedService();
            // A service that does not list the tasks service as non-aggregable is skipped
            // entirely.
            if (!connSvc.getNonAggregableServices().contains(TASKS_SERVICE)) {
                continue;
            }

            // Stub calls go through the decorated provider, so its decorations apply to task
            // requests.
            StubFactory sf = new StubFactory(svc.getDecoratedProvider());
            Tasks tasks = sf.createStub(Tasks.class);
            // All keys of this service share one stub, and a key already added by an earlier
            // service is overwritten by the later one. Example: external id p1 with services a and
            // b maps p1, a and b to the same stub.
            addProviderIdToTable(connSvc, tasks, tasksRoutingTable);
            for (String providerSvc : connSvc.getServices()) {
                tasksRoutingTable.put(providerSvc, tasks);
            }
        }

        return tasksRoutingTable;
    }

    private void addProviderIdToTable(
            ConnectedApiService connSvc, Tasks tasks, Map<String, Tasks> tasksRoutingTable) {
        String pid = connSvc.getConnectionData().getExternalId();
        // A null or empty external id leaves only the service ids as keys for this provider.
        if (pid != null && !pid.isEmpty()) {
            tasksRoutingTable.put(pid, tasks);
        } else {
            LOGGER.trace("Will not add task provider {0} by external id to the routing " +
                         "table because the external id is missing",
                         connSvc.getConnectionData().getServiceId());
        }
    }

    public void setLocalizableMessageFactory(LocalizableMessageFactory localizableMessageFactory) {
        this.msgFactory = localizableMessageFactory;
        // Built with no message arguments; Arrays.asList gives a fixed-size list.
        this.errMsgs = Arrays.asList(
                msgFactory.getLocalizableMessage(
                        "com.vmware.vapi.endpoint.cis.TasksUnavailable", new String[0]));
    }

    /**
     * Used only when no tasks provider was found; every operation reports the error through the
     * async context instead of throwing.
     */
    private TasksProvider getNoTasksProvider() {
        return new TasksProvider() {

            @Override
            public void list(TasksTypes.FilterSpec filterSpec,
                             TasksTypes.GetSpec resultSpec,
                             AsyncContext<Map<String, Info>> asyncContext) {
                asyncContext.setError(resourceInaccessible());
            }

            @Override
            public void get(String task,
                            TasksTypes.GetSpec spec,
                            AsyncContext<Info> asyncContext) {
                asyncContext.setError(resourceInaccessible());
            }

            @Override
            public void cancel(String task,
                               AsyncContext<Void> asyncContext) {
                asyncContext.setError(resourceInaccessible());
            }
        };
    }

    private ResourceInaccessible resourceInaccessible() {
        // Each call creates a new exception over the shared message list, with null as the second
        // argument.
        return new ResourceInaccessible(errMsgs, null);
    }

    @Override
    public void afterPropertiesSet() throws Exception {
        // Checks only fields declared directly by the runtime class, static ones included; a null
        // field fails startup with a NullPointerException naming that field.
        for (Field f : getClass().getDeclaredFields()) {
            Objects.requireNonNull(f.get(this), f.getName());
        }
    }
}
