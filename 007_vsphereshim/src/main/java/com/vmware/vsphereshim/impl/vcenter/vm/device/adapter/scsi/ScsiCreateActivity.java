package com.vmware.vsphereshim.impl.vcenter.vm.device.adapter.scsi;

import com.vmware.activity.TransientActivity;
import com.vmware.activity.toolkit.simple.Phase;
import com.vmware.activity.toolkit.simple.Phases;
import com.vmware.activity.toolkit.simple.SimpleActivity;
import com.vmware.vapi.bindings.LocalizableMessageFactory;
import com.vmware.vapi.bindings.client.AsyncCallbackFuture;
import com.vmware.vapi.std.errors.NotFound;
import com.vmware.vapi.std.errors.ResourceBusy;
import com.vmware.vapi.std.errors.UnableToAllocateResource;
import com.vmware.vapi.std.errors.Unsupported;
import com.vmware.vcenter.common.util.VapiErrorBuilder;
import com.vmware.vcenter.common.util.VapiUtil;
import com.vmware.vcenter.vm.hardware.adapter.ScsiTypes;
import com.vmware.vim.binding.vim.EnvironmentBrowser;
import com.vmware.vim.binding.vim.VirtualMachine;
import com.vmware.vim.binding.vim.fault.TaskInProgress;
import com.vmware.vim.binding.vim.vm.ConfigInfo;
import com.vmware.vim.binding.vim.vm.ConfigOption;
import com.vmware.vim.binding.vim.vm.device.VirtualDevice;
import com.vmware.vim.binding.vim.vm.device.VirtualSCSIController;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.binding.vmodl.fault.ManagedObjectNotFound;
import com.vmware.vim.vmomi.client.Client;
import com.vmware.vim.vmomi.core.Future;
import com.vmware.vim.vmomi.core.impl.BlockingFuture;
import com.vmware.vsphere.client.VcTaskMonitor;
import com.vmware.vsphereshim.lib.ErrorLib;
import com.vmware.vsphereshim.lib.MessageLib;
import com.vmware.vsphereshim.lib.VlsiUtil;
import com.vmware.vsphereshim.query.ComparisonOperator;
import com.vmware.vsphereshim.query.QueryFactory;
import com.vmware.vsphereshim.query.model.VirtualMachineModel;

import java.util.List;
import java.util.concurrent.ExecutionException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

@TransientActivity
public class ScsiCreateActivity extends SimpleActivity<String> {

    /**
     * Calls made through PHASES return a transition that runs after the futures registered in the
     * current phase; methods called directly, as in phaseBegin, run at once within the current
     * phase.
     */
    private static final ScsiCreateActivity PHASES = Phases.of(ScsiCreateActivity.class);
    private static final LocalizableMessageFactory messageFactory = MessageLib.getMessageFactory();
    private static final Logger logger = LoggerFactory.getLogger(ScsiCreateActivity.class);
    private static final String VIRTUAL_MACHINE_MO_TYPE = "VirtualMachine";
    private static final String ENVIRONMENT_BROWSER_MO_TYPE = "EnvironmentBrowser";
    private static final String GET_CONFIG = "getConfig";
    private static final String RECONFIGURE_VM = "reconfigureVm";
    private static final String MONITOR_RECONFIGURE_VM = "monitorReconfigureVm";
    private static final String QUERY_VM = "queryVm";
    private static final String QUERY_CONFIG_OPTION = "queryConfigOption";

    private VlsiUtil vlsiUtil;
    private QueryFactory queryFactory;
    private Client vlsiClient;
    private String vmId;
    private ScsiTypes.CreateSpec spec;
    private VirtualMachine virtualMachine;
    /**
     * Set from the built config spec just before reconfiguring. It is read again after the task
     * completes to pick the new controller out of the refreshed device list.
     */
    private int busNumber;
    /**
     * Filled only on the query path. It stays null when the spec already gives both bus and type.
     */
    private String vimGuestOsId;

    @Autowired
    private ScsiHelper scsiHelper;

    @Autowired
    private VcTaskMonitor vcTaskMonitor;

    public ScsiCreateActivity(VlsiUtil vlsiUtil, QueryFactory queryFactory,
                              Client vlsiClient, String vmId, ScsiTypes.CreateSpec spec) {
        super(VapiUtil.newHandle(), VapiUtil.newEntityId());
        this.vlsiUtil = vlsiUtil;
        this.queryFactory = queryFactory;
        this.vlsiClient = vlsiClient;
        this.vmId = vmId;
        this.spec = spec;
    }

