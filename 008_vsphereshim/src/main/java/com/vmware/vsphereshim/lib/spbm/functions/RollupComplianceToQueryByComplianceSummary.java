/*
 * Turns one PBM rollup compliance result into the per-VM status summary by walking its result
 * entries once. Each entry's PBM status string goes through VapiComplianceStatus.fromPbmStatus,
 * and the resulting constant's name picks the VMTypes.Status. The entry's object type then decides
 * whether the status becomes the VM home status or a disk entry. Disk keys come from
 * RollupComplianceToInfoConverter.getDiskKey, so this summary and that converter key disks alike.
 */
package com.vmware.vsphereshim.lib.spbm.functions;

import com.google.common.base.Function;
import com.vmware.vcenter.storage.policies.compliance.VMTypes;
import com.vmware.vim.binding.pbm.ServerObjectRef;
import com.vmware.vim.binding.pbm.compliance.ComplianceResult;
import com.vmware.vim.binding.pbm.compliance.RollupComplianceResult;
import com.vmware.vsphereshim.lib.spbm.compliance.functions.RollupComplianceToInfoConverter;
import com.vmware.vsphereshim.lib.spbm.model.compliance.VapiComplianceStatus;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.ArrayUtils;

/**
 * Converts the PBM rollup compliance of a VM to the compliance summary of a VM matched by status:
 * the VM home's status and each disk's status keyed by disk key.
 */
public class RollupComplianceToQueryByComplianceSummary
      implements Function<RollupComplianceResult, VMTypes.Info> {

   /**
    * The entity reports its object type as a string, so both constants are kept as the enum's text
    * for equals.
    */
   private static final String VIRTUAL_MACHINE = ServerObjectRef.ObjectType.virtualMachine.toString();
   private static final String VIRTUAL_DISK = ServerObjectRef.ObjectType.virtualDiskId.toString();

   @Override
   public VMTypes.Info apply(RollupComplianceResult rollup) {
      VMTypes.Info info = new VMTypes.Info();
      Map<String, VMTypes.Status> disks = new HashMap<String, VMTypes.Status>();
      ComplianceResult[] results = rollup.getResult();
      if (!ArrayUtils.isEmpty(results)) {
         for (ComplianceResult result : results) {
            ServerObjectRef entity = result.getEntity();
            // An entry without an entity cannot be told apart as home or disk, so it is skipped.
            if (entity == null) {
               continue;
            }
            // This works only while the vAPI enum names match VMTypes.Status names. A status PBM
            // does not define, such as "somethingNew", ends as UNKNOWN_COMPLIANCE.
            VMTypes.Status status = VMTypes.Status.valueOf(
                  VapiComplianceStatus.fromPbmStatus(result.getComplianceStatus()).name());
            // Other object types are dropped. If several VM entries occur, the last one sets the
            // home status.
            if (VIRTUAL_MACHINE.equals(entity.getObjectType())) {
               info.setVmHome(status);
            } else if (VIRTUAL_DISK.equals(entity.getObjectType())) {
               disks.put(RollupComplianceToInfoConverter.getDiskKey(entity.getKey()), status);
            }
         }
      }
      // The disk map is set even when empty. A rollup with a null or empty result array gives an
      // empty map and a null home status.
      info.setDisks(disks);
      return info;
   }
}
