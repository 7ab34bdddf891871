/*
 * Builds a vAPI VM info record for a VM ID by reading its VIM config and runtime info in parallel
 * with the network mapping. Begin only starts the network builder's initialisation. The next phase
 * completes it, requests config and runtime from a VM stub and starts loading the VM's networks.
 * The last phase collects all three results and has VmHelper combine them into VMTypes.Info. The
 * builder's calls must stay in order: initStart, initDone, setVM, loadStart, loadDone.
 */
package com.vmware.vsphereshim.impl.vcenter.vm;

import com.vmware.activity.TransientActivity;
import com.vmware.activity.toolkit.simple.Phase;
import com.vmware.activity.toolkit.simple.Phases;
import com.vmware.activity.toolkit.simple.SimpleActivity;
import com.vmware.vcenter.VMTypes;
import com.vmware.vcenter.common.util.VapiUtil;
import com.vmware.vim.binding.vim.VirtualMachine;
import com.vmware.vim.binding.vim.vm.ConfigInfo;
import com.vmware.vim.binding.vim.vm.RuntimeInfo;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.vmomi.client.Client;
import com.vmware.vim.vmomi.core.Future;
import com.vmware.vim.vmomi.core.impl.BlockingFuture;
import com.vmware.vsphere.client.IdUtils;
import com.vmware.vsphereshim.impl.vcenter.vm.device.ethernet.NetworkPropertyMapping;
import com.vmware.vsphereshim.impl.vcenter.vm.device.ethernet.NetworkPropertyMappingBuilder;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * {@link com.vmware.activity.Activity Activity} to migrate VapiVM.get() call to VLSI
 */
@TransientActivity
public class VmGetActivity extends SimpleActivity<VMTypes.Info> {

   private static final VmGetActivity PHASES =
      Phases.of(VmGetActivity.class);

   private static final String GET_CONFIG_INFO = "getConfigInfo";
   private static final String GET_RUNTIME_INFO = "getRuntimeInfo";

   @Autowired
   private VmHelper vmHelper;

   private Client vlsiClient;
   private NetworkPropertyMappingBuilder networkMappingBuilder;

   public VmGetActivity(Client vlsiClient, String vmId) {
      super(VapiUtil.newHandle(), vmId);
      this.vlsiClient = vlsiClient;
      this.networkMappingBuilder = new NetworkPropertyMappingBuilder(this, vlsiClient);
   }

   /**
    * Init is started in its own phase so that phaseGetInfo can complete it with initDone before
    * loading.
    */
   public Phase phaseBegin() {
      networkMappingBuilder.initStart();
      return PHASES.phaseGetInfo();
   }

   public Phase phaseGetInfo() {
      networkMappingBuilder.initDone();

      String vmId = getEntityId();
      ManagedObjectReference vmMoref = IdUtils.createVmMoRef(vmId, null);
      final VirtualMachine targetVm =
              vlsiClient.createStub(VirtualMachine.class, vmMoref);

      // Call in parallel both getConfig and getRuntime
      Future<ConfigInfo> getConfigFuture = new BlockingFuture<>();
      targetVm.getConfig(getConfigFuture);
      registerFuture(GET_CONFIG_INFO, getConfigFuture);

      Future<RuntimeInfo> getRuntimeFuture = new BlockingFuture<>();
      targetVm.getRuntime(getRuntimeFuture);
      registerFuture(GET_RUNTIME_INFO, getRuntimeFuture);

      // Fetch network mapping of the VM
      networkMappingBuilder.setVM(vmMoref);
      networkMappingBuilder.loadStart();

      return PHASES.phaseOnGetInfoComplete();
   }

   public Phase phaseOnGetInfoComplete() {

      // Unchecked reads are used here, so no failure of these calls is turned into a vAPI error in
      // this class.
      final ConfigInfo configInfo =
              (ConfigInfo) getUncheckedFutureResult(GET_CONFIG_INFO);
      final RuntimeInfo runtimeInfo =
              (RuntimeInfo) getUncheckedFutureResult(GET_RUNTIME_INFO);

      // Here the mapping comes from loadDone's return value, which is then passed to VmHelper with
      // the config and runtime info.
      NetworkPropertyMapping networkMapping = (NetworkPropertyMapping) networkMappingBuilder.loadDone();
      final VMTypes.Info vmInfo = vmHelper.getVmInfo(configInfo, runtimeInfo, networkMapping);

      return finish(vmInfo);
   }
}
