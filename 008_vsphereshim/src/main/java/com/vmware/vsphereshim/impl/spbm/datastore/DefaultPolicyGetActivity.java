package com.vmware.vsphereshim.impl.spbm.datastore;

import com.vmware.activity.TransientActivity;
import com.vmware.activity.toolkit.simple.Phase;
import com.vmware.activity.toolkit.simple.Phases;
import com.vmware.activity.toolkit.simple.SimpleActivity;
import com.vmware.vapi.bindings.LocalizableMessageFactory;
import com.vmware.vapi.core.ExecutionContext;
import com.vmware.vapi.std.errors.NotFound;
import com.vmware.vcenter.common.util.VapiUtil;
import com.vmware.vim.binding.pbm.ServiceInstance;
import com.vmware.vim.binding.pbm.ServiceInstanceContent;
import com.vmware.vim.binding.pbm.fault.NonExistentHubs;
import com.vmware.vim.binding.pbm.placement.PlacementHub;
import com.vmware.vim.binding.pbm.profile.DefaultProfileInfo;
import com.vmware.vim.binding.pbm.profile.ProfileManager;
import com.vmware.vim.binding.vim.fault.NotAuthenticated;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.vmomi.client.Client;
import com.vmware.vim.vmomi.core.impl.BlockingFuture;
import com.vmware.vsphereshim.lib.spbm.ErrorLib;
import com.vmware.vsphereshim.lib.spbm.MessageLib;
import com.vmware.vsphereshim.lib.spbm.Util;

import java.util.concurrent.ExecutionException;

import org.apache.commons.lang3.ArrayUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Methods and fields for the {@link DefaultPolicyGetActivity} activity.
 * The activity is used to retrieve the default datastore policy based on the given datastore ID.
 */
@TransientActivity
@SuppressWarnings("serial")
public class DefaultPolicyGetActivity extends SimpleActivity<String> {
   private static final LocalizableMessageFactory messageFactory = MessageLib.getMessageFactory();
   private static final Logger logger = LoggerFactory.getLogger(DefaultPolicyGetActivity.class);

   /**
    * Used only to name the next phase: each phase method returns one of the calls made on this
    * instance.
    */
   private static final DefaultPolicyGetActivity PHASES = Phases.of(DefaultPolicyGetActivity.class);

   /*
    * Resource IDs to easily map the SDK Future to the correct resource
    * when the activity resumes.
    */
   private static final String SERVICE_INSTANCE = "ServiceInstance";
   /**
    * Key under which the getContent future is registered in phaseBegin and read back in the next
    * phase; both uses must match.
    */
   private static final String GET_PBM_CONTENT = "PbmServiceContent";
   private static final String PLACEMENT_HUB_TYPE = "Datastore";
   private static final String QUERY_DRP = "queryDefaultRequirementPolicy";

   private Client pbmVlsiClient;
   private ServiceInstanceContent pbmServiceInstanceContent;
   private ManagedObjectReference profileManagerMoref;
   private ProfileManager pbmProfileManager;

   /**
    * Default constructor
    */
   public DefaultPolicyGetActivity() {
   }

   /**
    * Primary constructor to create the activity.
    *
    * @param pbmVlsiClient Client to be used for communicating with PBM
    * @param executionContext VAPI execution context
    * @param datastoreId datastore VAPI id
    */
   public DefaultPolicyGetActivity(Client pbmVlsiClient, ExecutionContext executionContext, String datastoreId) {
      // The datastore id becomes the activity's entity id, which later phases read back through
      // getEntityId() as the placement hub id and in the not-found error.
      super(VapiUtil.getHandle(executionContext), datastoreId);
      this.pbmVlsiClient = pbmVlsiClient;
   }

   /*
    * Launch the ServiceInstance.getContent task to get ProfileManager.
    */
   public Phase phaseBegin() {
      // Get the PBM VLSI common stub for Service Instance
      final ServiceInstance pbmServiceInstance = pbmVlsiClient.createStub(ServiceInstance.class, SERVICE_INSTANCE);

      // Create a future for the PBM ServiceInstance content and set the callback.
      final BlockingFuture<ServiceInstanceContent> result = new BlockingFuture<ServiceInstanceContent>();

      // Call getContent method to retrieve ServiceInstance attribute parameters
      pbmServiceInstance.getContent(result);

      // Register this sdk future with activity so it will automatically resume
      // on the callback completion phase when the result is available.
      registerFuture(GET_PBM_CONTENT, result);

      return PHASES.phaseOnGetContentComplete();
   }

