/*
 * Implements the vAPI datacenter operations. create, delete and get call the vim API directly and
 * synchronously through a VLSI client built from the request context, reporting a result or a
 * mapped vAPI error on the AsyncContext. list goes through DatacenterListActivity on the executor,
 * with an ActivityFutureCallback delivering its outcome. In create, delete and get, when
 * createVlsiClient returns null the method returns at once without setting anything on the
 * AsyncContext itself.
 */
package com.vmware.vsphereshim.impl.vcenter.datacenter;

import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.vmware.activity.toolkit.simple.executor.SimpleActivityExecutor;
import com.vmware.vapi.bindings.LocalizableMessageFactory;
import com.vmware.vapi.bindings.server.AsyncContext;
import com.vmware.vapi.std.LocalizableMessage;
import com.vmware.vapi.std.errors.AlreadyExists;
import com.vmware.vapi.std.errors.ArgumentLocations;
import com.vmware.vapi.std.errors.InvalidArgument;
import com.vmware.vapi.std.errors.NotFound;
import com.vmware.vapi.std.errors.ResourceInUse;
import com.vmware.vcenter.DatacenterProvider;
import com.vmware.vcenter.DatacenterTypes;
import com.vmware.vcenter.common.util.ActivityFutureCallback;
import com.vmware.vcenter.common.util.ErrorUtil;
import com.vmware.vim.binding.vim.Datacenter;
import com.vmware.vim.binding.vim.Folder;
import com.vmware.vim.binding.vim.fault.DuplicateName;
import com.vmware.vim.binding.vim.fault.InvalidName;
import com.vmware.vim.binding.vim.fault.VimFault;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.binding.vmodl.fault.ManagedObjectNotFound;
import com.vmware.vim.vmomi.client.Client;
import com.vmware.vsphereshim.lib.DatacenterLib;
import com.vmware.vsphereshim.lib.MessageLib;
import com.vmware.vsphereshim.lib.StringFormattingLogger;
import com.vmware.vsphereshim.lib.VLSILib;
import com.vmware.vsphereshim.lib.VapiUtil;
import com.vmware.vsphereshim.lib.VlsiUtil;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;

public class DatacenterImpl implements DatacenterProvider {
    private static final LocalizableMessageFactory messageFactory =
            MessageLib.getMessageFactory();
    private static final StringFormattingLogger logger =
            StringFormattingLogger.get(DatacenterImpl.class);

    /**
     * Spring-injected; of the four operations, only list uses the executor and errorUtil.
     */
    @Autowired
    private SimpleActivityExecutor executor;
    @Autowired
    private ErrorUtil errorUtil;

    private VapiUtil vapiUtil;
    private VlsiUtil vlsiUtil;

    public DatacenterImpl(VlsiUtil vlsiUtil, VapiUtil vapiUtil) {
        this.vlsiUtil = vlsiUtil;
        this.vapiUtil = vapiUtil;
    }

    @Override
    public void create(DatacenterTypes.CreateSpec spec,
                       AsyncContext<String> asyncContext) {
        final Client vlsiClient = vlsiUtil.createVlsiClient(asyncContext);
        if (vlsiClient == null) {
            return;
        }

        // The folder is required. Without it the call fails with InvalidArgument pointing at
        // spec.folder, and the message carries the requested datacenter name.
        if (spec.getFolder() == null) {
            LocalizableMessage msg = messageFactory.getLocalizableMessage(
                    "com.vmware.api.vcenter.datacenter.folder_not_specified",
                    spec.getName());
            final ArgumentLocations data = new ArgumentLocations("spec.folder",
                    Collections.<String>emptyList());
            final InvalidArgument err = new InvalidArgument(Arrays.asList(msg),
                    data);
            asyncContext.setError(err);
            return;
        }

        // The folder moid is wrapped in a reference of type Folder with a null server guid so that
        // a Folder stub can be created for it.
        final ManagedObjectReference folderRef = new ManagedObjectReference(
                "Folder", spec.getFolder(), null);
        final Folder folder = vlsiClient.createStub(Folder.class, folderRef);

        ManagedObjectReference dcRef = null;
        try {
            // Known vim faults map to vAPI errors: DuplicateName becomes AlreadyExists, and
            // InvalidName becomes InvalidArgument on spec.name.
            dcRef = folder.createDatacenter(spec.getName());
        } catch (DuplicateName e) {
            LocalizableMessage msg = messageFactory.getLocalizableMessage(
                    "com.vmware.api.vcenter.datacenter.duplicate_name",
                    spec.getName());
            final AlreadyExists err = new AlreadyExists(Arrays.asList(msg), null);
            asyncContext.setError(err);
            return;
        } catch (InvalidName e) {
            LocalizableMessage msg = messageFactory.getLocalizableMessage(
                    "com.vmware.api.vcenter.datacenter.invalid_name",
                    spec.getName());
            final ArgumentLocations data = new ArgumentLocations("spec.name",
                    Collections.<String>emptyList());
            final InvalidArgument err = new InvalidArgument(Arrays.asList(msg), data);
            asyncContext.setError(err);
            return;
        } catch (ManagedObjectNotFound notfound) {
            LocalizableMessage msg = messageFactory.getLocalizableMessage(
                    "com.vmware.api.vcenter.folder.not_found",
                    spec.getFolder());
            final ArgumentLocations data = new ArgumentLocations(
                    "spec.folder", Collections.<String>emptyList());
            final NotFound err =
                    new NotFound(
                    Arrays.asList(msg), data);
            asyncContext.setError(err);
            return;
        }

        // The result is the managed object id string of the new datacenter.
        asyncContext.setResult(dcRef.getValue());
    }

