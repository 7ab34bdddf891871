/*
 * Adds a SATA controller to a virtual machine and yields the new controller's device key as a
 * string. The work runs as a chain of phases: each phase starts an asynchronous call, registers
 * its future under a string key, and names the next phase, which reads that result. When the spec
 * gives no bus, the VM's environment browser is found through a query and its ConfigOption is
 * fetched before the VM config; otherwise the config is fetched directly. The reconfigure task is
 * started and monitored to completion. The config is then read again to find the controller on the
 * bus recorded before reconfiguring, so the VirtualMachine stub and that bus number are state
 * shared across phases.
 */
package com.vmware.vsphereshim.impl.vcenter.vm.device.adapter.sata;

import com.vmware.activity.TransientActivity;
import com.vmware.activity.toolkit.simple.Phase;
import com.vmware.activity.toolkit.simple.Phases;
import com.vmware.activity.toolkit.simple.SimpleActivity;
import com.vmware.vapi.bindings.LocalizableMessageFactory;
import com.vmware.vapi.bindings.client.AsyncCallbackFuture;
import com.vmware.vapi.std.errors.NotFound;
import com.vmware.vapi.std.errors.ResourceBusy;
import com.vmware.vapi.std.errors.UnableToAllocateResource;
import com.vmware.vcenter.common.util.VapiErrorBuilder;
import com.vmware.vcenter.common.util.VapiUtil;
import com.vmware.vcenter.vm.hardware.adapter.SataTypes;
import com.vmware.vim.binding.vim.EnvironmentBrowser;
import com.vmware.vim.binding.vim.VirtualMachine;
import com.vmware.vim.binding.vim.fault.TaskInProgress;
import com.vmware.vim.binding.vim.vm.ConfigInfo;
import com.vmware.vim.binding.vim.vm.ConfigOption;
import com.vmware.vim.binding.vim.vm.ConfigSpec;
import com.vmware.vim.binding.vim.vm.device.VirtualDevice;
import com.vmware.vim.binding.vim.vm.device.VirtualSATAController;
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

/**
 * Support class for SATA create method
 */

@TransientActivity
public class SataCreateActivity extends SimpleActivity<String> {
    /**
     * Handle through which phases name their successor; later phases return PHASES.phaseX(...)
     * instead of calling the method on this.
     */
    private static final SataCreateActivity PHASES = Phases
            .of(SataCreateActivity.class);
    private static final LocalizableMessageFactory messageFactory = MessageLib
            .getMessageFactory();
    private static final Logger logger = LoggerFactory
            .getLogger(SataCreateActivity.class);

    private static final String VIRTUAL_MACHINE_MO_TYPE = "VirtualMachine";
    private static final String ENVIRONMENT_BROWSER_MO_TYPE = "EnvironmentBrowser";

    /**
     * Keys pairing each registerFuture call with the getFutureResult call in a following phase; a
     * phase that reads a key relies on an earlier phase having registered it.
     */
    private static final String GET_CONFIG = "getConfig";
    private static final String RECONFIGURE_VM = "reconfigureVm";
    private static final String MONITOR_RECONFIGURE_VM = "monitorReconfigureVm";
    private static final String QUERY_VM = "queryVm";
    private static final String QUERY_CONFIG_OPTION = "queryConfigOption";

    private VlsiUtil vlsiUtil;
    private QueryFactory queryFactory;
    private Client vlsiClient;
    private String vmId;
    private SataTypes.CreateSpec spec;

    /**
     * Created in phaseBegin and used by phaseGetVmConfig and phaseReconfigureVm, so every path
     * must start at phaseBegin.
     */
    private VirtualMachine virtualMachine;
    /**
     * Set in phaseReconfigureVm from the filled ConfigSpec and read in phaseOnGetConfigComplete to
     * find the controller that the reconfigure added.
     */
    private int busNumber;

    /**
     * Injected by Spring on the field rather than passed to the constructor, as is vcTaskMonitor
     * below.
     */
    @Autowired
    private SataHelper sataHelper;

    @Autowired
    private VcTaskMonitor vcTaskMonitor;

