/*
 * Reads a VM's guest networking information as a two-phase asynchronous activity and returns it as
 * a vAPI NetworkingTypes.Info. phaseBegin turns the vm id into a managed object reference and
 * starts the guest-info read. It registers that read's future under a fixed key, so
 * phaseOnGetInfoComplete can collect the result only after phaseBegin has run. The second phase
 * finishes with ServiceUnavailable when guest tools are not running and with NotFound when the VM
 * is missing. Any other failure cause is passed through unchanged. Otherwise the DNS settings are
 * converted through NetworkingHelper.
 */
package com.vmware.vsphereshim.impl.vcenter.vm.guest.networking;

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
import com.vmware.vcenter.vm.guest.NetworkingTypes;
import com.vmware.vim.binding.vim.VirtualMachine;
import com.vmware.vim.binding.vim.net.DhcpConfigInfo;
import com.vmware.vim.binding.vim.net.DnsConfigInfo;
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
import java.util.concurrent.ExecutionException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@TransientActivity
public class NetworkingGetActivity extends SimpleActivity<NetworkingTypes.Info> {

   // Phase object of this activity; each phase method returns the next phase
   // through it, or finishes the activity with a result.
   private static final NetworkingGetActivity PHASES = Phases.of(NetworkingGetActivity.class);

   private static final Logger logger = LoggerFactory.getLogger(NetworkingGetActivity.class);

   /**
    * Key shared by both phases: phaseBegin registers the guest-info future under it and
    * phaseOnGetInfoComplete reads it back, so the two uses must name the same string.
    */
   private static final String GET_VM_GUESTINFO = "getVmGuestInfo";

   private static final LocalizableMessageFactory messageFactory = MessageLib.getMessageFactory();

   /**
    * Set only by the four-argument constructor; the no-argument constructor leaves these null, so
    * phaseBegin needs an instance built with the full constructor.
    */
   private VlsiUtil vlsiUtil;
   private Client vlsiClient;
   private String vmId;

   /**
    * Default empty ctor.
    */
   public NetworkingGetActivity() {
   }

   /**
    * ctor for NetworkingGetActivity.
    *
    * @param vlsiUtil converts MoIDs to ids and vice-versa and VLSI errors to VAPI errors
    * @param vlsiClient used to communicate with vlsi
    * @param executionContext vAPI context per call/request
    * @param vmId vm identifier
    */
   public NetworkingGetActivity(VlsiUtil vlsiUtil, Client vlsiClient,
         ExecutionContext executionContext, String vmId) {
      super(VapiUtil.getHandle(executionContext), VapiUtil.newEntityId());

      this.vlsiUtil = vlsiUtil;
      this.vlsiClient = vlsiClient;
      this.vmId = vmId;
   }

   public Phase phaseBegin() {

      // The vm id is first mapped to a MoID by vlsiUtil, and a VirtualMachine stub is then bound
      // to the resulting reference through the given client.
      ManagedObjectReference vmMoref = IdUtils
            .createVmMoRef(vlsiUtil.idToMoid(vmId), null);
      VirtualMachine virtualMachine = vlsiClient.createStub(VirtualMachine.class, vmMoref);

      // The future-taking overload of getGuest delivers its result into this future instead of
      // returning the GuestInfo directly.
      Future<GuestInfo> f = new BlockingFuture<GuestInfo>();

      logger.debug("Invoking Vim VM.guestInfo property accesor");
      virtualMachine.getGuest(f);

      // Registration must happen before returning the next phase, because phaseOnGetInfoComplete
      // reads the result only by this key.
      registerFuture(GET_VM_GUESTINFO, f);

      return PHASES.phaseOnGetInfoComplete();
   }

   public Phase phaseOnGetInfoComplete() {
      logger.debug("Vim VM.guestInfo phaseOnGetInfoComplete");

      NetworkingTypes.Info info = null;
      try {

         // A failed remote read surfaces here as an ExecutionException, which the catch block
         // unwraps.
         GuestInfo vimGuestInfo = (GuestInfo) getFutureResult(GET_VM_GUESTINFO);
         // The status string is compared with the enum constant's name; null or any other value,
         // for example a not-running status, ends the activity with ServiceUnavailable whose
         // message carries the vm id.
         if (vimGuestInfo.getToolsRunningStatus() == null
               || !vimGuestInfo.getToolsRunningStatus()
               .equals(GuestInfo.ToolsRunningStatus.guestToolsRunning.name())) {
            LocalizableMessage msg = messageFactory.getLocalizableMessage(
                  "com.vmware.api.vcenter.vm.guest.tools_not_running",
                  new String[] { vmId });
            logger.debug("Tools not running, returning ServiceUnavailable");
            return finish(new ServiceUnavailable(
                  Arrays.asList(msg), null));
         }

         info = convertVim2VapiNetworking(vimGuestInfo);
         return finish(info);
      } catch (ExecutionException e) {
         // The underlying cause decides the error: ManagedObjectNotFound becomes a vAPI NotFound
         // naming the vm id, and any other cause finishes the activity as it is.
         Throwable t = e.getCause();
         if (t instanceof ManagedObjectNotFound) {
            return finish(ErrorLib.convertVimToVapiError((ManagedObjectNotFound) t, NotFound.class,
                  "com.vmware.api.vcenter.vm.not_found", vmId));
         }
         return finish(t);
      }
   }

   // Only the DNS settings of the first IP stack are converted.
   private NetworkingTypes.Info convertVim2VapiNetworking(GuestInfo vimGuestInfo) {
      NetworkingTypes.Info info = new NetworkingTypes.Info();

      // With no IP stacks, an Info with no DNS fields set is returned rather than an error.
      if (vimGuestInfo.getIpStack() == null || vimGuestInfo.getIpStack().length == 0) {
         return info;
      }
      com.vmware.vim.binding.vim.vm.GuestInfo.StackInfo vimIpstack = vimGuestInfo.ipStack[0];

      DnsConfigInfo vimDnsConfigInfo = vimIpstack.dnsConfig;
      com.vmware.vim.binding.vim.net.DhcpConfigInfo vimDhcpConfigInfo = vimIpstack.dhcpConfig;

      // A stack without DNS config also yields an Info whose DNS fields stay unset.
      if (vimDnsConfigInfo != null) {
         info.setDnsValues(NetworkingHelper.vimDnsConfigTovApiDnsConfigValues(vimDnsConfigInfo));
         info.setDns(NetworkingHelper.vimDnsConfigTovApiDnsConfig(vimDnsConfigInfo));
      }

      return info;
   }
}
