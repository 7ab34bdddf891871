package com.vmware.vsphereshim.impl.vcenter.vm.boot;

import com.vmware.activity.TransientActivity;
import com.vmware.activity.toolkit.simple.Phase;
import com.vmware.activity.toolkit.simple.Phases;
import com.vmware.activity.toolkit.simple.SimpleActivity;
import com.vmware.vapi.bindings.LocalizableMessageFactory;
import com.vmware.vcenter.common.util.VapiUtil;
import com.vmware.vcenter.vm.hardware.BootTypes;
import com.vmware.vim.binding.vim.VirtualMachine;
import com.vmware.vim.binding.vim.vm.ConfigInfo;
import com.vmware.vim.binding.vim.vm.ConfigSpec;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.vmomi.client.Client;
import com.vmware.vim.vmomi.core.Future;
import com.vmware.vim.vmomi.core.impl.BlockingFuture;
import com.vmware.vsphere.client.VcTaskMonitor;
import com.vmware.vsphereshim.lib.MessageLib;
import com.vmware.vsphereshim.lib.VlsiUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * This activity will support updating the boot for a VM.
 *
 */
@TransientActivity
public class BootUpdateActivity extends SimpleActivity<Void> {

    /**
     * Calls on PHASES name the next phase to run, and each phase reads the future the previous one
     * registered.
     */
    private static final BootUpdateActivity PHASES = Phases.of(BootUpdateActivity.class);

    private static final LocalizableMessageFactory messageFactory = MessageLib.getMessageFactory();

    private static final Logger logger = LoggerFactory.getLogger(BootUpdateActivity.class);

    // Internal type for binding stubs
    private static final String VIRTUAL_MACHINE_MO_TYPE = "VirtualMachine";

    // Action IDs
    private static final String RECONFIGURE_VM = "reconfigureVm";
    private static final String MONITOR_RECONFIGURE_VM = "monitorReconfigureVm";

    // Get Config Action ID
    private static final String GET_CONFIG_INFO = "getConfigInfo";

    @Autowired
    private VcTaskMonitor vcTaskMonitor;

    @Autowired
    private BootHelper bootHelper;

    private Client vlsiClient;

    private String vmId;

    private BootTypes.UpdateSpec spec;

    /**
     * Create a new BootUpdateActivity
     *
     * @param vlsiClient
     *            VLSI client to a VcServer vCenter endpoint
     * @param vmId
     *            VM identifier
     * @param bootSpec
     *            Boot Update Specification
     */
    public BootUpdateActivity(Client vlsiClient, String vmId, BootTypes.UpdateSpec bootSpec) {
        // The VM id is passed along with a new handle to the activity base.
        super(VapiUtil.newHandle(), vmId);
        this.vlsiClient = vlsiClient;
        this.vmId = vmId;
        this.spec = bootSpec;
    }

    /**
     * Get the VM configuration.
     *
     * @return the phase to handle the retrieved configuration
     */
    public Phase phaseBegin() {

        // Create stub of VirtualMachine for reconfiguration operations
        VirtualMachine virtualMachine = VlsiUtil.createStub(vlsiClient, vmId, VIRTUAL_MACHINE_MO_TYPE, VirtualMachine.class);
        // Create the future to get the VM configuration
        Future<ConfigInfo> getConfigFuture = new BlockingFuture<ConfigInfo>();
        // Get the VM configuration
        virtualMachine.getConfig(getConfigFuture);

        // The action ID registered here must match the one read in phaseOnGetConfigComplete.
        registerFuture(GET_CONFIG_INFO, getConfigFuture);
        // Wait for phaseOnGetConfigComplete callback
        return PHASES.phaseOnGetConfigComplete();
    }

    /**
     * Updating the VM configuration specification.
     *
     * @return the phase to handle the result of reconfiguration
     */
    public Phase phaseOnGetConfigComplete() {
        // The current configuration is read first so that updateConfigSpecWithBoot can keep the
        // VM's EFI legacy setting when the spec omits it.
        ConfigInfo configInfo = (ConfigInfo) getUncheckedFutureResult(GET_CONFIG_INFO);

        // A fresh spec carries only boot changes. A null spec leaves it empty, and the reconfigure
        // call below is still issued.
        ConfigSpec configSpec = new ConfigSpec();
        bootHelper.updateConfigSpecWithBoot(spec, configSpec, configInfo);
        Future<ManagedObjectReference> f = new BlockingFuture<ManagedObjectReference>();

        // The stub is created again here rather than kept as a field, so each phase builds its
        // own.
        VirtualMachine virtualMachine = VlsiUtil.createStub(vlsiClient, vmId, VIRTUAL_MACHINE_MO_TYPE, VirtualMachine.class);
        virtualMachine.reconfigure(configSpec, f);
        registerFuture(RECONFIGURE_VM, f);
        // File the VM reconfiguration task and wait for phaseOnReconfigureTaskReturn callback
        return PHASES.phaseOnReconfigureTaskReturn();
    }

    /**
     * Monitor the file VM reconfiguration task.
     *
     * @return the phase to handle the result of reconfiguration
     */
    public Phase phaseOnReconfigureTaskReturn() {
        // Reconfigure yields only a task reference. The task itself may still be running, so its
        // end is awaited separately.
        ManagedObjectReference taskMor = (ManagedObjectReference) getUncheckedFutureResult(RECONFIGURE_VM);
        java.util.concurrent.Future<Void> reconfigureFuture = vcTaskMonitor.monitorTask(taskMor);
        registerFuture(MONITOR_RECONFIGURE_VM, reconfigureFuture);

        // Wait for phaseOnReconfigureComplete callback
        return PHASES.phaseOnReconfigureComplete();
    }

    /**
     * Complete the reconfigure operation.
     *
     * @return phase to signal completion
     */
    public Phase phaseOnReconfigureComplete() {
        // The result of this Future has no application results - it simply
        // completes when the VM Reconfigure task completes
        getUncheckedFutureResult(MONITOR_RECONFIGURE_VM);

        // The VM Reconfigure task completed. This activity is finished.
        return finish();
    }
}
