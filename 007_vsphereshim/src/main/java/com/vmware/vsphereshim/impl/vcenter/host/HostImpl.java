/*
 * Serves host create, delete, list, connect and disconnect requests by turning each into vSphere
 * management calls and reporting the outcome through the request's AsyncContext. Create, list,
 * connect and disconnect each build an activity, submit it to the shared executor and attach an
 * ActivityFutureCallback, so the method returns before the work finishes. Delete runs its calls on
 * the calling thread. Create, delete, connect and disconnect first obtain a VLSI client and stop
 * early when none is returned. Failures are handed to asyncContext.setError rather than thrown.
 */
package com.vmware.vsphereshim.impl.vcenter.host;

import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.vmware.activity.toolkit.simple.executor.SimpleActivityExecutor;
import com.vmware.vapi.bindings.LocalizableMessageFactory;
import com.vmware.vapi.bindings.server.AsyncContext;
import com.vmware.vapi.std.LocalizableMessage;
import com.vmware.vapi.std.errors.NotFound;
import com.vmware.vapi.std.errors.ResourceInUse;
import com.vmware.vcenter.HostProvider;
import com.vmware.vcenter.HostTypes.CreateSpec;
import com.vmware.vcenter.HostTypes.FilterSpec;
import com.vmware.vcenter.HostTypes.Summary;
import com.vmware.vcenter.common.util.ActivityFutureCallback;
import com.vmware.vcenter.common.util.ErrorUtil;
import com.vmware.vim.binding.vim.ClusterComputeResource;
import com.vmware.vim.binding.vim.ComputeResource;
import com.vmware.vim.binding.vim.HostSystem;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.binding.vmodl.fault.ManagedObjectNotFound;
import com.vmware.vim.vmomi.client.Client;
import com.vmware.vsphereshim.lib.MessageLib;
import com.vmware.vsphereshim.lib.VLSILib;
import com.vmware.vsphereshim.lib.VapiUtil;
import com.vmware.vsphereshim.lib.VlsiUtil;

import java.util.Arrays;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Holds no per-request state, so one instance can serve many requests: each call builds its own
 * client and activity.
 */
public class HostImpl implements HostProvider {
    private static final LocalizableMessageFactory messageFactory = MessageLib.getMessageFactory();
    private static final Logger logger = LoggerFactory.getLogger(HostImpl.class);

    /**
     * Filled by Spring field injection after the constructor runs, so it is only usable once the
     * bean is fully wired; every asynchronous operation depends on it.
     */
    @Autowired
    private SimpleActivityExecutor executor;
    @Autowired
    private ErrorUtil errorUtil;

    private VapiUtil vapiUtil;
    private VlsiUtil vlsiUtil;

    public HostImpl(VlsiUtil vlsiUtil, VapiUtil vapiUtil) {
        this.vlsiUtil = vlsiUtil;
        this.vapiUtil = vapiUtil;
    }
    @Override
    public void create(CreateSpec spec, AsyncContext<String> asyncContext) {
        // Each request gets its own client, built from the caller's context.
        Client vlsiClient = vlsiUtil.createVlsiClient(asyncContext);
        if (vlsiClient == null) {
            // An error has already been reported via the asyncContext.
            return;
        }

        // The query factory is taken from this request's context, so the activity queries on
        // behalf of the same caller.
        CreateActivity activity = new CreateActivity(
                vlsiUtil, vapiUtil.getQueryFactory(asyncContext), vlsiClient, spec);
        ListenableFuture<String> future = executor.submit(activity);
        // The callback completes asyncContext with either the activity's result or an error built
        // through errorUtil.
        Futures.addCallback(future, new ActivityFutureCallback<String>(asyncContext, errorUtil));
    }

