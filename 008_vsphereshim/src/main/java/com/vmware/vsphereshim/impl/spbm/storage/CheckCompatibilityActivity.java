package com.vmware.vsphereshim.impl.spbm.storage;

import com.google.common.base.Function;
import com.google.common.collect.Iterables;
import com.google.common.collect.Sets;
import com.vmware.activity.TransientActivity;
import com.vmware.activity.toolkit.simple.Phase;
import com.vmware.activity.toolkit.simple.Phases;
import com.vmware.activity.toolkit.simple.SimpleActivity;
import com.vmware.vapi.bindings.LocalizableMessageFactory;
import com.vmware.vapi.core.ExecutionContext;
import com.vmware.vapi.std.errors.NotFound;
import com.vmware.vcenter.common.util.VapiUtil;
import com.vmware.vcenter.storage.PoliciesTypes;
import com.vmware.vim.binding.pbm.ServiceInstance;
import com.vmware.vim.binding.pbm.ServiceInstanceContent;
import com.vmware.vim.binding.pbm.placement.PlacementHub;
import com.vmware.vim.binding.pbm.placement.PlacementSolver;
import com.vmware.vim.binding.pbm.profile.ProfileId;
import com.vmware.vim.binding.vim.fault.NotAuthenticated;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.binding.vmodl.fault.InvalidArgument;
import com.vmware.vim.vmomi.client.Client;
import com.vmware.vim.vmomi.core.impl.BlockingFuture;
import com.vmware.vsphereshim.lib.VlsiUtil;
import com.vmware.vsphereshim.lib.spbm.ErrorLib;
import com.vmware.vsphereshim.lib.spbm.MessageLib;
import com.vmware.vsphereshim.lib.spbm.PbmVlsiUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutionException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Methods and fields for the {@link CheckCompatibilityActivity} activity.
 */
@TransientActivity
@SuppressWarnings("serial")
public class CheckCompatibilityActivity extends SimpleActivity<PoliciesTypes.CompatibilityInfo> {
   private static final LocalizableMessageFactory messageFactory = MessageLib.getMessageFactory();
   private static final Logger logger = LoggerFactory.getLogger(CheckCompatibilityActivity.class);

   private static final CheckCompatibilityActivity PHASES = Phases.of(CheckCompatibilityActivity.class);

   /*
    * Resource IDs to easily map the SDK Future to the correct resource
    * when the activity resumes.
    */
   private static final String SERVICE_INSTANCE = "ServiceInstance";
   /**
    * Key under which the getContent future is registered in phaseBegin and read back in
    * phaseGetContent; both uses must match.
    */
   private static final String GET_PBM_CONTENT = "PbmServiceContent";
   private static final String PLACEMENT_HUB_TYPE = "Datastore";
   private static final String QUERY_MATCHING_HUB = "queryMatchingHub";

   private PbmVlsiUtil pbmVlsiUtil;
   private VlsiUtil vlsiUtil;
   private Client vlsiClient;
   private Set<String> datastores;
   private String policy;
   private ServiceInstanceContent pbmServiceInstanceContent;
   private ManagedObjectReference placementSolverMoref;
   private PlacementSolver placementSolver;

   /**
    * Default constructor
    */
   public CheckCompatibilityActivity() {
   }

   /**
    * Primary constructor to create the activity.
    *
    * @param pbmVlsiUtil {@link PbmVlsiUtil} to get info from the {@link ExecutionContext}
    * @param vlsiUtil {@link VlsiUtil} to convert from/to VAPI/MOID
    * @param vlsiClient {@link Client} to make SPBM calls to retrieve the compatible datastores
    * @param executionContext {@link ExecutionContext} required for the {@link SimpleActivity}
    * @param datastores set of data stores.
    * @param policy storage policy identifier.
    */
   public CheckCompatibilityActivity(PbmVlsiUtil pbmVlsiUtil, VlsiUtil vlsiUtil, Client vlsiClient, ExecutionContext executionContext, Set<String> datastores,
                                     String policy) {
      // The policy id is the activity's entity id; it is also kept in the policy field for
      // building the ProfileId and the not-found error.
      super(VapiUtil.getHandle(executionContext), policy);
      this.vlsiClient = vlsiClient;
      this.policy = policy;
      this.pbmVlsiUtil = pbmVlsiUtil;
      this.vlsiUtil = vlsiUtil;
      this.datastores = datastores;
   }

   /*
    * Get the PlacementSolver reference.
    */
   public Phase phaseBegin() {
      // Get the PBM VLSI common stub for Service Instance
      final ServiceInstance pbmServiceInstance = vlsiClient.createStub(ServiceInstance.class, SERVICE_INSTANCE);

      // Create a future for the PBM ServiceInstance content and set the callback.
      final BlockingFuture<ServiceInstanceContent> result = new BlockingFuture<ServiceInstanceContent>();

      // Call getContent method to retrieve ServiceInstance attribute parameters
      pbmServiceInstance.getContent(result);

      // Register this sdk future with activity so it will automatically resume
      // on the callback completion phase when the result is available.
      registerFuture(GET_PBM_CONTENT, result);

      return PHASES.phaseGetContent();
   }