    /**
     * This is the initial phase.
     *
     * Get VM MO and jump to the first phase.
     * @return The first phase transition.
     */
    @Override
    public Phase phaseBegin() {
        virtualMachine = VlsiUtil.createStub(vlsiClient, vmId,
                VIRTUAL_MACHINE_MO_TYPE, VirtualMachine.class);

        // If bus and type isn't set, we need the config option to get
        // the next available bus and the recommended type from the API.
        if (spec.getBus() == null || spec.getType() == null) {
            // Called directly because nothing has been registered yet that this step would need to
            // wait on.
            return phaseQueryVirtualMachine();
        }

        // Bus and type are both given, so no config option is needed and null is passed.
        return phaseGetVmConfig(true, null);
    }

    /**
     * First phase if the device spec isn't fully specified. The Query Service
     * is used in order to retrieve various properties of the VM.
     *
     * @return phaseQueryConfigOption()
     */
    public Phase phaseQueryVirtualMachine() {
        AsyncCallbackFuture<List<VirtualMachineModel>> queryFuture
                = new AsyncCallbackFuture<>();

        queryFactory.fromVirtualMachine()
                .selectEnvironmentBrowser()
                .selectGuestOs()
                .whereVirtualMachine(ComparisonOperator.EQUAL,
                        vlsiUtil.moIdToGlobalCisId(vmId))
                .list(queryFuture);
        // The key must match the one read in phaseQueryConfigOption.
        registerFuture(QUERY_VM, queryFuture);

        return PHASES.phaseQueryConfigOption();
    }

    /**
     * Second phase if the device spec isn't fully specified. Call the
     * queryConfigOption() method of the vm's environment browser to get
     * the config option used for the new controller.
     *
     * @return phaseOnConfigOptionComplete()
     */
    public Phase phaseQueryConfigOption() {
        List<VirtualMachineModel> vmList;
        try {
            vmList = getFutureResult(QUERY_VM);
        } catch (ExecutionException e) {
            return finish(ErrorLib.convertQueryLibException(e));
        }

        // The query filters on this VM's id, so an empty result means the VM does not exist.
        if (vmList.isEmpty()) {
            return finish(VapiErrorBuilder.build(NotFound.class,
                    "com.vmware.api.vcenter.vm.not_found",
                    vmId));
        }

        // The filter is an equality on the id, so only the first row is used.
        VirtualMachineModel vmModel = vmList.get(0);
        vimGuestOsId = vmModel.getGuestOsId();

        // The query returns the environment browser as a global CIS id, which has to be turned
        // back into a MoId before a stub can be built.
        EnvironmentBrowser envBrowser = VlsiUtil.createStub(vlsiClient,
                vlsiUtil.globalCisIdToMoid(vmModel.getEnvironmentBrowser()),
                ENVIRONMENT_BROWSER_MO_TYPE, EnvironmentBrowser.class);
        Future<ConfigOption> future = new BlockingFuture<>();
        envBrowser.queryConfigOption(null, null, future);
        registerFuture(QUERY_CONFIG_OPTION, future);

        return PHASES.phaseOnConfigOptionComplete();
    }

    /**
     * Retrieve the config option result and continue with
     * retrieving the current devices in the VM.
     *
     * @return phaseGetVmConfig()
     */
    public Phase phaseOnConfigOptionComplete() {
        ConfigOption configOption = getUncheckedFutureResult(QUERY_CONFIG_OPTION);
        // Called directly, so getConfig is issued in this phase. The config option is carried
        // forward into the reconfigure step.
        return phaseGetVmConfig(true, configOption);
    }

    /**
     * Call GetConfig method to get current VM config.
     *
     * @return phaseOnGetConfigComplete() if reconfigure is false to get scsi info back,
     *         or return phaseReconfigureVm() to reconfigure VM.
     */
    public Phase phaseGetVmConfig(boolean reconfigure, ConfigOption configOption) {
        Future<ConfigInfo> future = new BlockingFuture<>();
        virtualMachine.getConfig(future);
        registerFuture(GET_CONFIG, future);

        // True on the first pass to build and submit the reconfigure. False after the task has
        // completed, to re-read devices and locate the new controller.
        if (reconfigure == true) {
            return PHASES.phaseReconfigureVm(configOption);
        } else {
            return PHASES.phaseOnGetConfigComplete();
        }
    }

