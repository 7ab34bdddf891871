/*
 * Translates between the server's VM configuration objects and the vAPI memory types.
 * getMemoryInfo builds a memory Info from a ConfigInfo. The update methods copy an UpdateSpec's
 * size and hot-add flag into a ConfigSpec. updateConfigSpecWithRecommendedMemory first fills a
 * missing size from the guest OS recommendation through completeUpdateSpecWithRecommendedDefaults,
 * then does that copy.
 */
package com.vmware.vsphereshim.impl.vcenter.vm.hardware.memory;

import com.vmware.vapi.std.errors.Unsupported;
import com.vmware.vcenter.common.util.VapiErrorBuilder;
import com.vmware.vcenter.vm.GuestOS;
import com.vmware.vcenter.vm.hardware.MemoryTypes;
import com.vmware.vim.binding.vim.vm.ConfigInfo;
import com.vmware.vim.binding.vim.vm.ConfigOption;
import com.vmware.vim.binding.vim.vm.ConfigSpec;
import com.vmware.vim.binding.vim.vm.GuestOsDescriptor;
import com.vmware.vsphereshim.impl.vcenter.vm.VmHelper;

import org.springframework.beans.factory.annotation.Autowired;

public class MemoryHelper {

   @Autowired
   private VmHelper vmHelper;


   public MemoryTypes.Info getMemoryInfo(ConfigInfo configInfo) {

      MemoryTypes.Info info = new MemoryTypes.Info.Builder(configInfo
            .getHardware()
            .getMemoryMB(), configInfo.getMemoryHotAddEnabled()).build();

      // Increment and limit are copied only when hot add is enabled; otherwise those two fields
      // stay unset in the Info.
      if (configInfo.getMemoryHotAddEnabled()) {
         info.setHotAddIncrementSizeMiB(configInfo.getHotPlugMemoryIncrementSize());
         info.setHotAddLimitMiB(configInfo.getHotPlugMemoryLimit());
      }

      return info;

   }

   /**
    * This function changes the memory fields of the config spec
    *
    * Note: Uses the guest OS recommended memory if the size is not set in the update spec.
    *
    * @param vimGuestOsId
    * @param configOption
    * @param updateSpec
    * @param configSpec
    */
   public int updateConfigSpecWithRecommendedMemory(String vimGuestOsId,
         ConfigOption configOption,
         MemoryTypes.UpdateSpec updateSpec,
         ConfigSpec configSpec) {

      // A null spec is replaced by an empty one, so the size is still filled from the
      // recommendation before the ConfigSpec is written.
      if (updateSpec == null) {
         updateSpec = new MemoryTypes.UpdateSpec();
      }
      completeUpdateSpecWithRecommendedDefaults(vimGuestOsId, configOption, updateSpec);
      return updateConfigSpecWithMemory(updateSpec, configSpec);
   }

   public int updateConfigSpecWithMemory(MemoryTypes.UpdateSpec spec, ConfigSpec configSpec) {
      // With a null spec the ConfigSpec is left untouched.
      if (spec == null) {
         return 0;
      }
      configSpec.setMemoryHotAddEnabled(spec.getHotAddEnabled());
      configSpec.setMemoryMB(spec.getSizeMiB());
      return 0;
   }

   public void completeUpdateSpecWithRecommendedDefaults(String vimGuestOsId,
         ConfigOption configOption,
         MemoryTypes.UpdateSpec spec) {
      if (spec != null) {
         if (spec.getSizeMiB() == null) {
            long recommendedMemSizeInMB = 0;
            // The loop does not stop at a match, so if several descriptors share the id the last
            // one's recommendation wins; for example, a match recommending 2048 sets the size to
            // 2048 MiB.
            for (GuestOsDescriptor guestDesc : configOption.getGuestOSDescriptor()) {
               if (guestDesc.getId().equals(vimGuestOsId)) {
                  recommendedMemSizeInMB = guestDesc.getRecommendedMemMB();
               }
            }
            // Zero means either no descriptor matched or the match recommends 0 MB; in both cases
            // the call fails with Unsupported naming the guest OS type.
            if (recommendedMemSizeInMB == 0) {
               GuestOS guestOs = vmHelper.toGuestOsType(vimGuestOsId);
               throw (Unsupported) VapiErrorBuilder.build(Unsupported.class,
                     "com.vmware.api.vcenter.vm.hardware.memory.unsupported_gos_get_mem_size",
                     new Object[] { guestOs.name() });
            } else {
               spec.setSizeMiB(new Long(recommendedMemSizeInMB));
            }
         }
      }
   }

}