   /*
    * Launch the ProfileManager.queryDefaultRequirementProfiles task
    */
   public Phase phaseOnGetContentComplete() {
      // Unlike the query phase, no ExecutionException is caught here, so a getContent failure is
      // not mapped by getVapiErrorForDefaultPolicy.
      pbmServiceInstanceContent = (ServiceInstanceContent) getUncheckedFutureResult(GET_PBM_CONTENT);
      profileManagerMoref = pbmServiceInstanceContent.getProfileManager();

      // Get the PBM VLSI common stub for Profile Manager
      pbmProfileManager = pbmVlsiClient.createStub(ProfileManager.class, profileManagerMoref);

      // The hub id is the entity id, which DefaultPolicyImpl has already converted to a MOID.
      final PlacementHub placementHub = new PlacementHub(PLACEMENT_HUB_TYPE, getEntityId());

      final BlockingFuture<DefaultProfileInfo[]> drpResult = new BlockingFuture<DefaultProfileInfo[]>();
      // Exactly one hub is queried, so the result is read as having at most one entry.
      pbmProfileManager.queryDefaultRequirementProfiles(Util.toArray(placementHub), drpResult);
      registerFuture(QUERY_DRP, drpResult);
      return PHASES.phaseQueryDefaultRequirementProfiles();
   }

   /*
    * Get result for ProfileManager.queryDefaultRequirementProfiles task. If there are exceptions, they are
    * propagated to the handler.
    */
   public Phase phaseQueryDefaultRequirementProfiles() {
      DefaultProfileInfo[] defaultProfileInfo;
      try {
         defaultProfileInfo = (DefaultProfileInfo[]) getFutureResult(QUERY_DRP);
      } catch (ExecutionException e) {
         // The PBM fault is the cause of the ExecutionException, so it is unwrapped before
         // mapping.
         return finish(getVapiErrorForDefaultPolicy(e.getCause()));
      }
      final String policy = convertDefaultProfileToResult(defaultProfileInfo);

      return finish(policy);
   }

   /**
    * Converts a {@link DefaultProfileInfo} array to a single policy ID.
    * @param defaultProfileInfo array of {@link DefaultProfileInfo} with one element.
    * @return String ID of default policy for a datastore.
    */
   private String convertDefaultProfileToResult(final DefaultProfileInfo[] defaultProfileInfo) {
      // A null or empty answer finishes the activity with a null policy rather than an error.
      if (ArrayUtils.isEmpty(defaultProfileInfo)) {
         return null;
      }

      // Only the first entry is read, matching the single hub sent in the query.
      DefaultProfileInfo profile = defaultProfileInfo[0];
      String policy = null;

      // A datastore without a default profile also yields null.
      if (profile.getDefaultProfile() != null) {
         policy = profile.getDefaultProfile().getProfileId().getUniqueId();
      }

      return policy;
   }

   /**
    * Helper function to convert a DefaultPolicyInfo exception to a proper VAPI error.
    *
    * @param t throwable
    * @return converted VAPI exception
    */
   private Throwable getVapiErrorForDefaultPolicy(final Throwable t) {
      // NonExistentHubs becomes NotFound carrying the datastore id, NotAuthenticated becomes an
      // unauthenticated error, and any other fault is passed on unchanged.
      if (t instanceof NonExistentHubs) {
         logger.debug("Datastore specified is invalid {}", getEntityId());
         return ErrorLib.convertToVapiError((NonExistentHubs) t,
                                            NotFound.class,
                                            "com.vmware.api.vcenter.datastore_not_valid",
                                            getEntityId());
      } else if (t instanceof NotAuthenticated) {
         return ErrorLib.createUnauthenticated();
      } else {
         return t;
      }
   }
}
