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
import com.vmware.vim.binding.pbm.compliance.ComplianceResult;
import com.vmware.vim.binding.pbm.compliance.RollupComplianceResult;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.vmomi.client.Client;
import com.vmware.vim.vmomi.core.impl.BlockingFuture;
import com.vmware.vsphereshim.lib.spbm.Util;
import com.vmware.vsphereshim.lib.spbm.compliance.functions.RollupComplianceToInfoConverter;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang.ArrayUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Extends {@link SimpleActivity} to make use of the simple activity
 * infrastructure available in toolkit. This activity is responsible for the
 * check compliance functionality in {@link ComplianceImpl}. In the default
 * case where there has been no input {@link ComplianceTypes.CheckSpec}, it
 * checks the rollup compliance of the vm and returns the rollup compliance
 * result. Otherwise it checks compliance on the pbm SORs of the vm home and/or
 * disks named in the {@link ComplianceTypes.CheckSpec} and then returns the
 * rollup compliance result.
 *
 */
@TransientActivity
public class CheckComplianceActivity extends
      SimpleActivity<ComplianceTypes.Info> {

   /**
    * Fields are filled across phases. pbmComplianceManager is set only in
    * phaseOnGetContentComplete, so every later phase depends on that phase having run first.
    */
   private Client pbmClient;
   private String vmId;
   private ComplianceTypes.CheckSpec checkSpec;
   private ServiceInstanceContent pbmServiceInstanceContent;

   private ManagedObjectReference complianceManagerMor;
   private ComplianceManager pbmComplianceManager;

   private static final Logger logger = LoggerFactory
         .getLogger(CheckComplianceActivity.class);
   /**
    * Each phase names the next one by returning PHASES.phaseX(). The next phase then reads the
    * future that the current phase registered.
    */
   private static final CheckComplianceActivity PHASES = Phases
         .of(CheckComplianceActivity.class);
   /**
    * Each future key must match between registerFuture and the getUncheckedFutureResult call in
    * the next phase, or that phase reads the wrong result.
    */
   private static final String SERVICE_INSTANCE = "ServiceInstance";
   private static final String GET_PBM_CONTENT = "PbmServiceContent";
   private static final String FETCH_ROLLUP_COMPLIANCE = "fetchRollupCompliance";
   private static final String CHECK_COMPLIANCE = "checkCompliance";
   private static final String CHECK_ROLLUP_COMPLIANCE = "checkRollUpCompliance";

   // Use by the ActivityPlatform at the time of rehydration.
   public CheckComplianceActivity() {

   }

   public CheckComplianceActivity(Client pbmClient,
         ExecutionContext executionContext, String vmId,
         ComplianceTypes.CheckSpec checkSpec) {

      // The VM id is passed to the superclass as well as stored here. It becomes the VM SOR key in
      // every phase.
      super(VapiUtil.getHandle(executionContext), vmId);
      this.pbmClient = pbmClient;
      this.vmId = vmId;
      this.checkSpec = checkSpec;

   }

   @Override
   public Phase phaseBegin() {
      ServiceInstance pbmServiceInstance = (ServiceInstance) pbmClient
            .createStub(ServiceInstance.class, SERVICE_INSTANCE);
      BlockingFuture<ServiceInstanceContent> result = new BlockingFuture<>();
      pbmServiceInstance.getContent(result);
      registerFuture(GET_PBM_CONTENT, result);
      return PHASES.phaseOnGetContentComplete();
   }

   public Phase phaseOnGetContentComplete() {
      pbmServiceInstanceContent = getUncheckedFutureResult(GET_PBM_CONTENT);
      complianceManagerMor = pbmServiceInstanceContent.getComplianceManager();
      pbmComplianceManager =
            (ComplianceManager) pbmClient.createStub(ComplianceManager.class,
                  complianceManagerMor);
      return PHASES.phaseCheckCompliance();
   }

   public Phase phaseCheckCompliance() {
      // With no spec, PBM is asked to run a fresh rollup check on the VM before the stored rollup
      // result is fetched.
      if (checkSpec == null) {
         ServerObjectRef pbmSor =
               Util.getSorObject(
                     ServerObjectRef.ObjectType.virtualMachine, vmId);

         BlockingFuture<RollupComplianceResult[]> rollupFuture =
               new BlockingFuture<>();
         pbmComplianceManager.checkRollupCompliance(
               Util.toArray(pbmSor),
               rollupFuture);
         registerFuture(CHECK_ROLLUP_COMPLIANCE, rollupFuture);
         return PHASES.phaseWaitForRollupComplianceResult();
      }

      boolean vmHomeInvoke = checkSpec.getVmHome();
      Set<String> disksInvoke = checkSpec.getDisks();
      // A null disk set and an empty disk set both count as no disks.
      boolean disksSpecified =
            disksInvoke != null && disksInvoke.isEmpty() == false;

      // If neither of the disk or vmhome sors to be checked are specified then
      // we just fetch the rollup compliance of the vm instead.
      if (disksSpecified == false && vmHomeInvoke == false) {
         // With an empty spec, no check is started at all. Only the rollup result already stored
         // for the VM is returned.
         return PHASES.phaseFetchRollupCompliance();
      }

      List<ServerObjectRef> sorList = new ArrayList<>();
      if (vmHomeInvoke) {
         // The VM home uses the same virtualMachine SOR that the rollup calls use.
         sorList.add(Util.getSorObject(
               ServerObjectRef.ObjectType.virtualMachine, vmId));
      }

      if (disksSpecified) {
         for (String disk : disksInvoke) {
            // TODO: Add validation for check whether the disk has proper
            // format(make sure unit number is specified)

            StringBuilder sb = new StringBuilder();
            // The disk SOR key is vmId, a colon, then the disk string as given. For example, vmId
            // "vm-42" and disk "2000" give "vm-42:2000".
            sb.append(vmId);
            sb.append(":");
            sb.append(disk);
            ServerObjectRef pbmSor =
                  Util.getSorObject(ServerObjectRef.ObjectType.virtualDiskId,
                        sb.toString());

            sorList.add(pbmSor);
         }
      }

      BlockingFuture<ComplianceResult[]> future = new BlockingFuture<>();
      // The ProfileId[] is provided as null which invokes pbm to select the
      // effective profile of each vm/vdisk sors specified
      pbmComplianceManager.checkCompliance(
            sorList.toArray(new ServerObjectRef[sorList.size()]),
            null, future);
      registerFuture(CHECK_COMPLIANCE, future);
      // The checkCompliance results are only awaited here. The returned Info always comes from the
      // later rollup fetch.
      return PHASES.phaseWaitForCheckComplianceResults();
   }

   /**
    * An empty or null result is only logged. The flow still goes on to fetch the rollup, so a
    * check that returns nothing does not fail the activity.
    */
   public Phase phaseWaitForCheckComplianceResults() {
      // We are not going to do anything with this result
      final ComplianceResult[] complianceResultFuture = getUncheckedFutureResult(CHECK_COMPLIANCE);
      if (ArrayUtils.isEmpty(complianceResultFuture))
         logger
               .debug("checkCompliance on specified entities returned no results.");
      // Once the results are ready we go ahead with rollupcompliance check
      return PHASES.phaseFetchRollupCompliance();
   }

   /**
    * An empty rollup check result finishes with no Info. Otherwise the results here are dropped,
    * and the stored rollup is fetched again so that both paths end in the same phase.
    */
   public Phase phaseWaitForRollupComplianceResult() {
      final RollupComplianceResult[] rollupComplianceResultFuture = getUncheckedFutureResult(CHECK_ROLLUP_COMPLIANCE);
      if (ArrayUtils.isEmpty(rollupComplianceResultFuture))
         return finish();

      return PHASES.phaseFetchRollupCompliance();
   }

   /**
    * The fetch always targets the whole VM, whatever disks were checked, so the Info describes the
    * VM rollup and not individual disks.
    */
   public Phase phaseFetchRollupCompliance() {
      ServerObjectRef pbmSor =
            Util.getSorObject(
                  ServerObjectRef.ObjectType.virtualMachine, vmId);

      BlockingFuture<RollupComplianceResult[]> rollupFuture =
            new BlockingFuture<>();
      pbmComplianceManager
            .fetchRollupComplianceResult(Util.toArray(pbmSor), rollupFuture);
      registerFuture(FETCH_ROLLUP_COMPLIANCE, rollupFuture);
      return PHASES.phaseFetchRollupComplianceResult();
   }

   public Phase phaseFetchRollupComplianceResult() {
      RollupComplianceResult[] rollupComplianceResults =
            getUncheckedFutureResult(FETCH_ROLLUP_COMPLIANCE);
      // A null or empty response finishes the activity without a value, not with an error.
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
      // A new converter is created on every call. No converter state is shared between activities.
      RollupComplianceToInfoConverter function =
            new RollupComplianceToInfoConverter();
      return function.apply(rollupComplianceResult);
   }
}