    public SataCreateActivity(VlsiUtil vlsiUtil, QueryFactory queryFactory,
            Client vlsiClient, String vmId, SataTypes.CreateSpec spec) {
        super(VapiUtil.newHandle(), vmId);

        this.vlsiUtil = vlsiUtil;
        this.queryFactory = queryFactory;
        this.vlsiClient = vlsiClient;
        this.vmId = vmId;
        this.spec = spec;
    }

    /**
     * Entry phase: builds the stub for vmId, then picks the path by whether the spec names a bus.
     */
    public Phase phaseBegin() {
        virtualMachine = VlsiUtil.createStub(vlsiClient, this.vmId,
                VIRTUAL_MACHINE_MO_TYPE, VirtualMachine.class);

        // if bus number is not specified, we need to query the ConfigOption
        // in order to pick an available bus
        if (spec.getBus() == null) {
            return phaseQueryVirtualMachine();
        } else {
            // With an explicit bus no ConfigOption is fetched, so null reaches the helper as
            // configOption.
            return phaseGetVmConfig(true, null);
        }
    }

    /**
     * Starts a query for the environment browser of the VM whose global id equals vmId;
     * phaseQueryConfigOption reads the result under QUERY_VM.
     */
    public Phase phaseQueryVirtualMachine() {
        AsyncCallbackFuture<List<VirtualMachineModel>> queryFuture = new AsyncCallbackFuture<>();

        queryFactory
        .fromVirtualMachine()
        .selectEnvironmentBrowser()
        .whereVirtualMachine(ComparisonOperator.EQUAL, vlsiUtil.moIdToGlobalCisId(vmId))
        .list(queryFuture);

        registerFuture(QUERY_VM, queryFuture);
        return PHASES.phaseQueryConfigOption();
    }

    public Phase phaseQueryConfigOption() {
        List<VirtualMachineModel> vmList;

        try {
            vmList = getFutureResult(QUERY_VM);
        } catch (ExecutionException e) {
            // A failure from the query library is converted by ErrorLib before the activity ends.
            return finish(ErrorLib.convertQueryLibException(e));
        }

        // A query that matches no VM means vmId does not exist, so the activity ends with NotFound
        // instead of failing on get(0).
        if (vmList.isEmpty()) {
            return finish(VapiErrorBuilder.build(NotFound.class, "com.vmware.api.vcenter.vm.not_found", vmId));
        }

        // The query filters on the VM id with EQUAL, so only the first entry is used.
        VirtualMachineModel vmModel = vmList.get(0);
        // The environment browser id comes back as a global id and is turned back into a managed
        // object id to build the stub.
        EnvironmentBrowser envBrowser = VlsiUtil.createStub(vlsiClient,
                vlsiUtil.globalCisIdToMoid(vmModel.getEnvironmentBrowser()),
                ENVIRONMENT_BROWSER_MO_TYPE, EnvironmentBrowser.class);

        Future<ConfigOption> future = new BlockingFuture<ConfigOption>();

        envBrowser.queryConfigOption(null, null, future);

        registerFuture(QUERY_CONFIG_OPTION, future);

        return PHASES.phaseOnConfigOptionComplete();
    }

    public Phase phaseOnConfigOptionComplete() {
        // The ConfigOption is read unchecked and passed on with reconfigure set to true, so it
        // reaches updateConfigSpecForCreateSataController.
        ConfigOption configOption = getUncheckedFutureResult(QUERY_CONFIG_OPTION);
        return phaseGetVmConfig(true, configOption);
    }

    /**
     * Shared config fetch. With reconfigure true it is the read before the change and leads to
     * phaseReconfigureVm; with false it is the read after the task completes and leads to
     * phaseOnGetConfigComplete. Both reads use the GET_CONFIG key.
     */
    public Phase phaseGetVmConfig(boolean reconfigure, ConfigOption configOption) {
        Future<ConfigInfo> configFuture = new BlockingFuture<>();
        virtualMachine.getConfig(configFuture);
        registerFuture(GET_CONFIG, configFuture);

        if (reconfigure) {
            return PHASES.phaseReconfigureVm(configOption);
        } else {
            return PHASES.phaseOnGetConfigComplete();
        }
    }

