/*
 * Creates an NVMe controller on a virtual machine through a chain of asynchronous phases, and
 * finishes with the new controller's device key as a string. When the spec names no bus, the VM's
 * environment browser is found by query and its config option is fetched; when a bus is given that
 * step is skipped and the option stays null. The VM config is then read, NvmeHelper builds a
 * reconfigure spec, the reconfigure task is submitted and monitored, and the config is read again
 * to find the controller on the bus chosen earlier. Phases pass data through futures registered
 * under string keys and through the virtualMachine, spec and busNumber fields.
 */
package com.vmware.vsphereshim.impl.vcenter.vm.device.adapter.nvme;

import com.vmware.activity.TransientActivity;
import com.vmware.activity.toolkit.simple.Phase;
import com.vmware.activity.toolkit.simple.Phases;
import com.vmware.activity.toolkit.simple.SimpleActivity;
import com.vmware.vapi.bindings.LocalizableMessageFactory;
import com.vmware.vapi.bindings.client.AsyncCallbackFuture;
import com.vmware.vapi.core.ExecutionContext;
import com.vmware.vapi.std.errors.NotFound;
import com.vmware.vapi.std.errors.ResourceBusy;
import com.vmware.vapi.std.errors.UnableToAllocateResource;
import com.vmware.vcenter.common.util.VapiErrorBuilder;
import com.vmware.vcenter.common.util.VapiUtil;
import com.vmware.vcenter.vm.hardware.adapter.NvmeTypes;
import com.vmware.vim.binding.vim.EnvironmentBrowser;
import com.vmware.vim.binding.vim.VirtualMachine;
import com.vmware.vim.binding.vim.fault.NotAuthenticated;
import com.vmware.vim.binding.vim.fault.TaskInProgress;
import com.vmware.vim.binding.vim.vm.ConfigInfo;
import com.vmware.vim.binding.vim.vm.ConfigOption;
import com.vmware.vim.binding.vim.vm.ConfigSpec;
import com.vmware.vim.binding.vim.vm.device.VirtualDevice;
import com.vmware.vim.binding.vim.vm.device.VirtualNVMEController;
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
 * Activity class for creating an NVMe controller.
 */
@TransientActivity
public class NvmeCreateActivity extends SimpleActivity<String> {

   /**
    * Returning a call on PHASES, rather than on this, is how a phase names the one to run next,
    * which then reads the futures registered under the shared keys below; direct calls on this run
    * within the current phase.
    */
   private final static NvmeCreateActivity PHASES = Phases.of(NvmeCreateActivity.class);
   private static final LocalizableMessageFactory messageFactory = MessageLib.getMessageFactory();
   private static final Logger logger = LoggerFactory.getLogger(NvmeCreateActivity.class);

   private static final String VIRTUAL_MACHINE_MO_TYPE = "VirtualMachine";
   private static final String ENVIRONMENT_BROWSER_MO_TYPE = "EnvironmentBrowser";
   /**
    * Each key must match between the phase that registers a future and the phase that reads it, or
    * the reader gets the wrong result or none.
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
   /**
    * Whether getBus() is null picks the path in phaseBegin; the whole spec is later passed to
    * NvmeHelper to build the reconfigure.
    */
   private NvmeTypes.CreateSpec spec;
   private VirtualMachine virtualMachine;
   /**
    * Set in phaseReconfigureVm from the built spec and read in phaseOnGetConfigComplete; until
    * then it holds the int default of 0.
    */
   private int busNumber;

   @Autowired
   private NvmeHelper nvmeHelper;

   @Autowired
   private VcTaskMonitor vcTaskMonitor;

   public NvmeCreateActivity() {
      // Do not remove. Generally used for the phase declarations.
   }

   public NvmeCreateActivity(VlsiUtil vlsiUtil, QueryFactory queryFactory, Client vlsiClient, ExecutionContext ec, String vmId, NvmeTypes.CreateSpec spec) {
      super(VapiUtil.getHandle(ec), vmId);
      this.vlsiUtil = vlsiUtil;
      this.queryFactory = queryFactory;
      this.vlsiClient = vlsiClient;
      this.vmId = vmId;
      this.spec = spec;
   }

