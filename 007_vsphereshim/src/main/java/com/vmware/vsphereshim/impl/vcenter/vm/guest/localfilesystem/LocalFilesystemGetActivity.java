/*
 * Reads the local filesystems that a virtual machine's guest reports, as a two-phase activity
 * returning a map from disk path to capacity and free space. phaseBegin starts an asynchronous
 * guest info read into a future registered under a fixed key. phaseOnGetInfoComplete fetches it by
 * that key and finishes with the map or a vAPI error.
 */
package com.vmware.vsphereshim.impl.vcenter.vm.guest.localfilesystem;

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
import com.vmware.vcenter.vm.guest.LocalFilesystemTypes;
import com.vmware.vim.binding.vim.VirtualMachine;
import com.vmware.vim.binding.vim.vm.GuestInfo;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.binding.vmodl.fault.ManagedObjectNotFound;
import com.vmware.vim.vmomi.client.Client;
import com.vmware.vim.vmomi.core.Future;
import com.vmware.vim.vmomi.core.impl.BlockingFuture;
import com.vmware.vsphere.client.IdUtils;
import com.vmware.vsphereshim.lib.ErrorLib;
import com.vmware.vsphereshim.lib.MessageLib;
import com.vmware.vsphereshim.lib.VlsiUtil;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutionException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@TransientActivity
public class LocalFilesystemGetActivity
      extends SimpleActivity<Map<String, LocalFilesystemTypes.Info>> {

   /**
    * Names the next phase, as in the return value of phaseBegin.
    */
   private static final LocalFilesystemGetActivity PHASES = Phases
         .of(LocalFilesystemGetActivity.class);

   /**
    * Shared key for registering the future and reading it back; both phases must use the same key.
    */
   private static final String GET_VM_GUESTINFO = "getVmGuestInfo";

   private static final LocalizableMessageFactory messageFactory = MessageLib
         .getMessageFactory();
   private static final Logger logger = LoggerFactory
         .getLogger(LocalFilesystemGetActivity.class);

   private VlsiUtil vlsiUtil;
   private Client vlsiClient;
   private String vmId;

   public LocalFilesystemGetActivity() {
      super();
   }

   public LocalFilesystemGetActivity(VlsiUtil vlsiUtil, Client vlsiClient,
         ExecutionContext executionContext, String vmId) {
      // Each activity gets a new entity id, and its handle comes from the caller's execution
      // context.
      super(VapiUtil.getHandle(executionContext), VapiUtil.newEntityId());
      this.vlsiUtil = vlsiUtil;
      this.vlsiClient = vlsiClient;
      this.vmId = vmId;
   }

   public Phase phaseBegin() {
      VirtualMachine virtualMachine = null;

      // The vAPI VM id becomes a managed object id and then a reference so a VirtualMachine stub
      // can be created.
      ManagedObjectReference vmMoref =
            IdUtils.createVmMoRef(vlsiUtil.idToMoid(vmId), null);
      virtualMachine =
            vlsiClient.createStub(VirtualMachine.class, vmMoref);

      final Future<GuestInfo> f = new BlockingFuture<>();
      logger.debug("Invoking Vim VM.guestInfo property accesor");
      // getGuest delivers its result through f, which the next phase reads.
      virtualMachine.getGuest(f);
      registerFuture(GET_VM_GUESTINFO, f);
      return PHASES.phaseOnGetInfoComplete();
   }

   public Phase phaseOnGetInfoComplete() {
      logger.debug("Vim VM.guestInfo phaseOnGetInfoComplete");
      try {
         GuestInfo vimGuestInfo =
               (GuestInfo) getFutureResult(GET_VM_GUESTINFO);
         // Tools not running, an unknown status or no disk array all give ServiceUnavailable; an
         // empty disk array passes and yields an empty map.
         if (vimGuestInfo.getToolsRunningStatus() == null
               || !vimGuestInfo.getToolsRunningStatus()
                     .equals(GuestInfo.ToolsRunningStatus.guestToolsRunning.name())
               || vimGuestInfo.disk == null) {
            LocalizableMessage msg =
                  messageFactory.getLocalizableMessage(
                        "com.vmware.api.vcenter.vm.guest.tools_not_running",
                        vmId);
            logger.debug("Tools not running or data not populated, "
                  + "returning ServiceUnavailable");
            return finish(new ServiceUnavailable(Arrays.asList(msg), null));
         }

         GuestInfo.DiskInfo[] vimDisks = vimGuestInfo.getDisk();
         // Sized to the disk count, since each disk adds at most one entry.
         Map<String, LocalFilesystemTypes.Info> result =
               new HashMap<>(vimDisks.length);
         for (int i = 0; i < vimDisks.length; i++) {
            LocalFilesystemTypes.Info info =
                  new LocalFilesystemTypes.Info.Builder(
                        vimDisks[i].capacity, vimDisks[i].freeSpace).build();
            // Keyed by disk path: two disks with the same path keep only the later one's sizes, so
            // paths C, D, C give a map of two entries.
            result.put(vimDisks[i].diskPath, info);
         }

         return finish(result);
      } catch (ExecutionException e) {
         // The Vim fault is the cause of the wrapping ExecutionException.
         Throwable t = e.getCause();
         logger.debug("phaseOnGetInfoComplete exception: {}", e.getMessage());
         // A missing VM maps to NotFound with the VM id; every other failure maps to a generic
         // Error without it.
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

}
