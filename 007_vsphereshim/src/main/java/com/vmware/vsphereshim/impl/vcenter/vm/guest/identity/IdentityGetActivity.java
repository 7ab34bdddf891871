/*
 * Reads a virtual machine's guest identity as a two-phase activity and reports it to the vAPI
 * caller. phaseBegin resolves the VM id to a managed object stub, starts an asynchronous read of
 * its guest info into a future and registers that future under a fixed key. phaseOnGetInfoComplete
 * then fetches the result by the same key and finishes with either an identity Info or a vAPI
 * error. The conversion step maps guest OS, family, label, host name and IP address from the Vim
 * guest info.
 */
package com.vmware.vsphereshim.impl.vcenter.vm.guest.identity;

import com.vmware.activity.TransientActivity;
import com.vmware.activity.toolkit.simple.Phase;
import com.vmware.activity.toolkit.simple.Phases;
import com.vmware.activity.toolkit.simple.SimpleActivity;
import com.vmware.vapi.bindings.LocalizableMessageFactory;
import com.vmware.vapi.core.ExecutionContext;
import com.vmware.vapi.std.LocalizableMessage;
import com.vmware.vapi.std.errors.NotFound;
import com.vmware.vapi.std.errors.ServiceUnavailable;
import com.vmware.vcenter.common.util.VapiUtil;
import com.vmware.vcenter.vm.GuestOS;
import com.vmware.vcenter.vm.GuestOSFamily;
import com.vmware.vcenter.vm.guest.IdentityTypes;
import com.vmware.vim.binding.vim.VirtualMachine;
import com.vmware.vim.binding.vim.vm.GuestInfo;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.binding.vmodl.fault.ManagedObjectNotFound;
import com.vmware.vim.vmomi.client.Client;
import com.vmware.vim.vmomi.core.Future;
import com.vmware.vim.vmomi.core.impl.BlockingFuture;
import com.vmware.vsphere.client.IdUtils;
import com.vmware.vsphereshim.impl.vcenter.vm.VmHelper;
import com.vmware.vsphereshim.lib.ErrorLib;
import com.vmware.vsphereshim.lib.MessageLib;
import com.vmware.vsphereshim.lib.VlsiUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.ExecutionException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

@TransientActivity
public class IdentityGetActivity extends SimpleActivity<IdentityTypes.Info> {

   /**
    * Used to name the next phase to run, as phaseBegin does by returning
    * PHASES.phaseOnGetInfoComplete().
    */
   private static final IdentityGetActivity PHASES = Phases
         .of(IdentityGetActivity.class);

   /**
    * Links the future registered in phaseBegin to the lookup in phaseOnGetInfoComplete, so both
    * phases must use this same key.
    */
   private static final String GET_VM_GUESTINFO = "getVmGuestInfo";

   private static final LocalizableMessageFactory messageFactory = MessageLib
         .getMessageFactory();
   private static final Logger logger = LoggerFactory
         .getLogger(IdentityGetActivity.class);

   /**
    * Set only by the four-argument constructor; the no-argument constructor leaves them null.
    */
   private VlsiUtil vlsiUtil;
   private Client vlsiClient;
   private String vmId;

   /**
    * Injected rather than passed in; convertVim2VapiIdentity uses it to map the Vim guest id to a
    * GuestOS value.
    */
   @Autowired
   private VmHelper vmHelper;

   public IdentityGetActivity() {
      super();
   }

   public IdentityGetActivity(VlsiUtil vlsiUtil, Client vlsiClient,
         ExecutionContext executionContext, String vmId) {
      super(VapiUtil.getHandle(executionContext), VapiUtil.newEntityId());
      this.vlsiUtil = vlsiUtil;
      this.vlsiClient = vlsiClient;
      this.vmId = vmId;
   }

