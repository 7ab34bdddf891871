package com.vmware.vsphereshim.impl.spbm.storage.policies.compliance;

import com.google.common.base.Function;
import com.google.common.base.Predicate;
import com.google.common.collect.Iterables;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.vmware.activity.TransientActivity;
import com.vmware.activity.toolkit.simple.Phase;
import com.vmware.activity.toolkit.simple.Phases;
import com.vmware.activity.toolkit.simple.SimpleActivity;
import com.vmware.vapi.bindings.LocalizableMessageFactory;
import com.vmware.vapi.core.ExecutionContext;
import com.vmware.vapi.std.LocalizableMessage;
import com.vmware.vapi.std.errors.ArgumentLocations;
import com.vmware.vapi.std.errors.InvalidArgument;
import com.vmware.vapi.std.errors.UnableToAllocateResource;
import com.vmware.vcenter.common.util.VapiUtil;
import com.vmware.vcenter.storage.policies.compliance.VMTypes;
import com.vmware.vim.binding.pbm.ServerObjectRef;
import com.vmware.vim.binding.pbm.ServiceInstance;
import com.vmware.vim.binding.pbm.ServiceInstanceContent;
import com.vmware.vim.binding.pbm.compliance.ComplianceManager;
import com.vmware.vim.binding.pbm.compliance.ComplianceResult;
import com.vmware.vim.binding.pbm.compliance.RollupComplianceResult;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.vmomi.client.Client;
import com.vmware.vim.vmomi.core.impl.BlockingFuture;
import com.vmware.vsphereshim.lib.VlsiUtil;
import com.vmware.vsphereshim.lib.spbm.ErrorLib;
import com.vmware.vsphereshim.lib.spbm.MessageLib;
import com.vmware.vsphereshim.lib.spbm.Util;
import com.vmware.vsphereshim.lib.spbm.filters.compliance.StatusTypeFilter;
import com.vmware.vsphereshim.lib.spbm.functions.RollupComplianceToQueryByComplianceSummary;
import com.vmware.vsphereshim.lib.spbm.model.compliance.VapiComplianceStatus;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.ArrayUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Activity to find VMs which match the compliance status filter.
 */
@TransientActivity
public class QueryByComplianceStatusActivity extends SimpleActivity<Map<String, VMTypes.Info>> {

   private static final LocalizableMessageFactory messageFactory =
         MessageLib.getMessageFactory();
   private final static Logger logger = LoggerFactory.getLogger(QueryByComplianceStatusActivity.class);
   /**
    * Each phase method returns a call on PHASES to name the phase that runs next.
    */
   private final static QueryByComplianceStatusActivity PHASES = Phases
         .of(QueryByComplianceStatusActivity.class);
   private final static String SERVICE_INSTANCE = "ServiceInstance";
   private final static String GET_PBM_CONTENT = "PbmServiceContent";
   private final static String FETCH_ROLLUP_COMPLIANCE = "FetchRollupCompliance";
   private final static int RESULT_LIMIT = 1000;

   private Client pbmVlsiClient;
   private VlsiUtil vimVlsiUtil;
   private ServiceInstanceContent pbmServiceInstanceContent;
   private ManagedObjectReference complianceManagerMoref;
   private ComplianceManager pbmComplianceManager;
   private VMTypes.FilterSpec filter;
   private List<String> validFilterStatuses;

   /**
    * Default Constructor.
    */
   public QueryByComplianceStatusActivity() {
   }

   /**
    * Construct an activity with the PBM vlsi client, execution context and the FilterSpec
    * object which contains the status based filter.
    *
    * @param pbmClient        The pbm vlsi client
    * @param vlsiUtil         The vim vlsi util
    * @param executionContext vAPI core execution context
    * @param filter           The FilterSpec object which contains the status based filter
    */
   public QueryByComplianceStatusActivity(final Client pbmClient, final VlsiUtil vlsiUtil,
         final ExecutionContext executionContext, final VMTypes.FilterSpec filter) {
      super(VapiUtil.getHandle(executionContext), VapiUtil.newEntityId());
      this.pbmVlsiClient = pbmClient;
      this.vimVlsiUtil = vlsiUtil;
      this.filter = filter;
   }

   /**
    * Beginning of the phase where we fetch the pbm service content.
    *
    * @return The next phase
    */
   @Override
   public Phase phaseBegin() {
      logger.trace("In phase Begin");
      ServiceInstance pbmServiceInstance =
            pbmVlsiClient.createStub(ServiceInstance.class, SERVICE_INSTANCE);
      BlockingFuture<ServiceInstanceContent> result = new BlockingFuture<ServiceInstanceContent>();
      pbmServiceInstance.getContent(result);
      // The content is read back by this same name in phaseOnGetContentComplete.
      registerFuture(GET_PBM_CONTENT, result);
      return PHASES.phaseOnGetContentComplete();
   }