   public Phase phaseBegin() {
      // Stored in a field because phaseGetVmConfig, phaseReconfigureVm and the second config fetch
      // all call through this stub.
      virtualMachine = VlsiUtil.createStub(vlsiClient, vlsiUtil.idToMoid(vmId), VIRTUAL_MACHINE_MO_TYPE, VirtualMachine.class);

      // The config option is only queried when no bus is specified.
      if (spec.getBus() == null) {
         // Called directly, so the query starts within this phase.
         return phaseQueryVirtualMachine();
      }
      // With a bus given, the config option is never fetched and null is passed on to the spec
      // builder.
      return phaseGetVmConfig(true, null);
   }

   public Phase phaseQueryVirtualMachine() {
      AsyncCallbackFuture<List<VirtualMachineModel>> f = new AsyncCallbackFuture<>();
      // Selects only the environment browser of the VM whose global CIS id equals the converted
      // vmId; the result list arrives through f.
      queryFactory
         .fromVirtualMachine()
         .selectEnvironmentBrowser()
         .whereVirtualMachine(ComparisonOperator.EQUAL, new String[] {vlsiUtil.idToGlobalCisId(vmId)})
         .list(f);
      registerFuture(QUERY_VM, f);
      return PHASES.phaseQueryConfigOption();
   }

   public Phase phaseQueryConfigOption() {
      List<VirtualMachineModel> vmList;
      // A failed query surfaces here as ExecutionException and is converted by ErrorLib into the
      // activity's error.
      try {
         @SuppressWarnings("unchecked")
         List<VirtualMachineModel> list = (List<VirtualMachineModel>)getFutureResult(QUERY_VM);
         vmList = list;
      }
      catch (ExecutionException e) {
         return finish(ErrorLib.convertQueryLibException(e));
      }

      // An empty list means no VM matched the id; otherwise only the first element is used.
      if (vmList.isEmpty()) {
         return finish(VapiErrorBuilder.build(NotFound.class, "com.vmware.api.vcenter.vm.not_found", vmId));
      }
      VirtualMachineModel vmModel = vmList.get(0);
      // The environment browser id comes back as a global CIS id and must be turned into a moid
      // before a stub can be built.
      EnvironmentBrowser envBrowser = VlsiUtil.createStub(
            vlsiClient,
            vlsiUtil.globalCisIdToMoid(vmModel.getEnvironmentBrowser()),
            ENVIRONMENT_BROWSER_MO_TYPE,
            EnvironmentBrowser.class);

      Future<ConfigOption> f = new BlockingFuture<>();
      envBrowser.queryConfigOption(null, null, f);
      registerFuture(QUERY_CONFIG_OPTION, f);

      return PHASES.phaseOnConfigOptionComplete();
   }

   public Phase phaseOnConfigOptionComplete() {
      // Read with the unchecked variant, so there is no ExecutionException branch in this phase.
      ConfigOption configOption = (ConfigOption)getUncheckedFutureResult(QUERY_CONFIG_OPTION);

      return phaseGetVmConfig(true, configOption);
   }

   // If reconfigure is true, the reconfigure phase runs next; otherwise the created controller
   // is looked up in the fetched config.
   public Phase phaseGetVmConfig(boolean reconfigure, ConfigOption configOption) {
      // The config is fetched in both modes: first to build the create spec, then after the
      // reconfigure task to see the controller it added.
      Future<ConfigInfo> f = new BlockingFuture<>();
      virtualMachine.getConfig(f);
      registerFuture(GET_CONFIG, f);

      if (reconfigure) {
         return PHASES.phaseReconfigureVm(configOption);
      }
      return PHASES.phaseOnGetConfigComplete();
   }

   public Phase phaseOnGetConfigComplete() {
      // This is the second fetch, taken after the reconfigure task has completed.
      ConfigInfo configInfo = (ConfigInfo)getUncheckedFutureResult(GET_CONFIG);

      VirtualDevice[] devices = configInfo.getHardware().getDevice();

      // The controller is looked up by the bus recorded in phaseReconfigureVm, not by id, since
      // its key is only read from this fetched config.
      VirtualNVMEController controller = nvmeHelper.findNvmeControllerByBus(devices, this.busNumber);
      // No controller on that bus ends the activity with a generic Error carrying the no_id
      // message and no arguments.
      if (controller == null) {
         logger.error("Error finding created NVMe controller for vm: {}", vmId);
         return finish(VapiErrorBuilder.build(
                  com.vmware.vapi.std.errors.Error.class,
                  "com.vmware.api.vcenter.vm.device.adapter.nvme.no_id",
                  new Object[0]));
      }

      // The device key becomes the returned id as a decimal string, for example key 31000 becomes
      // "31000".
      String id = Integer.toString(controller.getKey());
      return finish(id);
   }

