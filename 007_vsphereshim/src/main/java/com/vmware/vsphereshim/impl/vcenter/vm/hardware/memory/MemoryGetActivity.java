/*
 * Reads a virtual machine's configuration from the server and turns its memory settings into a
 * vAPI memory Info result. The activity runs in two phases: phaseBegin starts an asynchronous
 * getConfig call and registers its future under the GET_CONFIG key, then phaseOnGetConfig reads
 * that future by the same key and passes the ConfigInfo to MemoryHelper.getMemoryInfo. The value
 * passed to finish becomes the activity's result.
 */
package com.vmware.vsphereshim.impl.vcenter.vm.hardware.memory;

import com.vmware.activity.TransientActivity;
import com.vmware.activity.toolkit.simple.Phase;
import com.vmware.activity.toolkit.simple.Phases;
import com.vmware.activity.toolkit.simple.SimpleActivity;
import com.vmware.vapi.bindings.LocalizableMessageFactory;
import com.vmware.vcenter.common.util.VapiUtil;
import com.vmware.vcenter.vm.hardware.MemoryTypes;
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

/**
 * Memory's get method performs the following steps:
 * 1. Reads the VM's ConfigInfo.
 * 2. Translates the ConfigInfo memory properties to vAPI format and returns it.
 */
@TransientActivity
public class MemoryGetActivity extends SimpleActivity<MemoryTypes.Info> {
   /**
    * Phase handle for this class; calling a phase method on it yields the Phase that names the
    * next step to run.
    */
   static private final MemoryGetActivity PHASES = Phases.of(MemoryGetActivity.class);
   private static final LocalizableMessageFactory messageFactory =
         MessageLib.getMessageFactory();
   private static final Logger logger = LoggerFactory.getLogger(
         MemoryGetActivity.class);

   // MoRef type of this class
   private static final String VIRTUAL_MACHINE_MO_TYPE = "VirtualMachine";

   /**
    * Key that ties the future registered in phaseBegin to the lookup in phaseOnGetConfig, so both
    * sides must use the same string.
    */
   private static final String GET_CONFIG = "getConfig";

   private Client vlsiClient;
   private String vmId;

   @Autowired
   private MemoryHelper memoryHelper;

   public MemoryGetActivity(Client vlsiClient, String vmId) {
      super(VapiUtil.newHandle(), vmId);
      this.vlsiClient = vlsiClient;
      this.vmId = vmId;
   }

   @Override
   public Phase phaseBegin() {
      // The stub targets the VM whose id was given to the constructor, typed as a VirtualMachine
      // managed object.
      VirtualMachine virtualMachine =
            VlsiUtil.createStub(vlsiClient, vmId, VIRTUAL_MACHINE_MO_TYPE,
                  VirtualMachine.class);
      Future<ConfigInfo> f = new BlockingFuture<ConfigInfo>();
      virtualMachine.getConfig(f);
      registerFuture(GET_CONFIG, f);

      return PHASES.phaseOnGetConfig();
   }

   public Phase phaseOnGetConfig() {
      ConfigInfo configInfo =
            (ConfigInfo) getUncheckedFutureResult(GET_CONFIG);

      return finish(memoryHelper.getMemoryInfo(configInfo));
   }

}