   /*
    * Launch the PlacementSolver.queryMatchingHub task to list all compatible datastores
    */
   public Phase phaseGetContent() {
      // No ExecutionException is caught here, so a getContent failure is not mapped by
      // getVapiErrorForDefaultPolicyInfo.
      pbmServiceInstanceContent = (ServiceInstanceContent) getUncheckedFutureResult(GET_PBM_CONTENT);
      placementSolverMoref = pbmServiceInstanceContent.getPlacementSolver();

      // Get the PBM VLSI common stub for PlacementSolver
      placementSolver = vlsiClient.createStub(PlacementSolver.class, placementSolverMoref);

      ProfileId profileId = new ProfileId();
      // The policy string is sent as given; an unknown id is reported by the solver as
      // InvalidArgument and mapped to NotFound below.
      profileId.setUniqueId(policy);

      BlockingFuture<PlacementHub[]> compatibleHubs = new BlockingFuture<PlacementHub[]>();
      // No hub list is passed; the requested datastores are applied locally in
      // convertPlacementHubsToSummary instead.
      placementSolver.queryMatchingHub(null, profileId, compatibleHubs);

      // Register this sdk future with activity so it will automatically resume
      // on the callback completion phase when the result is available.
      registerFuture(QUERY_MATCHING_HUB, compatibleHubs);

      return PHASES.phaseListCompatibleDatastores();
   }

   /*
    * Get result for PlacementSolver.queryMatchingHub task. If there are exceptions, they are
    * propagated to the handler.
    */
   public Phase phaseListCompatibleDatastores() {
      PlacementHub[] placementHubs;
      try {
         placementHubs = (PlacementHub[]) getFutureResult(QUERY_MATCHING_HUB);
      } catch (ExecutionException e) {
         // The PBM fault is the cause of the ExecutionException, so it is unwrapped before
         // mapping.
         return finish(getVapiErrorForDefaultPolicyInfo((e.getCause())));
      }

      PoliciesTypes.CompatibilityInfo compatibilityInfo = convertPlacementHubsToSummary(placementHubs);
      return finish(compatibilityInfo);
   }

   /**
    * Converts an array of pbm.placement.PlacementHub to CompatibilityInfo.
    *
    * @param placementHubs array to be converted.
    * @return CompatibilityInfo converted from pbm.placement.PlacementHub array.
    */
   private PoliciesTypes.CompatibilityInfo convertPlacementHubsToSummary(PlacementHub[] placementHubs) {
      PoliciesTypes.CompatibilityInfo compatibilityInfo = new PoliciesTypes.CompatibilityInfo();
      // A null answer gives an empty compatible list, never a null one.
      if (placementHubs == null) {
         compatibilityInfo.setCompatibleDatastores(Collections.<PoliciesTypes.CompatibleDatastoreInfo>emptyList());
         return compatibilityInfo;
      }

      // Requested VAPI ids are turned into MOIDs so they compare with hub ids; duplicates collapse
      // in the set.
      Set<String> filterDatastores = Sets.newHashSet(Iterables.transform(datastores, new Function<String, String>() {
         @Override
         public String apply(String datastore) {
            return vlsiUtil.idToMoid(datastore);
         }
      }));
      List<PoliciesTypes.CompatibleDatastoreInfo> compatibleDatastores = new ArrayList<PoliciesTypes.CompatibleDatastoreInfo>();

      // Select the compatible datastores
      for (PlacementHub placementHub : placementHubs) {
         // A hub counts only if it is of type Datastore and was requested. Example: requested {a,
         // b}, matching hubs a and c gives [a]. Output order follows the solver's hub order.
         if (placementHub.getHubType().equals(PLACEMENT_HUB_TYPE) && filterDatastores.contains(placementHub.getHubId())) {
            PoliciesTypes.CompatibleDatastoreInfo compatibleDatastoreInfo = new PoliciesTypes.CompatibleDatastoreInfo();
            // The returned datastore is the requested VAPI id that maps to the hub's MOID.
            compatibleDatastoreInfo.setDatastore(toRequestedId(placementHub.getHubId()));
            compatibleDatastores.add(compatibleDatastoreInfo);
         }
      }

      compatibilityInfo.setCompatibleDatastores(compatibleDatastores);

      return compatibilityInfo;
   }

   /**
    * Returns the requested datastore id whose MOID equals the given hub id.
    *
    * @param hubId MOID of the placement hub.
    * @return the requested VAPI id, or the hub id if none matches.
    */
   private String toRequestedId(String hubId) {
      for (String datastore : datastores) {
         if (hubId.equals(vlsiUtil.idToMoid(datastore))) {
            return datastore;
         }
      }
      return hubId;
   }

   /**
    * Converts {@link InvalidArgument} thrown from VLSI calls to NotFound VAPI error.
    *
    * @param t throwable to be converted
    * @return {@link NotFound} VAPI error or the Throwable itself
    */
   private Throwable getVapiErrorForDefaultPolicyInfo(final Throwable t) {
      // InvalidArgument is reported as the policy not being found; NotAuthenticated becomes an
      // unauthenticated error; other faults pass through unchanged.
      if (t instanceof InvalidArgument) {
         logger.error("NotFound {}", policy);
         return ErrorLib.convertToVapiError((InvalidArgument) t,
                                            NotFound.class,
                                            "com.vmware.api.vcenter.storage.policy.not_found", policy);
      } else if (t instanceof NotAuthenticated) {
         return ErrorLib.createUnauthenticated();
      } else {
         return t;
      }
   }
}