   /**
    * Store the service instance content object.
    *
    * @return The next phase
    */
   public Phase phaseOnGetContentComplete() {
      logger.trace("In phase phaseOnGetContentComplete");
      pbmServiceInstanceContent =
            getUncheckedFutureResult(GET_PBM_CONTENT);
      return PHASES.phaseCheckForApiSupport();
   }

   /**
    * Check if the QueryByComplianceStatus API is supported on the current version of vCenter.
    *
    * @return The next phase
    */
   public Phase phaseCheckForApiSupport() {
      logger.trace("In phase phaseCheckForApiSupport");
      complianceManagerMoref = pbmServiceInstanceContent.getComplianceManager();
      pbmComplianceManager =
            pbmVlsiClient.createStub(ComplianceManager.class, complianceManagerMoref);

      /*
       * We use the presence of replication manager in the service instance content object as an
       * indirect method to establish whether the API is supported on the vCenter or not.
       */
      ManagedObjectReference replicationManager =
            pbmServiceInstanceContent.getReplicationManager();
      // Without a replication manager the call finishes with an Unsupported error before any
      // compliance query is issued.
      if (replicationManager == null) {
         logger.info("QueryByComplianceStatus is not supported for the vCenter version that you are using");
         return finish(ErrorLib.createUnsupported());
      }
      return PHASES.phaseQueryByStatus();
   }

   /**
    * Loop through all types of compliance status which match the given filter and call the
    * QueryByRollupComplianceStatus api for each status.
    *
    * @return The next phase
    */
   public Phase phaseQueryByStatus() {
      logger.trace("In phase phaseQueryByStatus");
      try {
         // The list is created before populateValidStatuses runs, because that method appends to
         // this field rather than returning a list.
         validFilterStatuses = new ArrayList<String>();
         populateValidStatuses(filter.getStatus());
      } catch (InvalidArgument ex) {
         return finish(ex);
      }
      // One query is issued per mapped status, and each future is registered under the status
      // string. phaseProcessQueryByStatus reads them back by iterating the same list.
      for (String status : validFilterStatuses) {
         doQueryCall(status);
      }
      return PHASES.phaseProcessQueryByStatus();
   }

   /**
    * Process the results of calling the Pbm QueryByRollupComplianceStatus api.
    *
    * @return The next phase
    */
   public Phase phaseProcessQueryByStatus() {
      logger.trace("In phase phaseProcessQueryByStatus");
      // This is the union of the entities returned for all queried statuses.
      Set<ServerObjectRef> vmsWithMatchingRollup = new HashSet<ServerObjectRef>();
      for (String status : validFilterStatuses) {
         ServerObjectRef[] sors = getUncheckedFutureResult(status);
         if (ArrayUtils.isEmpty(sors)) {
            logger.info("No entities with status {}", status);
            continue;
         }
         for (ServerObjectRef sor : sors) {
            vmsWithMatchingRollup.add(sor);
         }
      }
      // If no status query returned anything, the call finishes with an empty map and
      // FetchRollupComplianceResult is never called.
      if (vmsWithMatchingRollup.isEmpty()) {
         return finish(Collections.<String, VMTypes.Info>emptyMap());
      }
      return PHASES.phaseCallFetchRollup(vmsWithMatchingRollup);
   }

   /**
    * Call FetchRollupComplianceResult api of Pbm.
    *
    * @param vmsWithMatchingRollup The union of list of VMs after calling Pbm
    *                              QueryByRollupComplianceStatus api for all the valid filter
    *                              status.
    * @return The next phase
    */
   public Phase phaseCallFetchRollup(
         final Set<ServerObjectRef> vmsWithMatchingRollup) {
      logger.trace("In phase phaseCallFetchRollup");
      BlockingFuture<RollupComplianceResult[]> fetchRollupComplianceStatus =
            new BlockingFuture<RollupComplianceResult[]>();
      int size = vmsWithMatchingRollup.size();
      logger.debug("vmsWithMatchingRollup.size() = " + size);
      logger.debug("vmsWithMatchingRollup = " + vmsWithMatchingRollup);

      Iterable<ServerObjectRef> relevantSors = vmsWithMatchingRollup;
      Set<String> filterVmsMoId = filter.getVms();
      // A null or empty VM set means no VM restriction, so every matching entity is kept.
      final boolean vmPresentInFilter = filterVmsMoId == null || filterVmsMoId.isEmpty() ? false : true;
      if (vmPresentInFilter) {
         // Filter VM ids are turned into MoIDs, because they are compared against ServerObjectRef
         // keys.
         final Set<String> filterVms = Sets.newHashSet(Iterables.transform(filterVmsMoId,new Function<String, String>() {
            @Override
            public String apply(String vm) {
               return vimVlsiUtil.idToMoid(vm);
            }
         }));
         // Iterables.filter is lazy, so the predicate runs only when the array is built below.
         relevantSors = Iterables.filter(vmsWithMatchingRollup, new Predicate<ServerObjectRef>() {
            @Override
            public boolean apply(ServerObjectRef sor) {
               String vmId = sor.getKey();
               return filterVms.contains(vmId);
            }
         });
      }
      ServerObjectRef[] sors = Iterables.toArray(relevantSors, ServerObjectRef.class);

      /*
       * No relevant results for the given filter
       */
      if (ArrayUtils.isEmpty(sors)) {
         logger.debug("No matching results for the given filter");
         return finish(Collections.<String, VMTypes.Info>emptyMap());
      }

      // The limit applies after the VM filter. For example, 5000 rollup matches narrowed to 10 VMs
      // proceed, while 1001 unfiltered matches fail with UnableToAllocateResource.
      if (sors.length > RESULT_LIMIT) {
         logger.error("Matching result set greater than RESULT_LIMIT: {}", RESULT_LIMIT);
         return finish(new UnableToAllocateResource());
      }

      pbmComplianceManager.fetchRollupComplianceResult(sors, fetchRollupComplianceStatus);
      registerFuture(FETCH_ROLLUP_COMPLIANCE, fetchRollupComplianceStatus);
      return PHASES.phaseProcessFetchRollup();
   }

