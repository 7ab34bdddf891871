package com.vmware.vsphereshim.impl.vcenter.vm.tools;

import com.vmware.activity.TransientActivity;
import com.vmware.activity.toolkit.simple.Phase;
import com.vmware.activity.toolkit.simple.Phases;
import com.vmware.activity.toolkit.simple.SimpleActivity;
import com.vmware.vapi.core.ExecutionContext;
import com.vmware.vapi.std.errors.NotFound;
import com.vmware.vcenter.common.util.VapiErrorBuilder;
import com.vmware.vcenter.common.util.VapiUtil;
import com.vmware.vcenter.vm.ToolsTypes;
import com.vmware.vim.binding.vim.VirtualMachine;
import com.vmware.vim.binding.vim.vm.Capability;
import com.vmware.vim.binding.vim.vm.ConfigInfo;
import com.vmware.vim.binding.vim.vm.GuestInfo;
import com.vmware.vim.binding.vim.vm.ToolsConfigInfo;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.binding.vmodl.fault.ManagedObjectNotFound;
import com.vmware.vim.vmomi.client.Client;
import com.vmware.vim.vmomi.core.Future;
import com.vmware.vim.vmomi.core.impl.BlockingFuture;
import com.vmware.vsphere.client.IdUtils;
import com.vmware.vsphereshim.lib.VlsiUtil;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutionException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Master activity to return information gathered from the VM.
 */
@TransientActivity
public class ToolsGetActivity extends SimpleActivity<ToolsTypes.Info> {
   /**
    * Calls on this instance only name the next phase to return from a phase method, as at the end
    * of phaseBegin; they are not used to read data.
    */
   private static final ToolsGetActivity PHASES = Phases.of(ToolsGetActivity.class);

   private static final Logger logger = LoggerFactory.getLogger(ToolsGetActivity.class);

   // Future Keys
   private static final String GET_VM_GUESTINFO = "getVmGuestInfo";
   /**
    * Each key must be the same string in registerFuture and getFutureResult, or the later phase
    * cannot find the result.
    */
   private static final String GET_VM_CONFIGINFO = "getVmConfigInfo";
   private static final String GET_VM_CAPABILITY = "getVmCapability";

   // Stubs and Clients
   private VlsiUtil vlsiUtil;
   /**
    * The no-arg restore constructor leaves this and the other fields null; only the four-argument
    * constructor sets them.
    */
   private Client vlsiClient;

   // Parameters
   private String vmId;

   // Binder Stubs
   private VirtualMachine virtualMachine;

   /**
    * Current constructor will be invoked during activity restore
    */
   public ToolsGetActivity () {
      //No-op
   }

   /**
    * Fresh Activity constructor
    * @param vlsiUtil
    * @param vlsiClient
    * @param executionContext
    * @param vmId
    */
   public ToolsGetActivity(VlsiUtil vlsiUtil, Client vlsiClient, ExecutionContext executionContext, String vmId) {
      // this will initialize the handle and the entityId
      super(VapiUtil.getHandle(executionContext), VapiUtil.newEntityId());
      this.vlsiUtil = vlsiUtil;
      this.vlsiClient = vlsiClient;
      this.vmId = vmId;
   }

   /**
    * Starts fetching the guest info, config info and capability of the VM.
    * @return
    */
   public Phase phaseBegin() {
      //Convert the vm id to VM object
      ManagedObjectReference vmMoref = IdUtils.createVmMoRef(vlsiUtil.idToMoid(vmId),
                                                             null /* serverGuid */);
      // The stub is built from a moref with a null server GUID, so only the VM's moid identifies
      // it.
      virtualMachine = vlsiClient.createStub(VirtualMachine.class,
                                             vmMoref);

      // Create a future that contains the API result of the request.
      Future<GuestInfo> fGuestInfo = new BlockingFuture<>();
      // Instruct the internal stub to asynchronously invoke the requested API operation,
      // supplying the future to use for returning the result or an exception.
      logger.debug("Invoking Vim VM.guestInfo property accesor");
      // All three accessors are started before any result is read, so the calls run in parallel
      // and the wait happens once, in the next phase.
      virtualMachine.getGuest(fGuestInfo);

      // Register the future with the activity so that its cached
      // result is cleaned up when the activity is detached.
      registerFuture(GET_VM_GUESTINFO, fGuestInfo);

      // Create a future that contains the API result of the request.
      Future<ConfigInfo> fConfigInfo = new BlockingFuture<>();
      // Instruct the internal stub to asynchronously invoke the requested API operation,
      // supplying the future to use for returning the result or an exception.
      logger.debug("Invoking Vim VM.ConfigInfo property accesor");
      virtualMachine.getConfig(fConfigInfo);

      // Register the future with the activity so that its cached
      // result is cleaned up when the activity is detached.
      registerFuture(GET_VM_CONFIGINFO, fConfigInfo);

      // These property accessors are invoked in parallel.
      Future<Capability> fCapability = new BlockingFuture<>();

     // Instruct the internal stub to asynchronously invoke the requested API operation,
      // supplying the future to use for returning the result or an exception.
      logger.debug("Invoking Vim VM.Capabilites property accesor");
      virtualMachine.getCapability(fCapability);

      // Register the future with the activity so that its cached
      // result is cleaned up when the activity is detached.
      registerFuture(GET_VM_CAPABILITY, fCapability);

      // Wait for the result of the operation.
      return PHASES.phaseOnGetDataComplete();
   }

