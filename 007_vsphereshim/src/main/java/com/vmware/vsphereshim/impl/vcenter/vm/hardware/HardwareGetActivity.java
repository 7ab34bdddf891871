/*
 * Reads a VM's hardware information in two phases. phaseBegin starts an asynchronous getConfig
 * call on a VirtualMachine stub and registers its future under GET_CONFIG. phaseOnGetConfig takes
 * that ConfigInfo, converts it with HardwareHelper and finishes the activity with the result.
 */
package com.vmware.vsphereshim.impl.vcenter.vm.hardware;

import com.vmware.activity.TransientActivity;
import com.vmware.activity.toolkit.simple.Phase;
import com.vmware.activity.toolkit.simple.Phases;
import com.vmware.activity.toolkit.simple.SimpleActivity;
import com.vmware.vapi.bindings.LocalizableMessageFactory;
import com.vmware.vcenter.common.util.VapiUtil;
import com.vmware.vcenter.vm.HardwareTypes;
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
public class HardwareGetActivity extends SimpleActivity<HardwareTypes.Info> {
   private static final HardwareGetActivity PHASES =
         Phases.of(HardwareGetActivity.class);
   private static final LocalizableMessageFactory messageFactory = MessageLib.getMessageFactory();
   private static final Logger logger =
         LoggerFactory.getLogger(HardwareGetActivity.class);

   /**
    * Managed object type passed to VlsiUtil.createStub together with the VM id to build the stub.
    */
   private static final String VIRTUAL_MACHINE_MO_TYPE = "VirtualMachine";

   private static final String GET_CONFIG = "getConfig";

  @Autowired
  private HardwareHelper hardwareHelper;

  private Client vlsiClient;
  private String vmId;

  public HardwareGetActivity(Client vlsiClient, String vmId) {
     // The VM id doubles as the activity's entity id.
     super(VapiUtil.newHandle(), vmId);
     this.vlsiClient = vlsiClient;
     this.vmId = vmId;
  }

  @Override
  public Phase phaseBegin() {
     VirtualMachine virtualMachine =
           VlsiUtil.createStub(vlsiClient,
                               vmId,
                               VIRTUAL_MACHINE_MO_TYPE,
                               VirtualMachine.class);

     Future<ConfigInfo> f = new BlockingFuture<ConfigInfo>();
     virtualMachine.getConfig(f);
     registerFuture(GET_CONFIG, f);

     return PHASES.phaseOnGetConfig();
  }

  public Phase phaseOnGetConfig() {
     // Must use the key registered in phaseBegin; the ConfigInfo carries the version and
     // scheduled-upgrade data the helper reads.
     ConfigInfo configInfo = (ConfigInfo) getUncheckedFutureResult(GET_CONFIG);

     return finish(hardwareHelper.getHardwareInfo(configInfo));
  }
}