    /**
     * We need to get the key of the newly created SCSI controller.
     * After task is completed, retrieve config info.
     *
     * @return finish()
     */
    public Phase phaseOnGetConfigComplete() {
        try {
            ConfigInfo configInfo = getFutureResult(GET_CONFIG);
            VirtualDevice[] devices = configInfo.getHardware().getDevice();

            // busNumber comes from the spec that was submitted, so the match is against the
            // controller just added.
            VirtualSCSIController newScsiController = scsiHelper
                    .findScsiControllerByBus(devices, busNumber);
            if (newScsiController == null) {
                logger.error("Error finding created SCSI controller for vm: {}", vmId);
                return finish(VapiErrorBuilder.build(
                        com.vmware.vapi.std.errors.Error.class,
                        "com.vmware.api.vcenter.vm.device.adapter.scsi.no_id"));
            }

            // The result is the device key as a decimal string, for example key 1000 gives "1000".
            return finish(Integer.toString(newScsiController.getKey()));
        } catch (ExecutionException e) {
            // Faults here are passed on unconverted.
            Throwable t = e.getCause();
            return finish(t);
        }
    }

    /**
     * Build the scsi controller's device config data based on the new
     * request config spec and then submit a reconfigure VM request
     * to vCenter.
     *
     * @return phaseOnReconfigureVm()
     */
    public Phase phaseReconfigureVm(ConfigOption configOption) {
        try {
            ConfigInfo configInfo = getFutureResult(GET_CONFIG);
            VirtualDevice[] devices = configInfo.getHardware().getDevice();

            Future<ManagedObjectReference> future = new BlockingFuture<>();
            com.vmware.vim.binding.vim.vm.ConfigSpec vimConfigSpec =
                    new com.vmware.vim.binding.vim.vm.ConfigSpec();
            // The helper fills vimConfigSpec and returns a status. -1 means no free bus, -2 means
            // no recommended type for the guest OS, and any other negative value is a generic
            // failure.
            int code = scsiHelper.updateConfigSpecForCreateScsiController(
                    vimGuestOsId, configOption, devices, spec, vimConfigSpec);
            if (code == -1) {
                return finish(VapiErrorBuilder.build(
                        UnableToAllocateResource.class,
                        "com.vmware.api.vcenter.vm.device.adapter.scsi.no_available_bus",
                        vmId));
            } else if (code == -2) {
                return finish(VapiErrorBuilder.build(
                        Unsupported.class,
                        "com.vmware.api.vcenter.vm.device.adapter.scsi.unsupported_gos_get_recommended_type"));
            } else if (code < 0) {
                return finish(ErrorLib.createError());
            }
            // Read before reconfigure is submitted so the bus is known when the new config is
            // fetched later.
            busNumber = scsiHelper.getBusNumber(vimConfigSpec);
            virtualMachine.reconfigure(vimConfigSpec, future);
            registerFuture(RECONFIGURE_VM, future);
            // True makes the next phase start monitoring the task rather than wait for the
            // monitor.
            return PHASES.phaseOnReconfigureVm(true);
        } catch (ExecutionException ex) {
            Throwable t = ex.getCause();
            // A missing VM managed object is reported as the API's VM not_found error.
            if (t instanceof ManagedObjectNotFound) {
                return finish(ErrorLib.convertVimToVapiError((ManagedObjectNotFound) t,
                        NotFound.class,
                        "com.vmware.api.vcenter.vm.not_found", vmId));
            } else {
                return finish(t);
            }
        }
    }

    /**
     * If the return value of reconfigureVM is a task object, we have to monitor
     * VC task. Get a future which will be completed with
     * the task completion via VcTaskMonitor.
     *
     * @return phaseOnReconfigureVm()
     */
    public Phase phaseOnReconfigureVm(boolean taskMonitoring) {
        try {
            // This phase runs twice. The first pass turns the reconfigure result into a task
            // reference and starts monitoring it. The second pass waits for the monitor to finish.
            if (taskMonitoring) {
                ManagedObjectReference taskRef = getFutureResult(RECONFIGURE_VM);
                java.util.concurrent.Future<Void> future = vcTaskMonitor.monitorTask(taskRef);
                registerFuture(MONITOR_RECONFIGURE_VM, future);

                return PHASES.phaseOnReconfigureVm(false);
            } else {
                // The return value of the underlying monitor task is null.
                getFutureResult(MONITOR_RECONFIGURE_VM);
                // False means the refreshed config is used to find the new controller's key
                // instead of reconfiguring again.
                return PHASES.phaseGetVmConfig(false, null);
            }
        } catch (ExecutionException e) {
            return finish(getVapiErrorForReconfigureVm(e.getCause()));
        }
    }

    /**
     * Only TaskInProgress is mapped, to ResourceBusy. Other faults are returned unchanged.
     */
    private Throwable getVapiErrorForReconfigureVm(Throwable t) {
        if (t instanceof TaskInProgress) {
            return ErrorLib.convertVimToVapiError((TaskInProgress) t,
                    ResourceBusy.class,
                    "com.vmware.api.vcenter.vm.power.busy", vmId);
        } else {
            return t;
        }
    }
}