   public Phase phaseBegin() {
      VirtualMachine virtualMachine = null;

      // The vAPI VM id is turned into a managed object id and then a reference before a stub can
      // be built.
      ManagedObjectReference vmMoref =
            IdUtils.createVmMoRef(vlsiUtil.idToMoid(vmId), null);
      virtualMachine =
            vlsiClient.createStub(VirtualMachine.class, vmMoref);

      final Future<GuestInfo> f = new BlockingFuture<>();
      logger.debug("Invoking Vim VM.guestInfo property accesor");
      // getGuest fills f asynchronously instead of returning a value, so the result is read only
      // in the next phase.
      virtualMachine.getGuest(f);
      registerFuture(GET_VM_GUESTINFO, f);
      return PHASES.phaseOnGetInfoComplete();
   }

   public Phase phaseOnGetInfoComplete() {
      logger.debug("Vim VM.guestInfo phaseOnGetInfoComplete");
      try {
         GuestInfo vimGuestInfo =
               (GuestInfo) getFutureResult(GET_VM_GUESTINFO);
         // Any tools status other than guestToolsRunning, or a missing guest id, host name or full
         // name, means the identity cannot be built and yields ServiceUnavailable.
         if (vimGuestInfo.getToolsRunningStatus() == null
               || !vimGuestInfo.getToolsRunningStatus()
                     .equals(GuestInfo.ToolsRunningStatus.guestToolsRunning.name())
               || vimGuestInfo.guestId == null || vimGuestInfo.hostName == null
               || vimGuestInfo.guestFullName == null) {
            LocalizableMessage msg =
                  messageFactory.getLocalizableMessage(
                        "com.vmware.api.vcenter.vm.guest.tools_not_running",
                        vmId);
            logger.debug("Tools not running or data not populated, "
                  + "returning ServiceUnavailable");
            return finish(new ServiceUnavailable(Arrays.asList(msg), null));
         }
         IdentityTypes.Info info = convertVim2VapiIdentity(vimGuestInfo);
         return finish(info);
      } catch (ExecutionException e) {
         // The Vim fault arrives wrapped; its cause decides which error is returned.
         Throwable t = e.getCause();
         logger.debug("phaseOnGetInfoComplete exception: {}", e.getMessage());
         // A VM that no longer exists becomes NotFound carrying the VM id; any other cause becomes
         // a generic Error.
         if (t instanceof ManagedObjectNotFound) {
            return finish(ErrorLib.convertVimToVapiError(
                  (ManagedObjectNotFound) t, NotFound.class,
                  "com.vmware.api.vcenter.vm.not_found", vmId));
         } else {
            LocalizableMessage msg =
                  messageFactory.getLocalizableMessage(
                        "com.vmware.api.vcenter.error");
            return finish(new com.vmware.vapi.std.errors.Error(Arrays.asList(msg), null));
         }
      }
   }

   private IdentityTypes.Info convertVim2VapiIdentity(GuestInfo vimGuestInfo) {
      GuestOS gos = vmHelper.toGuestOsType(vimGuestInfo.guestId);
      // The label's message id embeds the Vim guest id, so guest id abc gives
      // vmsg.guestos.abc.label, with the guest's full name as default text and no arguments.
      String msgId = "vmsg.guestos." + vimGuestInfo.guestId + ".label";
      String msgStr = vimGuestInfo.guestFullName;
      LocalizableMessage msg =
            new LocalizableMessage.Builder(msgId, msgStr, new ArrayList<>(0))
                  .build();

      GuestOSFamily family =
            IdentityHelper.vimGuestFamily2vApiFamily
                  .get(vimGuestInfo.guestFamily);
      // Families missing from the map fall back to OTHER.
      if (family == null) {
         family = GuestOSFamily.OTHER;
      }

      // OS, family, label and host name are required builder arguments; the IP address is set
      // separately.
      IdentityTypes.Info info =
            (new IdentityTypes.Info.Builder(gos, family, msg, vimGuestInfo.hostName))
                  .setIpAddress(vimGuestInfo.ipAddress).build();
      return info;
   }

}
