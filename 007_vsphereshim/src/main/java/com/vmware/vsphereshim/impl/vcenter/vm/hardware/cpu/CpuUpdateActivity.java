/*
 * Applies a CPU UpdateSpec to a virtual machine as a three-phase asynchronous activity. phaseBegin
 * fills a ConfigSpec through CpuHelper and starts a reconfigure call, whose future yields the
 * reconfigure task reference. phaseOnReconfigureTaskReturn passes that reference to VcTaskMonitor
 * and registers the monitoring future. phaseOnReconfigureComplete then waits on it and finishes
 * with no value. Each future is handed between phases under its own string key. A failure of
 * either the reconfigure call or the monitored task is unwrapped from its ExecutionException and
 * translated by getVapiErrorForReconfigure before the activity finishes with it.
 */
package com.vmware.vsphereshim.impl.vcenter.vm.hardware.cpu;

import com.vmware.activity.TransientActivity;
import com.vmware.activity.toolkit.simple.Phase;
import com.vmware.activity.toolkit.simple.Phases;
import com.vmware.activity.toolkit.simple.SimpleActivity;
import com.vmware.vapi.bindings.LocalizableMessageFactory;
import com.vmware.vapi.std.LocalizableMessage;
import com.vmware.vapi.std.errors.NotAllowedInCurrentState;
import com.vmware.vapi.std.errors.NotFound;
import com.vmware.vcenter.common.util.VapiUtil;
import com.vmware.vcenter.vm.hardware.CpuTypes;
import com.vmware.vim.binding.vim.VirtualMachine;
import com.vmware.vim.binding.vim.fault.CpuHotPlugNotSupported;
import com.vmware.vim.binding.vim.fault.InvalidPowerState;
import com.vmware.vim.binding.vim.fault.InvalidVmConfig;
import com.vmware.vim.binding.vim.vm.ConfigSpec;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.binding.vmodl.fault.InvalidArgument;
import com.vmware.vim.binding.vmodl.fault.ManagedObjectNotFound;
import com.vmware.vim.vmomi.client.Client;
import com.vmware.vim.vmomi.core.Future;
import com.vmware.vim.vmomi.core.impl.BlockingFuture;
import com.vmware.vsphere.client.VcTaskMonitor;
import com.vmware.vsphereshim.lib.ErrorLib;
import com.vmware.vsphereshim.lib.MessageLib;
import com.vmware.vsphereshim.lib.VlsiUtil;

import java.util.Arrays;
import java.util.concurrent.ExecutionException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

@TransientActivity
public class CpuUpdateActivity extends SimpleActivity<Void> {

    private static final CpuUpdateActivity PHASES =
            Phases.of(CpuUpdateActivity.class);
    private static final LocalizableMessageFactory messageFactory =
            MessageLib.getMessageFactory();
    private static final Logger logger =
            LoggerFactory.getLogger(CpuUpdateActivity.class);
    private static final String VIRTUAL_MACHINE_MO_TYPE = "VirtualMachine";

    private static final String RECONFIGURE_VM = "reconfigureVm";
    /**
     * Kept distinct from RECONFIGURE_VM because the two futures are registered and read back in
     * different phases.
     */
    private static final String MONITOR_RECONFIGURE_VM =
            "monitorReconfigureVm";

    @Autowired
    private VcTaskMonitor vcTaskMonitor;

    @Autowired
    private CpuHelper cpuHelper;

    private Client vlsiClient;

    private String vmId;

    private CpuTypes.UpdateSpec spec;

    public CpuUpdateActivity(Client vlsiClient, String vmId, CpuTypes.UpdateSpec spec) {
        super(VapiUtil.newHandle(), vmId);
        this.vlsiClient = vlsiClient;
        this.vmId = vmId;
        this.spec = spec;
    }

    @Override
    public Phase phaseBegin() {
        VirtualMachine vm =
                 VlsiUtil.createStub(vlsiClient, vmId, VIRTUAL_MACHINE_MO_TYPE,
                                     VirtualMachine.class);
        // The ConfigSpec starts empty and receives only CPU fields: hot add and hot remove are
        // always copied from the spec, count and cores per socket only when they are non-null, and
        // a null spec leaves it empty.
        ConfigSpec configSpec = new ConfigSpec();
        cpuHelper.updateConfigSpecWithCpu(spec, configSpec);

        Future<ManagedObjectReference> future =
                new BlockingFuture<ManagedObjectReference>();
        // The call's future yields a task reference rather than the finished reconfiguration, so
        // completion is awaited in the later phases.
        vm.reconfigure(configSpec, future);
        registerFuture(RECONFIGURE_VM, future);
        return PHASES.phaseOnReconfigureTaskReturn();
    }