    @Override
    public void delete(String datacenter, Boolean force,
                       AsyncContext<Void> asyncContext) {
        final Client vlsiClient = vlsiUtil.createVlsiClient(asyncContext);
        if (vlsiClient == null) {
            return;
        }

        try {
            // The datacenter is looked up by id; a null result becomes the NotFound error built by
            // DatacenterLib.
            final Datacenter dc = DatacenterLib.getDatacenter(vlsiClient,
                    datacenter);
            if (dc == null) {
                asyncContext.setError(DatacenterLib.createNotFound(datacenter));
                return;
            }

            // A null force is treated as false, so only an explicit true skips the emptiness
            // check.
            if (force == null || !force) {
                // The host, VM, datastore and network folders are each checked for child entities.
                // If any of them is non-empty, the call fails with ResourceInUse. For example, a
                // datacenter holding one host and nothing else fails when force is false, but is
                // destroyed when force is true.
                ManagedObjectReference[] hosts =
                        ((Folder)vlsiClient.createStub(Folder.class,
                                            dc.getHostFolder())).getChildEntity();
                ManagedObjectReference[] vms =
                        ((Folder)vlsiClient.createStub(Folder.class,
                                            dc.getVmFolder())).getChildEntity();
                ManagedObjectReference[] datastores =
                        ((Folder)vlsiClient.createStub(Folder.class,
                                            dc.getDatastoreFolder())).getChildEntity();
                ManagedObjectReference[] networks =
                        ((Folder)vlsiClient.createStub(Folder.class,
                                            dc.getNetworkFolder())).getChildEntity();
                if (hosts.length != 0 || vms.length != 0 ||
                        datastores.length != 0 || networks.length != 0) {
                    LocalizableMessage msg = messageFactory.getLocalizableMessage(
                            "com.vmware.api.vcenter.datacenter.resourceinuse",
                            datacenter);
                    final ResourceInUse err = new ResourceInUse(Arrays.asList(msg), null);
                    asyncContext.setError(err);
                    return;
                }
            }

            // destroy starts a task, and waitForTask blocks on it, so the null result is set only
            // after waitForTask returns.
            final ManagedObjectReference taskRef = dc.destroy();
            VLSILib.waitForTask(vlsiClient, taskRef);
            asyncContext.setResult(null);
        } catch (VimFault e) {
            LocalizableMessage msg = messageFactory.getLocalizableMessage(
                    "com.vmware.api.vcenter.datacenter.error");
            final com.vmware.vapi.std.errors.Error err =
                    new com.vmware.vapi.std.errors.Error(Arrays.asList(msg), null);
            asyncContext.setError(err);
        } catch (Exception e) {
            LocalizableMessage msg = messageFactory.getLocalizableMessage(
                    "com.vmware.api.vcenter.datacenter.error");
            final com.vmware.vapi.std.errors.Error err =
                    new com.vmware.vapi.std.errors.Error(Arrays.asList(msg), null);
            asyncContext.setError(err);
        }
    }

    @Override
    public void list(DatacenterTypes.FilterSpec filter,
                     AsyncContext<List<DatacenterTypes.Summary>> asyncContext) {
        // A null filter is replaced with an empty FilterSpec so the activity can read its getters;
        // an empty spec adds no conditions.
        if (filter == null) {
            filter = new DatacenterTypes.FilterSpec();
        }

        DatacenterListActivity activity = new DatacenterListActivity(vlsiUtil,
                vapiUtil.getQueryFactory(asyncContext), filter);
        ListenableFuture<List<DatacenterTypes.Summary>> future =
                executor.submit(activity);
        Futures.addCallback(future, new ActivityFutureCallback<>(
                asyncContext, errorUtil));
    }


    @Override
    public void get(String datacenter, AsyncContext<DatacenterTypes.Info> asyncContext) {
        // get runs synchronously on the calling thread, unlike list.
        final Client vlsiClient = vlsiUtil.createVlsiClient(asyncContext);
        if (vlsiClient == null) {
            return;
        }

        final Datacenter dc = DatacenterLib.getDatacenter(vlsiClient,
                datacenter);
        if (dc == null) {
            asyncContext.setError(DatacenterLib.createNotFound(datacenter));
            return;
        }

        // Info is built from the name and the managed object id values of the datastore, host,
        // network and VM folders, in that argument order.
        asyncContext.setResult(new DatacenterTypes.Info.Builder(
                dc.getName(), dc.getDatastoreFolder().getValue(),
                dc.getHostFolder().getValue(), dc.getNetworkFolder().getValue(),
                dc.getVmFolder().getValue()).build());
    }
}
