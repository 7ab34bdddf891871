/*
 * Lists VM compliance summaries for a set of requested statuses. The caller's filter is translated
 * into the VM-level filter type and handed to a QueryByComplianceStatusActivity on the shared
 * executor. When that activity's future completes, a callback turns its map of VM id to VM info
 * into summaries and delivers them, or an error, through the async context. The two static tables
 * translate status values: convertToVMFilter uses the forward table on the way in, and
 * convertToSummary uses the reverse table on the way out.
 */
package com.vmware.vsphereshim.impl.spbm.storage.policies;

import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.vmware.activity.toolkit.simple.executor.SimpleActivityExecutor;
import com.vmware.vapi.bindings.server.AsyncContext;
import com.vmware.vapi.core.ExecutionContext;
import com.vmware.vcenter.common.util.ActivityFutureResultCallback;
import com.vmware.vcenter.common.util.ActivityResultTransformer;
import com.vmware.vcenter.common.util.ErrorUtil;
import com.vmware.vcenter.storage.policies.ComplianceProvider;
import com.vmware.vcenter.storage.policies.ComplianceTypes;
import com.vmware.vcenter.storage.policies.compliance.VMTypes;
import com.vmware.vim.vmomi.client.Client;
import com.vmware.vsphereshim.impl.spbm.storage.policies.compliance.QueryByComplianceStatusActivity;
import com.vmware.vsphereshim.lib.VlsiUtil;
import com.vmware.vsphereshim.lib.spbm.PbmVlsiUtil;
import com.vmware.vsphereshim.lib.spbm.model.CommonPbmInputParams;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

public class ComplianceImpl implements ComplianceProvider {
   private final VlsiUtil vlsiUtil;
   private final PbmVlsiUtil pbmVlsiUtil;
   private final SimpleActivityExecutor pbmExecutor;
   private final ErrorUtil pbmErrorUtil;

   public ComplianceImpl(CommonPbmInputParams commonPbmInputParams) {
      this.pbmVlsiUtil = commonPbmInputParams.getPbmVlsiUtil();
      this.pbmExecutor = commonPbmInputParams.getSimpleActivityExecutor();
      this.pbmErrorUtil = commonPbmInputParams.getPbmErrorUtil();
      this.vlsiUtil = commonPbmInputParams.getVlSiUtil();
   }

   public void list(
      ComplianceTypes.FilterSpec filter,
      AsyncContext<List<ComplianceTypes.Summary>> asyncContext
   ) {
      // When no client can be created, list returns at once: no activity is submitted and no
      // callback is attached.
      final Client pbmClient = this.pbmVlsiUtil.createPbmVlsiClient(asyncContext);
      if (pbmClient == null) {
         return;
      }
      ExecutionContext executionContext = asyncContext.getInvocationContext().getExecutionContext();
      VMTypes.FilterSpec vmFilter = this.convertToVMFilter(filter);
      QueryByComplianceStatusActivity activity = new QueryByComplianceStatusActivity(
         pbmClient,
         this.vlsiUtil,
         executionContext,
         vmFilter
      );
      // Submission does not block, so list returns before the query runs; the response reaches the
      // caller only through the callback attached below.
      ListenableFuture<Map<String, VMTypes.Info>> future = this.pbmExecutor.submit(activity);
      Futures.addCallback(
         future,
         new ActivityFutureResultCallback(
            asyncContext,
            this.pbmErrorUtil,
            new ActivityResultTransformer<List<ComplianceTypes.Summary>, Map<String, VMTypes.Info>>() {
               // Runs once the activity's future succeeds; its return value becomes the response
               // sent through asyncContext.
               public List<ComplianceTypes.Summary> transform(Map<String, VMTypes.Info> result) {
                  return ComplianceImpl.this.convertToSummary(result);
               }
            }
         )
      );
   }

   /**
    * The two tables must stay exact inverses and cover every status, because convertToSummary
    * looks up values with no default. UNKNOWN and UNKNOWN_COMPLIANCE are the one pair whose names
    * differ.
    */
   private static Map<ComplianceTypes.Status, VMTypes.Status> statusToVMStatus = new HashMap();
   private static Map<VMTypes.Status, ComplianceTypes.Status> vmStatusToStatus = new HashMap();

