package com.vmware.vsphereshim.lib.spbm.compliance.functions;

import com.google.common.base.Function;
import com.vmware.vcenter.vm.storage.policy.ComplianceTypes;
import com.vmware.vim.binding.pbm.ServerObjectRef;
import com.vmware.vim.binding.pbm.compliance.ComplianceResult;
import com.vmware.vim.binding.pbm.compliance.RollupComplianceResult;
import com.vmware.vsphereshim.lib.spbm.model.compliance.VapiComplianceStatus;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.ArrayUtils;

/**
 * Converts the PBM rollup compliance of a VM to the VM's storage policy compliance info: the
 * overall status, the VM home's compliance and each disk's compliance keyed by disk key.
 */
public class RollupComplianceToInfoConverter
      implements Function<RollupComplianceResult, ComplianceTypes.Info> {

   private static final String VIRTUAL_MACHINE = ServerObjectRef.ObjectType.virtualMachine.toString();
   private static final String VIRTUAL_DISK = ServerObjectRef.ObjectType.virtualDiskId.toString();

   @Override
   public ComplianceTypes.Info apply(RollupComplianceResult rollup) {
      ComplianceTypes.Info info = new ComplianceTypes.Info();
      info.setOverallCompliance(toStatus(rollup.getOverallComplianceStatus()));

      Map<String, ComplianceTypes.VmComplianceInfo> disks =
            new HashMap<String, ComplianceTypes.VmComplianceInfo>();
      ComplianceResult[] results = rollup.getResult();
      if (!ArrayUtils.isEmpty(results)) {
         for (ComplianceResult result : results) {
            ServerObjectRef entity = result.getEntity();
            if (entity == null) {
               continue;
            }
            // Results for other entity types are not part of the VM's compliance info.
            if (VIRTUAL_MACHINE.equals(entity.getObjectType())) {
               info.setVmHome(toComplianceInfo(result));
            } else if (VIRTUAL_DISK.equals(entity.getObjectType())) {
               disks.put(getDiskKey(entity.getKey()), toComplianceInfo(result));
            }
         }
      }
      info.setDisks(disks);
      return info;
   }

   /**
    * Returns the disk key of a virtual disk SOR key, which has the form "vmId:diskKey". A key
    * without a colon is returned whole.
    *
    * @param sorKey the key of a virtualDiskId server object ref
    * @return the part after the first colon
    */
   public static String getDiskKey(String sorKey) {
      int index = sorKey.indexOf(':');
      return index == -1 ? sorKey : sorKey.substring(index + 1);
   }

   private static ComplianceTypes.VmComplianceInfo toComplianceInfo(ComplianceResult result) {
      ComplianceTypes.VmComplianceInfo complianceInfo = new ComplianceTypes.VmComplianceInfo();
      complianceInfo.setStatus(toStatus(result.getComplianceStatus()));
      complianceInfo.setCheckTime(result.getCheckTime());
      if (result.getProfile() != null) {
         complianceInfo.setPolicy(result.getProfile().getUniqueId());
      }
      return complianceInfo;
   }

   private static ComplianceTypes.Status toStatus(String pbmStatus) {
      return ComplianceTypes.Status.valueOf(VapiComplianceStatus.fromPbmStatus(pbmStatus).name());
   }
}
