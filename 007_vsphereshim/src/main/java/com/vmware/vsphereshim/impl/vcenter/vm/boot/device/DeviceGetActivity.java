/*
 * Reads a virtual machine's boot device order and returns it as a list of vAPI boot device
 * entries. The activity runs in two phases. phaseBegin builds a stub for the VM, starts an
 * asynchronous getConfig call and registers its future under the GET_CONFIG key. phaseOnGetConfig
 * reads that future by the same key and passes the ConfigInfo to BootHelper, whose entry list
 * becomes the activity result. Both phases must use the same key.
 */
package com.vmware.vsphereshim.impl.vcenter.vm.boot.device;

import com.vmware.activity.TransientActivity;
import com.vmware.activity.toolkit.simple.Phase;
import com.vmware.activity.toolkit.simple.Phases;
import com.vmware.activity.toolkit.simple.SimpleActivity;
import com.vmware.vcenter.common.util.VapiUtil;
import com.vmware.vcenter.vm.hardware.boot.DeviceTypes;
import com.vmware.vim.binding.vim.VirtualMachine;
import com.vmware.vim.binding.vim.vm.ConfigInfo;
import com.vmware.vim.vmomi.client.Client;
import com.vmware.vim.vmomi.core.Future;
import com.vmware.vim.vmomi.core.impl.BlockingFuture;
import com.vmware.vsphereshim.impl.vcenter.vm.boot.BootHelper;
import com.vmware.vsphereshim.lib.VlsiUtil;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;

@TransientActivity
public class DeviceGetActivity extends SimpleActivity<List<DeviceTypes.Entry>> {

   /**
    * Phase proxy: calling a phase method on it, as phaseBegin does, names the phase to run next
    * rather than running it now.
    */
   private static final DeviceGetActivity PHASES = Phases.of(DeviceGetActivity.class);

   private static final String VIRTUAL_MACHINE_MO_TYPE = "VirtualMachine";

   private static final String GET_CONFIG = "getConfig";

   @Autowired
   private BootHelper bootHelper;

   private Client vlsiClient;
   private String vmId;

   public DeviceGetActivity(Client vlsiClient, String vmId) {
      super(VapiUtil.newHandle(), vmId);
      this.vlsiClient = vlsiClient;
      this.vmId = vmId;
   }

   public Phase phaseBegin() {
      VirtualMachine virtualMachine = VlsiUtil.createStub(vlsiClient, this.vmId,
            VIRTUAL_MACHINE_MO_TYPE, VirtualMachine.class);

      Future<ConfigInfo> f = new BlockingFuture<ConfigInfo>();
      virtualMachine.getConfig(f);
      registerFuture(GET_CONFIG, f);
      return PHASES.phaseOnGetConfig();
   }

   public Phase phaseOnGetConfig() {
      ConfigInfo configInfo = getUncheckedFutureResult(GET_CONFIG);
      return finish(bootHelper.getDeviceEntry(configInfo));
   }
}