    /**
     * Last phase of the create path: reads the post-reconfigure config and locates the new
     * controller by the bus recorded earlier.
     */
    public Phase phaseOnGetConfigComplete() {
        ConfigInfo configInfo = getUncheckedFutureResult(GET_CONFIG);
        VirtualDevice[] devices = configInfo.getHardware().getDevice();

        VirtualSATAController controller = sataHelper
                .findSataControllerByBus(devices, this.busNumber);
        // If no controller sits on that bus after the task succeeded, the id cannot be reported,
        // so a generic Error with the no_id message is returned.
        if (controller == null) {
            logger.error("Error finding created SATA controller for vm: {}",
                    this.vmId);
            return finish(VapiErrorBuilder
                    .build(com.vmware.vapi.std.errors.Error.class,
                            "com.vmware.api.vcenter.vm.device.adapter.sata.no_id"));
        }

        // The device key becomes the adapter id; for example, key 7 yields "7".
        return finish(Integer.toString(controller.getKey()));
    }

    /**
     * Builds and submits the reconfigure; configOption is null when the caller gave a bus.
     */
    public Phase phaseReconfigureVm(ConfigOption configOption) {
        int errorCode;

        try {
            ConfigInfo configInfo = getFutureResult(GET_CONFIG);
            VirtualDevice[] devices = configInfo.getHardware().getDevice();

            Future<ManagedObjectReference> reconfigureFuture = new BlockingFuture<>();
            ConfigSpec vimConfigSpec = new ConfigSpec();

            // The helper fills vimConfigSpec and returns a code. -1 ends with
            // UnableToAllocateResource (no available bus), any other negative value such as -2
            // ends with a generic error, and zero or above goes on to reconfigure.
            errorCode = sataHelper
                    .updateConfigSpecForCreateSataController(configOption,
                            devices, spec, vimConfigSpec);
            if (errorCode == -1) {
                return finish(VapiErrorBuilder
                        .build(UnableToAllocateResource.class,
                                "com.vmware.api.vcenter.vm.device.adapter.sata.no_available_bus", vmId));
            } else if (errorCode < 0) {
                return finish(ErrorLib.createError());
            }

            // Recorded before submitting so that the later config read can match the created
            // controller by bus.
            this.busNumber = sataHelper.getBusNumber(vimConfigSpec);

            virtualMachine.reconfigure(vimConfigSpec, reconfigureFuture);
            registerFuture(RECONFIGURE_VM, reconfigureFuture);

            return PHASES.phaseOnReconfigureVm(true);
        } catch (ExecutionException e) {
            Throwable t = e.getCause();

            if (t instanceof ManagedObjectNotFound) {
                return finish(ErrorLib.convertVimToVapiError((ManagedObjectNotFound) t,
                        NotFound.class, "com.vmware.api.vcenter.vm.not_found", vmId));
            } else {
                return finish(t);
            }
        }
    }

    /**
     * Runs twice. With true it reads the task reference returned by reconfigure, starts monitoring
     * it and schedules itself with false. With false it reads the monitor's result, where failure
     * surfaces as ExecutionException, and then re-reads the config to find the new controller.
     */
    public Phase phaseOnReconfigureVm(boolean monitorTask) {
        try{
            if (monitorTask) {
                ManagedObjectReference taskMoRef = getFutureResult(RECONFIGURE_VM);
                java.util.concurrent.Future<Void> taskFuture = vcTaskMonitor
                        .monitorTask(taskMoRef);
                registerFuture(MONITOR_RECONFIGURE_VM, taskFuture);

                return PHASES.phaseOnReconfigureVm(false);
            } else {
                // Wait for the task to finish
                getFutureResult(MONITOR_RECONFIGURE_VM);
                return PHASES.phaseGetVmConfig(false, null);
            }
        } catch(ExecutionException e) {
            // Failures from either the reconfigure call or the task monitor are unwrapped here and
            // mapped by getVapiErrorForReconfigureVm.
            Throwable t = e.getCause();
            return finish(getVapiErrorForReconfigureVm(t));
        }
    }

    /**
     * TaskInProgress becomes ResourceBusy with the power.busy message naming the VM; any other
     * cause is returned unchanged.
     */
    private Throwable getVapiErrorForReconfigureVm(Throwable t) {
        if (t instanceof TaskInProgress) {
            return ErrorLib.convertVimToVapiError((TaskInProgress) t,
                    ResourceBusy.class, "com.vmware.api.vcenter.vm.power.busy", vmId);
        } else {
            return t;
        }
    }
}
