/*
 * Changes one floppy drive of a virtual machine by reading the VM's configuration, building an
 * edit spec from its device list and the requested update, and submitting a reconfigure call. Each
 * phase registers a future under a name and returns the next phase, which reads that future by the
 * same name: first the config info, then the reconfigure task reference, then the monitored task's
 * completion. The VM reference set in phaseBegin and the floppy id kept as the entity id are
 * shared by the later phases, so the phases must run in the order they chain.
 */
package com.vmware.vsphereshim.impl.vcenter.vm.device.floppy;

import com.vmware.activity.TransientActivity;
import com.vmware.activity.toolkit.simple.Phase;
import com.vmware.activity.toolkit.simple.Phases;
import com.vmware.activity.toolkit.simple.SimpleActivity;
import com.vmware.vcenter.common.util.VapiUtil;
import com.vmware.vcenter.vm.hardware.FloppyTypes;
import com.vmware.vim.binding.vim.VirtualMachine;
import com.vmware.vim.binding.vim.vm.ConfigInfo;
import com.vmware.vim.binding.vim.vm.ConfigSpec;
import com.vmware.vim.binding.vim.vm.device.VirtualDeviceSpec;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.vmomi.client.Client;
import com.vmware.vim.vmomi.core.Future;
import com.vmware.vim.vmomi.core.impl.BlockingFuture;
import com.vmware.vsphere.client.IdUtils;
import com.vmware.vsphere.client.VcTaskMonitor;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

@TransientActivity
public class FloppyUpdateActivity extends SimpleActivity<Void> {
   private static final Logger logger =
         LoggerFactory.getLogger(FloppyUpdateActivity.class);

   /**
    * Shared instance on which each phase calls the next phase method to produce the Phase it
    * returns.
    */
   private static final FloppyUpdateActivity PHASES =
         Phases.of(FloppyUpdateActivity.class);

   // Future names
   private static final String GET_CONFIG_INFO = "getConfigInfo";
   /**
    * RECONFIG_VM_TASK holds the task reference that reconfigure returns, while RECONFIG_VM holds
    * the monitor's future for that task's completion.
    */
   private static final String RECONFIG_VM = "reconfigVm";
   private static final String RECONFIG_VM_TASK = "reconfigVmTask";

   @Autowired private VcTaskMonitor vcTaskMonitor;
   @Autowired private FloppyHelper floppyHelper;
   private Client vlsiClient;
   private String vmId;
   private FloppyTypes.UpdateSpec floppySpec;

   /**
    * Set in phaseBegin and reused by phaseReconfigureVm to build a second stub, so phaseBegin has
    * to run first.
    */
   private ManagedObjectReference vmMoref;

   public FloppyUpdateActivity(Client vlsiClient,
                               String vmId,
                               String floppyId,
                               FloppyTypes.UpdateSpec floppySpec) {

      // The floppy id is stored as the entity id, and phaseReconfigureVm reads it back with
      // getEntityId instead of keeping a field for it.
      super(VapiUtil.newHandle(), floppyId);
      this.vlsiClient = vlsiClient;
      this.vmId = vmId;
      this.floppySpec = floppySpec;
   }

   @Override
   public Phase phaseBegin() {
      vmMoref = IdUtils.createVmMoRef(vmId, null);
      VirtualMachine targetVm =
            vlsiClient.createStub(VirtualMachine.class, vmMoref);
      Future<ConfigInfo> future =
            new BlockingFuture<ConfigInfo>();
      targetVm.getConfig(future);
      registerFuture(GET_CONFIG_INFO, future);
      return PHASES.phaseReconfigureVm();
   }

   public Phase phaseReconfigureVm() {
      // The getConfig result registered in phaseBegin; its device list is what the edit spec is
      // built against.
      ConfigInfo configInfo = getUncheckedFutureResult(GET_CONFIG_INFO);
      logger.debug("VM ConfigInfo: {}", configInfo);

      String floppyId =
            (String) getEntityId();
      ConfigSpec configSpec = createConfigSpec(configInfo, vmId, floppyId, floppySpec);

      VirtualMachine targetVm =
            vlsiClient.createStub(VirtualMachine.class, vmMoref);
      Future<ManagedObjectReference> future =
            new BlockingFuture<ManagedObjectReference>();

      logger.debug("Reconfiguring VM {}", targetVm.getName());
      // This only starts the reconfigure: the future yields a task reference, not the finished
      // change.
      targetVm.reconfigure(configSpec, future);

      registerFuture(RECONFIG_VM_TASK, future);
      return PHASES.phaseOnReconfigureTaskAvailable();
   }

   public Phase phaseOnReconfigureTaskAvailable() {
      ManagedObjectReference taskMoRef =
            getUncheckedFutureResult(RECONFIG_VM_TASK);
      logger.debug("Task Moref = {}", taskMoRef);

      // The task is handed to the monitor so that the next phase can read its completion under
      // RECONFIG_VM.
      java.util.concurrent.Future<ManagedObjectReference> taskFuture =
            vcTaskMonitor.monitorTask(taskMoRef);
      registerFuture(RECONFIG_VM, taskFuture);
      return PHASES.phaseOnReconfigureVmComplete();
   }

   public Phase phaseOnReconfigureVmComplete() {
      // The value is discarded; reading it ties the finish to the monitored task having produced a
      // result.
      getUncheckedFutureResult(RECONFIG_VM);
      return finish();
   }

   private ConfigSpec createConfigSpec(
         ConfigInfo configInfo,
         String vmId,
         String floppyId,
         FloppyTypes.UpdateSpec floppySpec) {

      ConfigSpec configSpec = new ConfigSpec();

      List<VirtualDeviceSpec> hardwareSpecList =
            new ArrayList<VirtualDeviceSpec>();

      // The helper gets the VM's current devices so it can match floppyId against them, and its
      // single edit spec is the only entry in the change list.
      VirtualDeviceSpec deviceSpec = floppyHelper.createFloppyEditSpec(
            configInfo.getHardware().getDevice(), vmId, floppyId, floppySpec);
      hardwareSpecList.add(deviceSpec);

      configSpec.setDeviceChange(hardwareSpecList.toArray(
            new VirtualDeviceSpec[hardwareSpecList.size()]));

      return configSpec;
   }
}
