/*
 * Reads a VM's boot settings in two phases. The first creates a VirtualMachine stub for the id
 * over the given VLSI client, starts an asynchronous fetch of its configuration and registers that
 * future under a fixed key. The second reads the configuration and has the injected BootHelper
 * turn it into the boot info result.
 */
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
import com.vmware.vim.vmomi.client.Client;
import com.vmware.vim.vmomi.core.Future;
import com.vmware.vim.vmomi.core.impl.BlockingFuture;
import com.vmware.vsphereshim.lib.MessageLib;
import com.vmware.vsphereshim.lib.VlsiUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

@TransientActivity
public class BootGetActivity extends SimpleActivity<BootTypes.Info> {
    private static final BootGetActivity PHASES = Phases.of(BootGetActivity.class);

    private static final LocalizableMessageFactory messageFactory =
        MessageLib.getMessageFactory();
    private static final Logger logger =
        LoggerFactory.getLogger(BootGetActivity.class);
    private static final String VIRTUAL_MACHINE_MO_TYPE = "VirtualMachine";
    private static final String GET_CONFIG = "getConfig";

    @Autowired
    private BootHelper bootHelper;

    private Client vlsiClient;
    private String vmId;

    public BootGetActivity(
        Client vlsiClient,
        String vm) {
        // The VM id doubles as the activity's entity id, alongside a freshly generated handle.
        super(VapiUtil.newHandle(), vm);
        this.vlsiClient = vlsiClient;
        this.vmId = vm;
    }

    public Phase phaseBegin() {
        // Create VirtualMachine stub.
        VirtualMachine virtualMachine = VlsiUtil.createStub(
            vlsiClient,
            this.vmId,
            VIRTUAL_MACHINE_MO_TYPE,
            VirtualMachine.class);

        // Start an async call to retrieve the config of the VM.
        Future<ConfigInfo> f = new BlockingFuture<ConfigInfo>();
        virtualMachine.getConfig(f);
        // GET_CONFIG links this registration to the read in phaseOnGetConfig, so the two keys must
        // stay identical.
        registerFuture(GET_CONFIG, f);

        return PHASES.phaseOnGetConfig();
    }

    public Phase phaseOnGetConfig() {
        // Uses the unchecked variant, so no exception is caught here; how a failed config fetch
        // surfaces is left to getUncheckedFutureResult.
        ConfigInfo configInfo = getUncheckedFutureResult(GET_CONFIG);

        return finish(bootHelper.getBootInfo(configInfo));
    }
}
