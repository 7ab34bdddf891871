/*
 * Groups PBM server object references by VM id. A VM reference marks that VM's home as associated.
 * A disk reference, whose key holds a VM id and a disk key separated by a colon, appends the disk
 * key to that VM's disk list. Either kind may arrive first for a VM, because both helpers create
 * the entry the first time the VM is seen and update it after that. References of any other type
 * are logged at debug level and skipped.
 */
package com.vmware.vsphereshim.impl.spbm.storage.policies;

import com.vmware.vcenter.storage.policies.VMTypes;
import com.vmware.vim.binding.pbm.ServerObjectRef;
import com.vmware.vim.binding.vmodl.fault.InvalidArgument;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.ArrayUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class VmHelper {
   private static final Logger logger = LoggerFactory.getLogger(VmHelper.class);
   private static final String VIRTUAL_MACHINE = ServerObjectRef.ObjectType.virtualMachine.toString();
   private static final String VIRTUAL_DISK = ServerObjectRef.ObjectType.virtualDiskId.toString();

   public static Map<String, VMTypes.Info> convertSorRefsToInfo(ServerObjectRef[] soRefs) {
      Map<String, VMTypes.Info> vms = new HashMap<>();
      // A null or empty array returns an immutable empty map, so callers must not add entries to
      // it.
      if (ArrayUtils.isEmpty(soRefs)) {
         return Collections.emptyMap();
      }

      for (ServerObjectRef soRef : soRefs) {
         String soType = soRef.getObjectType();
         String id = soRef.getKey();

         if (soType.equals(VIRTUAL_MACHINE)) {
            addVmHomeInfoToVmMap(id, vms);
         } else if (soType.equals(VIRTUAL_DISK)) {
            addDiskInfoToVmMap(id, vms);
         } else {
            logger.debug("Sor type: {} with id: {} not supported for this operation", soType, id);
         }
      }
      return vms;
   }

   private static void addDiskInfoToVmMap(final String id, Map<String, VMTypes.Info> vms) throws InvalidArgument {
      // Disk keys have the form "<vmId>:<diskKey>"
      int index = id.indexOf(':');
      // A disk key with no colon cannot be split into VM and disk, so it is rejected.
      if (index == -1) {
         logger.error("addDiskInfoToVmMap called with invalid diskkey {}", id);
         throw new InvalidArgument();
      }
      // The key is split at the first colon, so "vm-42:2000" gives vmId "vm-42" and diskKey
      // "2000"; any later colons stay in diskKey.
      String vmId = id.substring(0, index);
      String diskKey = id.substring(index + 1, id.length());

      if (!vms.containsKey(vmId)) {
         VMTypes.Info info = new VMTypes.Info();
         // Wrapped in an ArrayList because Arrays.asList alone is fixed-size, and later disks of
         // the same VM are appended to this list.
         List<String> disks = new ArrayList<>(Arrays.asList(diskKey));
         info.setDisks(disks);
         // Home stays false unless a VM reference with the same id is seen, either earlier or
         // later.
         info.setVmHome(false);
         vms.put(vmId, info);
      } else {
         VMTypes.Info info = vms.get(vmId);
         List<String> disks = info.getDisks();
         disks = disks == null ? new ArrayList<>() : disks;
         disks.add(diskKey);
         info.setDisks(disks);
         vms.put(vmId, info);
      }
   }

   private static void addVmHomeInfoToVmMap(final String id, Map<String, VMTypes.Info> vms) {
      if (!vms.containsKey(id)) {
         VMTypes.Info info = new VMTypes.Info();
         info.setVmHome(true);
         // Starts with an empty mutable list so disks seen later for this VM can be appended.
         info.setDisks(new ArrayList<>());
         vms.put(id, info);
      } else {
         VMTypes.Info info = vms.get(id);
         // Only the flag changes, so disks already collected for this VM are kept.
         info.setVmHome(true);
      }
   }
}