   /**
    * @return Returning back the result of the operation
    */
   public Phase phaseOnGetDataComplete() {
      logger.debug("Vim VM.guestInfo phaseOnGetDataComplete");
      // If any of the three calls failed, getFutureResult throws ExecutionException and no partial
      // info is returned.
      try {
         GuestInfo vimGuestInfo = getFutureResult(GET_VM_GUESTINFO);
         ConfigInfo vimConfigInfo = getFutureResult(GET_VM_CONFIGINFO);
         Capability vimCapability = getFutureResult(GET_VM_CAPABILITY);

         // Convert and consolidate the retrieved information.
         ToolsTypes.Info info = new ToolsTypes.Info();
         // The two converters write separate fields of the same info object, so their order does
         // not change the result.
         convertVim2VapiGuestInfo(vimGuestInfo,info);
         convertVim2VapiConfigInfo(vimConfigInfo,info);
         info.setAutoUpdateSupported(vimCapability.toolsAutoUpdateSupported);
         return finish(info);
      } catch (ExecutionException e) {
         final Throwable t = e.getCause();
         // ManagedObjectNotFound means the VM id matches no VM, which becomes a vAPI NotFound
         // carrying the id. Any other cause is passed to finish unchanged.
         if (t instanceof ManagedObjectNotFound) {
            return finish(VapiErrorBuilder.build(NotFound.class, "com.vmware.api.vcenter.vm.not_found", new Object[] { vmId }));
         }
         return finish(t);
      }
   }

   /************************************************************
    * Vim Impl Helpers
    ************************************************************/

   private static final Map<String, ToolsTypes.ToolsInstallType> vimInstallType2VapiInstallType;
   static {
      // Keys are the VIM enum constant names because GuestInfo reports these values as strings. A
      // string not listed here maps to null.
      Map<String, ToolsTypes.ToolsInstallType> _vimType2VapiType = new HashMap<>(5);
      _vimType2VapiType.put(GuestInfo.ToolsInstallType.guestToolsTypeUnknown.name(),
                            ToolsTypes.ToolsInstallType.UNKNOWN);
      _vimType2VapiType.put(GuestInfo.ToolsInstallType.guestToolsTypeMSI.name(),
                            ToolsTypes.ToolsInstallType.MSI);
      _vimType2VapiType.put(GuestInfo.ToolsInstallType.guestToolsTypeTar.name(),
                            ToolsTypes.ToolsInstallType.TAR);
      _vimType2VapiType.put(GuestInfo.ToolsInstallType.guestToolsTypeOSP.name(),
                            ToolsTypes.ToolsInstallType.OSP);
      _vimType2VapiType.put(GuestInfo.ToolsInstallType.guestToolsTypeOpenVMTools.name(),
                            ToolsTypes.ToolsInstallType.OPEN_VM_TOOLS);
      // Wrapped as unmodifiable because the map is static and shared by every activity instance.
      vimInstallType2VapiInstallType = Collections.unmodifiableMap(_vimType2VapiType);
   }
   /**
    * A running status not listed here, or null, maps to null.
    */
   private static final Map<String, ToolsTypes.RunState> vimRunningStatus2VapiRunState;
   static {
      Map<String, ToolsTypes.RunState> _vimStatus2VapiState = new HashMap<>(3);
      _vimStatus2VapiState.put(GuestInfo.ToolsRunningStatus.guestToolsNotRunning.name(),
                               ToolsTypes.RunState.NOT_RUNNING);
      _vimStatus2VapiState.put(GuestInfo.ToolsRunningStatus.guestToolsRunning.name(),
                               ToolsTypes.RunState.RUNNING);
      _vimStatus2VapiState.put(GuestInfo.ToolsRunningStatus.guestToolsExecutingScripts.name(),
                               ToolsTypes.RunState.EXECUTING_SCRIPTS);
      vimRunningStatus2VapiRunState = Collections.unmodifiableMap(_vimStatus2VapiState);
   }
   /**
    * Keyed by the names of the ToolsVersionStatus constants, which are read from
    * toolsVersionStatus2.
    */
   private static final Map<String, ToolsTypes.VersionStatus> vimVersionStatus2VapiVersionStatus;
   static {
      Map<String, ToolsTypes.VersionStatus> _vimVersion2VapiVersion = new HashMap<>(8);
      _vimVersion2VapiVersion.put(GuestInfo.ToolsVersionStatus.guestToolsNotInstalled.name(),
                                  ToolsTypes.VersionStatus.NOT_INSTALLED);
      _vimVersion2VapiVersion.put(GuestInfo.ToolsVersionStatus.guestToolsCurrent.name(),
                                  ToolsTypes.VersionStatus.CURRENT);
      _vimVersion2VapiVersion.put(GuestInfo.ToolsVersionStatus.guestToolsUnmanaged.name(),
                                  ToolsTypes.VersionStatus.UNMANAGED);
      _vimVersion2VapiVersion.put(GuestInfo.ToolsVersionStatus.guestToolsTooOld.name(),
                                  ToolsTypes.VersionStatus.TOO_OLD_UNSUPPORTED);
      _vimVersion2VapiVersion.put(GuestInfo.ToolsVersionStatus.guestToolsSupportedOld.name(),
                                  ToolsTypes.VersionStatus.SUPPORTED_OLD);
      _vimVersion2VapiVersion.put(GuestInfo.ToolsVersionStatus.guestToolsSupportedNew.name(),
                                  ToolsTypes.VersionStatus.SUPPORTED_NEW);
      _vimVersion2VapiVersion.put(GuestInfo.ToolsVersionStatus.guestToolsTooNew.name(),
                                  ToolsTypes.VersionStatus.TOO_NEW);
      _vimVersion2VapiVersion.put(GuestInfo.ToolsVersionStatus.guestToolsBlacklisted.name(),
                                  ToolsTypes.VersionStatus.BLACKLISTED);
      vimVersionStatus2VapiVersionStatus = Collections.unmodifiableMap(_vimVersion2VapiVersion);
   }

