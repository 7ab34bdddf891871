/*
 * Fetches the already stored rollup storage-policy compliance of one VM from the PBM service and
 * returns it as a ComplianceTypes.Info, without calling any check operation. The work runs as a
 * chain of activity phases. Each phase starts an asynchronous PBM call, registers its future under
 * a string key and returns the next phase, which reads that result by the same key. The order is
 * fixed: read the service content, build a ComplianceManager stub from it, fetch the VM's rollup
 * result, then convert it. Fields set in earlier phases carry the state that later phases rely on.
 */
package com.vmware.vsphereshim.impl.spbm.vm.storage.policy;

import com.vmware.activity.TransientActivity;
import com.vmware.activity.toolkit.simple.Phase;
import com.vmware.activity.toolkit.simple.Phases;
import com.vmware.activity.toolkit.simple.SimpleActivity;
import com.vmware.vapi.core.ExecutionContext;
import com.vmware.vcenter.common.util.VapiUtil;
import com.vmware.vcenter.vm.storage.policy.ComplianceTypes;
import com.vmware.vim.binding.pbm.ServerObjectRef;
import com.vmware.vim.binding.pbm.ServiceInstance;
import com.vmware.vim.binding.pbm.ServiceInstanceContent;
import com.vmware.vim.binding.pbm.compliance.ComplianceManager;
import com.vmware.vim.binding.pbm.compliance.RollupComplianceResult;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.vmomi.client.Client;
import com.vmware.vim.vmomi.core.impl.BlockingFuture;
import com.vmware.vsphereshim.lib.spbm.Util;
import com.vmware.vsphereshim.lib.spbm.compliance.functions.RollupComplianceToInfoConverter;

import org.apache.commons.lang.ArrayUtils;

/**
 * Extends {@link SimpleActivity} to make use of the simple activity
 * infrastructure available in toolkit. This activity is responsible for the
 * fetch compliance functionality in {@link ComplianceImpl}.
 *
 */
@TransientActivity
public class FetchComplianceActivity extends SimpleActivity<ComplianceTypes.Info> {
   private Client pbmClient;
   private String vmId;

   private ServiceInstanceContent pbmServiceInstanceContent;

   private ManagedObjectReference complianceManagerMor;
   private ComplianceManager pbmComplianceManager;

   /**
    * Each phase method returns a call on PHASES to name the phase that runs after it.
    */
   private static final FetchComplianceActivity PHASES =
         Phases.of(FetchComplianceActivity.class);
   private static final String SERVICE_INSTANCE = "ServiceInstance";
   /**
    * Key that links registerFuture in phaseBegin to getUncheckedFutureResult in
    * phaseOnGetContentComplete, so both sides must use this same value.
    */
   private static final String GET_PBM_CONTENT = "PbmServiceContent";
   private static final String FETCH_ROLLUP_COMPLIANCE = "fetchRollupCompliance";

   // Use by the ActivityPlatform at the time of rehydration.
   public FetchComplianceActivity() {
   }

   /**
    * ComplianceImpl.get passes vmId already converted with idToMoid. It is also handed to the
    * superclass constructor together with the handle taken from the execution context.
    */
   public FetchComplianceActivity(Client pbmClient,
         ExecutionContext executionContext, String vmId) {
      super(VapiUtil.getHandle(executionContext), vmId);
      this.pbmClient = pbmClient;
      this.vmId = vmId;
   }

   // Phase: Begin
   @Override
   public Phase phaseBegin() {
      ServiceInstance pbmServiceInstance =
            (ServiceInstance) pbmClient.createStub(ServiceInstance.class,
                  SERVICE_INSTANCE);
      BlockingFuture<ServiceInstanceContent> result =
            new BlockingFuture<>();
      pbmServiceInstance.getContent(result);
      // The content is not read here; the next phase picks it up under GET_PBM_CONTENT.
      registerFuture(GET_PBM_CONTENT, result);
      return PHASES.phaseOnGetContentComplete();
   }

   public Phase phaseOnGetContentComplete() {
      pbmServiceInstanceContent =
            getUncheckedFutureResult(GET_PBM_CONTENT);
      // The compliance manager reference comes from the service content, so this phase cannot run
      // before phaseBegin's future has completed.
      complianceManagerMor = pbmServiceInstanceContent.getComplianceManager();
      pbmComplianceManager =
            (ComplianceManager) pbmClient.createStub(
                  ComplianceManager.class, complianceManagerMor);
      return PHASES.phaseFetchRollupCompliance();
   }

   public Phase phaseFetchRollupCompliance() {
      // Only this single VM-level object is queried, so the result array refers to this VM alone.
      ServerObjectRef pbmSor =
            Util
            .getSorObject(ServerObjectRef.ObjectType.virtualMachine,
                  vmId);

      BlockingFuture<RollupComplianceResult[]> rollupFuture =
            new BlockingFuture<>();
      pbmComplianceManager.fetchRollupComplianceResult(Util.toArray(pbmSor),
            rollupFuture);
      registerFuture(FETCH_ROLLUP_COMPLIANCE, rollupFuture);
      return PHASES.phaseFetchRollupComplianceResult();
   }

   public Phase phaseFetchRollupComplianceResult() {
      RollupComplianceResult[] rollupComplianceResults =
            getUncheckedFutureResult(FETCH_ROLLUP_COMPLIANCE);
      // A null or empty result array ends the activity through finish() with no Info. When the
      // array has several entries, only the first is converted and the rest are ignored.
      if (ArrayUtils.isEmpty(rollupComplianceResults)) {
         return finish();
      }

      // We pick up the first rollup compliance result
      RollupComplianceResult rollUp = rollupComplianceResults[0];

      // Convert the PBM rollup compliance result to the compliance info object
      ComplianceTypes.Info info = convertRollupComplianceResult(rollUp);

      // Activity execution completes.
      return finish(info);
   }

   /**
    * Converts a rollup compliance object {@link RollupComplianceResult} into
    * the info object {@link ComplianceTypes.Info}.
    *
    * @param rollupComplianceResult
    */
   private ComplianceTypes.Info convertRollupComplianceResult(
         RollupComplianceResult rollupComplianceResult) {
      // A new converter is built on every call, so no state is shared between conversions.
      RollupComplianceToInfoConverter function =
            new RollupComplianceToInfoConverter();
      return function.apply(rollupComplianceResult);
   }
}