   static {
      statusToVMStatus.put(ComplianceTypes.Status.COMPLIANT, VMTypes.Status.COMPLIANT);
      statusToVMStatus.put(ComplianceTypes.Status.NON_COMPLIANT, VMTypes.Status.NON_COMPLIANT);
      statusToVMStatus.put(ComplianceTypes.Status.NOT_APPLICABLE, VMTypes.Status.NOT_APPLICABLE);
      statusToVMStatus.put(ComplianceTypes.Status.OUT_OF_DATE, VMTypes.Status.OUT_OF_DATE);
      statusToVMStatus.put(ComplianceTypes.Status.UNKNOWN, VMTypes.Status.UNKNOWN_COMPLIANCE);

      vmStatusToStatus.put(VMTypes.Status.COMPLIANT, ComplianceTypes.Status.COMPLIANT);
      vmStatusToStatus.put(VMTypes.Status.NON_COMPLIANT, ComplianceTypes.Status.NON_COMPLIANT);
      vmStatusToStatus.put(VMTypes.Status.NOT_APPLICABLE, ComplianceTypes.Status.NOT_APPLICABLE);
      vmStatusToStatus.put(VMTypes.Status.OUT_OF_DATE, ComplianceTypes.Status.OUT_OF_DATE);
      vmStatusToStatus.put(VMTypes.Status.UNKNOWN_COMPLIANCE, ComplianceTypes.Status.UNKNOWN);
   }

   public VMTypes.FilterSpec convertToVMFilter(ComplianceTypes.FilterSpec filter) {
      final Set<ComplianceTypes.Status> statusValues = filter.getStatus();
      Set<VMTypes.Status> vmStatusValues = new HashSet<>();

      for(ComplianceTypes.Status status : statusValues) {
         // Statuses found in the table take the mapped value, so UNKNOWN becomes
         // UNKNOWN_COMPLIANCE; any other status falls back to the VM enum constant with the same
         // name. Because the target is a set, repeated statuses collapse into one entry.
         vmStatusValues.add(statusToVMStatus.getOrDefault(status, VMTypes.Status.valueOf(status.name())));
      }

      VMTypes.FilterSpec vmFilter = new VMTypes.FilterSpec();
      vmFilter.setStatus(vmStatusValues);
      return vmFilter;
   }

   /**
    * Produces one summary per VM entry, and the list order follows the iteration order of the map
    * it is given.
    */
   public List<ComplianceTypes.Summary> convertToSummary(Map<String, VMTypes.Info> activityResult) {
      List<ComplianceTypes.Summary> summaryList = new ArrayList();

      for(Map.Entry<String, VMTypes.Info> entry : activityResult.entrySet()) {
         ComplianceTypes.Summary summary = new ComplianceTypes.Summary();
         summary.setVm(entry.getKey());
         // The VM home status goes through the reverse table, so UNKNOWN_COMPLIANCE comes back as
         // UNKNOWN.
         summary.setVmHome(vmStatusToStatus.get(entry.getValue().getVmHome()));
         Map<String, VMTypes.Status> vmDiskStatusMap = entry.getValue().getDisks();
         Map<String, ComplianceTypes.Status> diskStatusMap = new HashMap<String, ComplianceTypes.Status>();
         // A null or empty disk map leaves the empty map created above in place, so every summary
         // gets a non-null disks map.
         if(vmDiskStatusMap != null && !vmDiskStatusMap.isEmpty()) {
            // Keys are kept and each status is translated; for example {"2000":
            // UNKNOWN_COMPLIANCE} becomes {"2000": UNKNOWN}.
            diskStatusMap = vmDiskStatusMap.entrySet().stream().collect(Collectors.toMap(Map.Entry::getKey, e -> vmStatusToStatus.get(e.getValue())));
         }
         summary.setDisks(diskStatusMap);
         summaryList.add(summary);
      }

      return summaryList;
   }
}