    public Phase phaseOnReconfigureTaskReturn() {
        try {
            // getFutureResult throws ExecutionException when the reconfigure call failed; its
            // cause, not the wrapper, goes to the error mapping.
            final ManagedObjectReference taskMoRef =
                    (ManagedObjectReference) getFutureResult(RECONFIGURE_VM);
            final java.util.concurrent.Future<Void> ret =
                    vcTaskMonitor.monitorTask(taskMoRef);
            registerFuture(MONITOR_RECONFIGURE_VM, ret);
        } catch (ExecutionException ee) {
            return finish(getVapiErrorForReconfigure(ee.getCause()));
        }
        return PHASES.phaseOnReconfigureComplete();
    }

    public Phase phaseOnReconfigureComplete() {
        try {
            // Only the outcome matters here: the Void result is discarded, and a failed task
            // surfaces as an ExecutionException that is mapped the same way as a failed call.
            getFutureResult(MONITOR_RECONFIGURE_VM);
        } catch (ExecutionException ee) {
            Throwable t = ee.getCause();
            return finish(getVapiErrorForReconfigure(t));
        }
        return finish();
    }

    /**
     * Translates VIM faults into vAPI errors. A missing VM becomes NotFound keyed with vmId, and
     * CPU hot-plug refusal or an invalid power state becomes NotAllowedInCurrentState.
     * InvalidArgument or InvalidVmConfig becomes a vAPI InvalidArgument only when it names
     * configSpec.numCPUs. For example, an InvalidArgument whose invalid property is
     * configSpec.memoryMB skips its branch and is returned unchanged, as is any fault type not
     * listed.
     */
    private Throwable getVapiErrorForReconfigure(Throwable t) {
        if (t instanceof ManagedObjectNotFound) {
            return ErrorLib.
                convertVimToVapiError((ManagedObjectNotFound) t,
                                      NotFound.class,
                                      "com.vmware.api.vcenter.vm.not_found",
                                      this.vmId);
        } else if (t instanceof InvalidArgument) {
            // The vAPI InvalidArgument below is written fully qualified because the simple name
            // already refers to the imported VIM fault.
            InvalidArgument fault = (InvalidArgument) t;
            if ("configSpec.numCPUs".equals(fault.getInvalidProperty())) {
                // vLSI InvalidArgument is reported for number of CPUs
                return ErrorLib.
                        convertVimToVapiError(fault,
                                com.vmware.vapi.std.errors.InvalidArgument.class,
                                "com.vmware.api.vcenter"
                                + ".vm.hardware.cpu.invalid_num_cpu");
            }

        } else if (t instanceof InvalidVmConfig) {
            if ("configSpec.numCPUs".
                    equals(((InvalidVmConfig) t).getProperty())) {
                // vLSI InvalidVmConfig is reported for number of CPUs
                return ErrorLib.
                        convertVimToVapiError((InvalidVmConfig) t,
                                com.vmware.vapi.std.errors.InvalidArgument.class,
                                "com.vmware.api.vcenter"
                                + ".vm.hardware.cpu.invalid_num_cpu");
            }

        } else if (t instanceof CpuHotPlugNotSupported) {
            return ErrorLib.convertVimToVapiError((CpuHotPlugNotSupported) t,
                    NotAllowedInCurrentState.class,
                    "com.vmware.api.vcenter"
                    + ".vm.hardware.cpu.not_allowed_current_state_num_cpu");

        } else if ((t instanceof InvalidPowerState)) {
            LocalizableMessage msg =
                    messageFactory.getLocalizableMessage(
                            "com.vmware.api.vcenter.error");
            // Unlike the other branches, this builds the error directly from a generic error
            // message with null data instead of converting the fault, so none of the fault's own
            // detail is carried over.
            return new NotAllowedInCurrentState(
                    Arrays.asList(new LocalizableMessage[] { msg }), null);
        }
        // Other faults are passed through unchanged
        return t;
    }


}