   /**
    * Process the result of the execution of Pbm FetchRollupComplianceResult api.
    *
    * @return Next phase
    */
   public Phase phaseProcessFetchRollup() {
      logger.trace("In phase phaseProcessFetchRollup");
      RollupComplianceResult[] rollup =
            getUncheckedFutureResult(FETCH_ROLLUP_COMPLIANCE);
      int sizeOfResult = rollup.length;
      Iterable<RollupComplianceResult> relevantRollupResults = new ArrayList<RollupComplianceResult>();
      // Fetched results are kept only if they match one of the filter's statuses. Results from
      // every status are chained together with Iterables.concat.
      for (VMTypes.Status status : filter.getStatus()) {
         StatusTypeFilter statusTypeFilter =
               StatusTypeFilter.valueOf(status.toString());
         relevantRollupResults =
               Iterables.concat(relevantRollupResults,
                     Iterables.filter(Arrays.asList(rollup), statusTypeFilter));
      }
      // The map is sized for the full rollup count, which is an upper bound on the number of
      // entries it will hold.
      Map<String, VMTypes.Info> results = Maps.newHashMapWithExpectedSize(sizeOfResult);
      RollupComplianceToQueryByComplianceSummary converter = new RollupComplianceToQueryByComplianceSummary();
      for (RollupComplianceResult rcr : relevantRollupResults) {
         String vmId = rcr.getEntity().getKey();
         VMTypes.Info info = converter.apply(rcr);
         // A result that passes more than one status filter appears more than once in the
         // concatenation. Only the first entry for a VM is kept.
         if (!results.containsKey(vmId)) {
            results.put(vmId, info);
         }
      }
      return finish(results);
   }

   /**
    * Call QueryByRollupComplianceStatus api of Pbm for the given compliance status
    *
    * @param status Pbm compliance status
    */
   private void doQueryCall(final String status) {
      logger.trace("In  doQueryCall");
      // Status strings double as future names. They must stay distinct from each other and from
      // GET_PBM_CONTENT and FETCH_ROLLUP_COMPLIANCE.
      String futureName = status;
      BlockingFuture<ServerObjectRef[]> queryByRollupComplianceStatus =
            new BlockingFuture<ServerObjectRef[]>();
      pbmComplianceManager.queryByRollupComplianceStatus(status, queryByRollupComplianceStatus);
      registerFuture(futureName, queryByRollupComplianceStatus);
   }

   /**
    * Populate the valid compliance status list using the given filter compliance status
    *
    * @param filterStatus Filter which contains the VAPI compliance status
    * @throws InvalidArgument If the filterStatus contains no valid status.
    */
   private void populateValidStatuses(Set<VMTypes.Status> filterStatus)
         throws InvalidArgument {
      List<String> invalidStatus = new ArrayList<String>();
      for (VMTypes.Status status : filterStatus) {
         if (ArrayUtils.contains(VMTypes.Status.values(), status)) {
            VapiComplianceStatus vapiStatus =
                  VapiComplianceStatus.valueOf(status.name());
            ComplianceResult.ComplianceStatus complianceStatus =
                  Util.complianceStatusBiMap.inverse().get(vapiStatus);
            validFilterStatuses.add(complianceStatus.toString());
         } else {
            invalidStatus.add(status.toString());
         }
      }
      // The call fails only when no status could be mapped, and invalid statuses next to valid
      // ones are dropped silently. An empty filter status set also fails, with an empty invalid
      // list.
      if (validFilterStatuses == null || validFilterStatuses.isEmpty()) {
         LocalizableMessage msg =
               messageFactory.getLocalizableMessage("com.vmware.vcenter.storage.policies.compliance.invalid_status",
                     invalidStatus.toArray());
         ArgumentLocations data = new ArgumentLocations("filter.status", invalidStatus);
         throw new InvalidArgument(Arrays.<LocalizableMessage>asList(msg), data);
      }
   }
}
