/*
 * Reads a virtual machine's CPU settings as a two-phase asynchronous activity. phaseBegin builds a
 * VirtualMachine stub from the client and vmId, starts an asynchronous getConfig call and
 * registers its future under the GET_CONFIG key. phaseOnGetConfig reads that result back by the
 * same key and hands the ConfigInfo to CpuHelper.getCpuInfo, whose CpuTypes.Info becomes the
 * activity's result.
 */
package com.vmware.vsphereshim.impl.vcenter.vm.hardware.cpu;

import com.vmware.activity.TransientActivity;
import com.vmware.activity.toolkit.simple.Phase;
import com.vmware.activity.toolkit.simple.Phases;
import com.vmware.activity.toolkit.simple.SimpleActivity;
import com.vmware.vapi.bindings.LocalizableMessageFactory;
import com.vmware.vcenter.common.util.VapiUtil;
import com.vmware.vcenter.vm.hardware.CpuTypes;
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
public class CpuGetActivity extends SimpleActivity<CpuTypes.Info> {

    /**
     * Phase methods are called on this static instance only to name the next phase, as phaseBegin
     * does by returning PHASES.phaseOnGetConfig().
     */
    private static final CpuGetActivity PHASES =
        Phases.of(CpuGetActivity.class);
    private static final LocalizableMessageFactory messageFactory =
            MessageLib.getMessageFactory();
    private static final Logger logger =
            LoggerFactory.getLogger(CpuGetActivity.class);
    private static final String VIRTUAL_MACHINE_MO_TYPE = "VirtualMachine";

    /**
     * Key shared by registerFuture and getUncheckedFutureResult, so both phases must use this same
     * string for the result to be found.
     */
    private static final String GET_CONFIG = "getConfig";

    @Autowired
    private CpuHelper cpuHelper;

    private Client vlsiClient;

    private String vmId;

    public CpuGetActivity(Client vlsiClient, String vmId) {
        // Each activity gets a fresh handle from VapiUtil.newHandle, and vmId is also passed to
        // the base class.
        super(VapiUtil.newHandle(), vmId);
        this.vlsiClient = vlsiClient;
        this.vmId = vmId;
    }

    @Override
    public Phase phaseBegin() {
        VirtualMachine vm =
                 VlsiUtil.createStub(vlsiClient, vmId, VIRTUAL_MACHINE_MO_TYPE,
                                     VirtualMachine.class);
        Future<ConfigInfo> future = new BlockingFuture<ConfigInfo>();
        vm.getConfig(future);
        registerFuture(GET_CONFIG, future);
        return PHASES.phaseOnGetConfig();
    }

    public Phase phaseOnGetConfig() {
        ConfigInfo info = getUncheckedFutureResult(GET_CONFIG);
        return finish(cpuHelper.getCpuInfo(info));
    }
}
