/*
 * Translates between VIM and VAPI forms of VMware Tools settings and faults. One bidirectional map
 * covers the upgrade policy; ToolsGetActivity reads the forward direction when reporting a VM's
 * policy, and ToolsUpdateActivity uses the inverse when writing one. VimFaultTovApiErrorWithStack
 * turns a VIM fault into a VAPI Error whose first message is always a generic error message.
 */
package com.vmware.vsphereshim.impl.vcenter.vm.tools;

import com.google.common.collect.BiMap;
import com.google.common.collect.ImmutableBiMap;
import com.vmware.vapi.bindings.LocalizableMessageFactory;
import com.vmware.vapi.std.LocalizableMessage;
import com.vmware.vcenter.vm.ToolsTypes;
import com.vmware.vim.binding.vim.vm.ToolsConfigInfo;
import com.vmware.vim.binding.vmodl.MethodFault;
import com.vmware.vim.binding.vmodl.RuntimeFault;
import com.vmware.vsphereshim.lib.ErrorLib;
import com.vmware.vsphereshim.lib.MessageLib;

import java.util.ArrayList;
import java.util.List;

/**
 * Helper class to map VIM to VAPI types and errors.
 */
public class ToolsHelper {
   /**
    * Shared by every call to VimFaultTovApiErrorWithStack to build the generic leading message.
    */
   private final static LocalizableMessageFactory messageFactory = MessageLib.getMessageFactory();

   /** Bi-directional map between VIM upgrade policy names and VAPI UpgradePolicy enums */
   public static final BiMap<String, ToolsTypes.UpgradePolicy> vimUpgradePolicy2vapiUpgradePolicy = ImmutableBiMap
         .<String, ToolsTypes.UpgradePolicy> builder()
         .put(ToolsConfigInfo.UpgradePolicy.manual.name(),
               ToolsTypes.UpgradePolicy.MANUAL)
         .put(ToolsConfigInfo.UpgradePolicy.upgradeAtPowerCycle.name(),
               ToolsTypes.UpgradePolicy.UPGRADE_AT_POWER_CYCLE).build();
   /**
    * Inverse view of the same map. A VAPI policy not among the two entries, for example an unknown
    * one, gives null from get.
    */
   public static final BiMap<ToolsTypes.UpgradePolicy, String> vapiUpgradePolicy2vimUpgradePolicy = vimUpgradePolicy2vapiUpgradePolicy
         .inverse();

   public static com.vmware.vapi.std.errors.Error VimFaultTovApiErrorWithStack(Throwable t) {
      List<LocalizableMessage> msgList;
      // MethodFault is tested first, so a throwable that matches both types takes this branch.
      if (t instanceof MethodFault) {
         msgList = ErrorLib.convertMethodFaultToVapiMessages((MethodFault) t);
      } else if (t instanceof RuntimeFault){
         msgList = ErrorLib.convertRuntimeFaultToVapiMessages((RuntimeFault) t);
      } else {
         // Any other throwable gets no detail messages, but the result still carries the generic
         // message.
         msgList = new ArrayList<>();
      }
      final LocalizableMessage msg = messageFactory.getLocalizableMessage("com.vmware.api.vcenter.error", new String[] {});
      // Inserting at index 0 puts the generic message before the fault details. For example, two
      // fault messages become three, with the generic one first. This needs the lists returned by
      // ErrorLib to support insertion.
      msgList.add(0, msg);
      return new com.vmware.vapi.std.errors.Error(msgList,null);
   }

}