   public Phase phaseReconfigureVm(ConfigOption configOption) {
      try {
         // A failure of the GET_CONFIG fetch surfaces here as ExecutionException and is handled in
         // the catch below.
         ConfigInfo configInfo = (ConfigInfo)getFutureResult(GET_CONFIG);
         VirtualDevice[] devices = configInfo.getHardware().getDevice();

         Future<ManagedObjectReference> f = new BlockingFuture<>();
         ConfigSpec vimConfigSpec = new ConfigSpec();
         // The helper fills vimConfigSpec in place and signals failure with a negative code.
         int errorCode = nvmeHelper.updateConfigSpecForCreateNvmeController(configOption, devices, spec, vimConfigSpec);
         // Exactly -1 means no bus was free and maps to UnableToAllocateResource; any other
         // negative, such as -2, maps to a generic error.
         if (errorCode == -1) {
            return finish(VapiErrorBuilder.build(
               UnableToAllocateResource.class,
               "com.vmware.api.vcenter.vm.device.adapter.nvme.no_available_bus",
               vmId));
         } else if (errorCode < 0) {
            return finish(ErrorLib.createError());
         }
         // Recorded before the reconfigure so the final phase knows which bus to search.
         this.busNumber = nvmeHelper.getBusNumber(vimConfigSpec);

         // The reconfigure call yields a task reference through f, not the finished result.
         virtualMachine.reconfigure(vimConfigSpec, f);
         registerFuture(RECONFIGURE_VM, f);
         return PHASES.phaseOnReconfigureVm(true);
      }
      catch (ExecutionException e) {
         // ManagedObjectNotFound means the VM is gone and becomes NotFound for vmId; any other
         // cause finishes the activity unchanged.
         Throwable t = e.getCause();
         if (t instanceof ManagedObjectNotFound) {
            return finish(ErrorLib.convertVimToVapiError((ManagedObjectNotFound)t, NotFound.class, "com.vmware.api.vcenter.vm.not_found", vmId));
         }
         return finish(t);
      }
   }

   public Phase phaseOnReconfigureVm(boolean monitorTask) {
      try {
         if (monitorTask) {
            // First pass: the task reference from the reconfigure is handed to the task monitor,
            // then this same phase is scheduled again with false.
            ManagedObjectReference taskMoRef = (ManagedObjectReference)getFutureResult(RECONFIGURE_VM);
            java.util.concurrent.Future<Void> taskFuture = vcTaskMonitor.monitorTask(taskMoRef);
            registerFuture(MONITOR_RECONFIGURE_VM, taskFuture);
            return PHASES.phaseOnReconfigureVm(false);
         } else {
            // Second pass: reading the monitor's future raises ExecutionException if the task
            // failed, which skips the config refetch.
            getFutureResult(MONITOR_RECONFIGURE_VM);
            // With reconfigure false, phaseGetVmConfig refetches the config and moves on to
            // phaseOnGetConfigComplete.
            return PHASES.phaseGetVmConfig(false, null);
         }
      }
      catch (ExecutionException e) {
         Throwable t = e.getCause();
         // Both a failed submission and a failed task are mapped the same way.
         return finish(getVapiErrorForReconfigureVm(t));
      }
   }

   /**
    * TaskInProgress becomes ResourceBusy naming vmId, NotAuthenticated becomes an unauthenticated
    * error, and any other throwable is returned unchanged.
    */
   private Throwable getVapiErrorForReconfigureVm(Throwable t) {
      if (t instanceof TaskInProgress) {
         t = ErrorLib.convertVimToVapiError((TaskInProgress)t, ResourceBusy.class, "com.vmware.api.vcenter.vm.busy", vmId);
      }
      else if (t instanceof NotAuthenticated) {
         t = ErrorLib.createUnauthenticated();
      }
      return t;
   }

}