    @Override
    public void delete(String host, AsyncContext<Void> asyncContext) {
        Client vlsiClient = vlsiUtil.createVlsiClient(asyncContext);
        if (vlsiClient == null) {
            // An error has already been reported via the asyncContext.
            return;
        }

        // The stub is built from the id alone; a host that does not exist shows up as
        // ManagedObjectNotFound from the remote calls in the try and becomes NotFound.
        HostSystem hostSystem = getHost(vlsiClient, host);
        try {
            // A host's parent is the compute resource that holds it, and destroying that resource
            // removes the host.
            ManagedObjectReference computeResourceRef = hostSystem.getParent();
            ComputeResource computeResource =
                    (ComputeResource) vlsiClient.createStub(ComputeResource.class, computeResourceRef);
            // A host in a cluster is refused with ResourceInUse, because destroying its parent
            // would remove the whole cluster.
            if (computeResource instanceof ClusterComputeResource) {
                asyncContext.setError(createHostInClusterError(host));
                return;
            }
            ManagedObjectReference taskRef = computeResource.destroy();
            // Blocks until the destroy task ends, so the result is set only after the removal has
            // finished; anything it throws lands in the generic catch.
            VLSILib.waitForTask(vlsiClient, taskRef);
        } catch (ManagedObjectNotFound f) {
            asyncContext.setError(createNotFoundError(host));
            return;
        } catch (Exception e) {
            e.printStackTrace();
            // Any other failure becomes a generic error with no message arguments, so the cause is
            // not passed on to the caller.
            LocalizableMessage msg = messageFactory.getLocalizableMessage("com.vmware.api.vcenter.error",
                    new String[0]);
            asyncContext.setError(new com.vmware.vapi.std.errors.Error(Arrays.asList(msg), null));
            return;
        }
        // Reached only when no branch above set an error, so the context is completed exactly
        // once.
        asyncContext.setResult(null);
    }

    @Override
    public void list(FilterSpec filter, AsyncContext<List<Summary>> asyncContext) {
        // A null filter is treated as an empty one, which matches every host up to the list limit.
        if (filter == null) {
            filter = new FilterSpec();
        }
        ListActivity activity = new ListActivity(vlsiUtil, vapiUtil.getQueryFactory(asyncContext), filter);
        ListenableFuture<List<Summary>> future = executor.submit(activity);
        Futures.addCallback(future, new ActivityFutureCallback<List<Summary>>(asyncContext, errorUtil));
    }

    @Override
    public void connect(String host, AsyncContext<Void> asyncContext) {
        Client vlsiClient = vlsiUtil.createVlsiClient(asyncContext);
        if (vlsiClient == null) {
            // An error has already been reported via the asyncContext.
            return;
        }

        ConnectActivity activity = new ConnectActivity(vlsiClient, host);
        ListenableFuture<Void> future = executor.submit(activity);
        Futures.addCallback(future, new ActivityFutureCallback<Void>(asyncContext, errorUtil));
    }

    @Override
    public void disconnect(String host, AsyncContext<Void> asyncContext) {
        Client vlsiClient = vlsiUtil.createVlsiClient(asyncContext);
        if (vlsiClient == null) {
            // An error has already been reported via the asyncContext.
            return;
        }

        DisconnectActivity activity = new DisconnectActivity(vlsiClient, host);
        ListenableFuture<Void> future = executor.submit(activity);
        Futures.addCallback(future, new ActivityFutureCallback<Void>(asyncContext, errorUtil));
    }


    /**
     * Looks the id up as a HostSystem managed object and returns a stub for it.
     */
    private HostSystem getHost(Client vlsiClient, String hostId) {
        HostSystem host = VLSILib.createStub(vlsiClient, hostId, "HostSystem", HostSystem.class);
        return host;
    }


    /**
     * Puts the requested id into the message so the caller can see which host was missing.
     */
    private static NotFound createNotFoundError(String hostId) {
        LocalizableMessage msg = messageFactory.getLocalizableMessage(
                "com.vmware.api.vcenter.host.not_found", new String[]{hostId});
        return new NotFound(Arrays.asList(msg), null);
    }

    private static ResourceInUse createHostInClusterError(String hostId) {
        LocalizableMessage msg = messageFactory.getLocalizableMessage(
                "com.vmware.api.vcenter.host.resource_in_use", new String[]{hostId});
        return new ResourceInUse(Arrays.asList(msg), null);
    }
}