   /**
    * Fills info in place and returns the same object; the caller ignores the return value.
    */
   private ToolsTypes.Info convertVim2VapiGuestInfo(GuestInfo vimGuestInfo,
                                                   ToolsTypes.Info info) {

      // The version string is copied as reported, including null.
      info.setVersion(vimGuestInfo.toolsVersion);

      // A null status leaves the version status unset. An unlisted status sets it to null.
      if (vimGuestInfo.toolsVersionStatus2 != null) {
         info.setVersionStatus(vimVersionStatus2VapiVersionStatus.get(vimGuestInfo.toolsVersionStatus2));
      }

      logger.debug("vimGuestInfo.toolsInstallType: {}",vimGuestInfo.toolsInstallType);
      // A null install type leaves the install type unset instead of mapping it to UNKNOWN.
      if (vimGuestInfo.toolsInstallType != null) {
         info.setInstallType(vimInstallType2VapiInstallType.get(vimGuestInfo.toolsInstallType));
      } else {
         logger.debug("vimGuestInfo.toolsInstallType is null {}",vimGuestInfo.toolsInstallType);
      }
      // There is no null check here: a null status finds no key in the HashMap, so the run state
      // is set to null.
      info.setRunState(vimRunningStatus2VapiRunState.get(vimGuestInfo.toolsRunningStatus));

      return info;
   }


   private void convertVim2VapiConfigInfo(ConfigInfo vimConfigInfo, ToolsTypes.Info info) {
      final ToolsConfigInfo toolsConfigInfo = vimConfigInfo.getTools();

      // Without last-install info, the attempt count and the error are both left unset.
      if (toolsConfigInfo.lastInstallInfo != null) {
         info.setInstallAttemptCount(Long.valueOf(toolsConfigInfo.lastInstallInfo.counter));
         if (toolsConfigInfo.lastInstallInfo.fault != null) {
            logger.debug("last install fault {} ",toolsConfigInfo.lastInstallInfo.fault);
            // The install fault is reported as the info's error, not thrown, so get still
            // succeeds.
            final com.vmware.vapi.std.errors.Error err = ToolsHelper.VimFaultTovApiErrorWithStack(toolsConfigInfo.lastInstallInfo.fault);
            info.setError(err);
         }
      }
      // The numeric version is set only when the config reports one.
      if (toolsConfigInfo.toolsVersion != null) {
         info.setVersionNumber(Long.valueOf(toolsConfigInfo.toolsVersion));
      }
      // A null or unlisted policy name maps to null, because the ImmutableBiMap lookup finds no
      // entry.
      info.setUpgradePolicy(ToolsHelper.vimUpgradePolicy2vapiUpgradePolicy.get(toolsConfigInfo.toolsUpgradePolicy));
   }

}
