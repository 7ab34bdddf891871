package com.vmware.vsphereshim.impl.spbm.storage;

import com.google.common.collect.Lists;
import com.vmware.activity.TransientActivity;
import com.vmware.activity.toolkit.simple.Phase;
import com.vmware.activity.toolkit.simple.Phases;
import com.vmware.activity.toolkit.simple.SimpleActivity;
import com.vmware.vapi.bindings.LocalizableMessageFactory;
import com.vmware.vapi.core.ExecutionContext;
import com.vmware.vapi.std.errors.UnableToAllocateResource;
import com.vmware.vcenter.common.util.VapiUtil;
import com.vmware.vcenter.storage.PoliciesTypes;
import com.vmware.vim.binding.pbm.ServiceInstance;
import com.vmware.vim.binding.pbm.ServiceInstanceContent;
import com.vmware.vim.binding.pbm.profile.Profile;
import com.vmware.vim.binding.pbm.profile.ProfileId;
import com.vmware.vim.binding.pbm.profile.ProfileManager;
import com.vmware.vim.binding.pbm.profile.ResourceType;
import com.vmware.vim.binding.pbm.profile.ResourceTypeEnum;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.vmomi.client.Client;
import com.vmware.vim.vmomi.core.impl.BlockingFuture;
import com.vmware.vsphereshim.lib.spbm.MessageLib;
import com.vmware.vsphereshim.lib.spbm.PbmVlsiUtil;
import com.vmware.vsphereshim.lib.spbm.policy.functions.ProfileToPolicySummary;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutionException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Methods and fields for the {@link PoliciesListActivity} activity.
 *
 * Provide a filter in order to obtain only the storage policies contained in that filter. If the
 * filter has no policies, then all storage requirement policies will be returned. The filter should
 * be an object containing a set of storage policies.
 */
@TransientActivity
@SuppressWarnings("serial")
public class PoliciesListActivity extends SimpleActivity<List<PoliciesTypes.Summary>> {
   private static final LocalizableMessageFactory messageFactory = MessageLib.getMessageFactory();
   private static final Logger logger = LoggerFactory.getLogger(PoliciesListActivity.class);

   private static final PoliciesListActivity PHASES = Phases.of(PoliciesListActivity.class);

   /**
    * Category passed to queryProfile, so only requirement profiles are listed.
    */
   private static final String PROFILE_CATEGORY = "REQUIREMENT";

   /*
    * Resource IDs to easily map the SDK Future to the correct resource
    * when the activity resumes.
    */
   private static final String SERVICE_INSTANCE = "ServiceInstance";
   private static final String GET_PBM_CONTENT = "PbmServiceContent";
   private static final String QUERY_PROFILE = "queryProfile";
   private static final String RETRIEVE_CONTENT = "retrieveContent";

   /**
    * Upper bound on the number of profile ids queryProfile may return before the listing is
    * refused.
    */
   private static final int RESULT_LIMIT = 1024;

   private Client vlsiClient;
   private PoliciesTypes.FilterSpec filter;
   private PbmVlsiUtil vlsiUtil;

   private ServiceInstanceContent pbmServiceInstanceContent;
   private ManagedObjectReference profileManagerMoref;
   private ProfileManager pbmProfileManager;

   /**
    * Default constructor
    */
   public PoliciesListActivity() {
   }

   /**
    * Primary constructor to create the activity.
    *
    * @param vlsiUtil {@link PbmVlsiUtil} to get info from the {@link ExecutionContext}
    * @param vlsiClient {@link Client} to make SPBM calls to retrieve the list of Storage Policies
    * @param executionContext {@link ExecutionContext} required for the {@link SimpleActivity}
    * @param filter {@link PoliciesTypes.FilterSpec} containing a set of Storage Policies to filter by
    */
   public PoliciesListActivity(PbmVlsiUtil vlsiUtil, Client vlsiClient, ExecutionContext executionContext,
                               PoliciesTypes.FilterSpec filter) {
      // A list has no single target entity, so a fresh entity id is generated.
      super(VapiUtil.getHandle(executionContext), VapiUtil.newEntityId());
      this.vlsiUtil = vlsiUtil;
      this.vlsiClient = vlsiClient;
      this.filter = filter;
   }

   /*
    * Get the ProfileManager reference.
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

      return PHASES.phaseOnGetContentComplete();
   }

   /*
    * Launch the ProfileManager.queryProfile task to list all applicable ProfileIds
    * given a category.
    */
   public Phase phaseOnGetContentComplete() {
      pbmServiceInstanceContent = (ServiceInstanceContent) getUncheckedFutureResult(GET_PBM_CONTENT);
      profileManagerMoref = pbmServiceInstanceContent.getProfileManager();

      // Get the PBM VLSI common stub for Profile Manager
      pbmProfileManager = vlsiClient.createStub(ProfileManager.class, profileManagerMoref);

      // Query the requirement profiles of the storage resource type.
      final BlockingFuture<ProfileId[]> queryProfileResult = new BlockingFuture<ProfileId[]>();
      pbmProfileManager.queryProfile(new ResourceType(ResourceTypeEnum.STORAGE.toString()), PROFILE_CATEGORY, queryProfileResult);
      registerFuture(QUERY_PROFILE, queryProfileResult);

      return PHASES.phaseOnQueryProfileComplete();
   }

   /*
    * Launch the ProfileManager.retrieveContent task if Profiles exist
    */
   public Phase phaseOnQueryProfileComplete() {
      // No ExecutionException is caught here, so a queryProfile failure is not mapped to a VAPI
      // error.
      final ProfileId[] profiles = (ProfileId[]) getUncheckedFutureResult(QUERY_PROFILE);
      final List<ProfileId> profilesForRetrieveContent = getValidPolicies(Arrays.asList(profiles));
      // Nothing left after filtering finishes with an empty list and skips retrieveContent.
      if (profilesForRetrieveContent.isEmpty()) {
         return finish(Collections.<PoliciesTypes.Summary>emptyList());
      }
      // The limit applies to the unfiltered count. For example, 1025 requirement profiles with a
      // filter matching two still finish with UnableToAllocateResource, while an empty filtered
      // result returns before this check.
      if (profiles.length > RESULT_LIMIT) {
         return finish(
                 new UnableToAllocateResource());
      }

      final BlockingFuture<Profile[]> retrieveContentResult = new BlockingFuture<Profile[]>();
      // Only the filtered ids are retrieved.
      pbmProfileManager.retrieveContent(profilesForRetrieveContent.toArray(new ProfileId[profilesForRetrieveContent.size()]),
                                        retrieveContentResult);
      registerFuture(RETRIEVE_CONTENT, retrieveContentResult);

      return PHASES.phaseOnRetrieveContentComplete();
   }

   /*
    * Convert the retrieved Profile objects to a list of policy summaries to be returned by the VAPI call.
    */
   public Phase phaseOnRetrieveContentComplete() {
      final Profile[] retrieveContent;
      try {
         retrieveContent = (Profile[]) getFutureResult(RETRIEVE_CONTENT);
      } catch (ExecutionException e) {
         // The failure cause is passed on without conversion to a VAPI error.
         return finish(e.getCause());
      }
      List<PoliciesTypes.Summary> summaries = convertProfileListToSummary(retrieveContent);
      return finish(summaries);
   }

   /**
    * Converts list of SDK Profile objects to a list of valid Storage Policies.
    *
    * @param profiles list of SDK Profile objects.
    * @return list of NamedRequirementProfile as a list of PoliciesTypes.Summary.
    */
   private List<PoliciesTypes.Summary> convertProfileListToSummary(Profile[] profiles) {
      final ProfileToPolicySummary function = new ProfileToPolicySummary();

      // Lists.transform returns a lazy view, so ProfileToPolicySummary runs each time an element
      // is read.
      return Lists.transform(Arrays.asList(profiles), function);
   }

   /**
    * Filters the SDK ProfileIds to those whose ID is among the filter's policies.
    * If the filter has no policies, all ProfileIds are returned.
    * @param profiles list of SDK ProfileId.
    * @return filtered list of ProfileId.
    */
   private List<ProfileId> getValidPolicies(final List<ProfileId> profiles) {
      Set<String> filterPolicies = filter.getPolicies();
      // A null or empty policy set means no filtering.
      if (filterPolicies == null || filterPolicies.isEmpty()) {
         return profiles;
      }

      List<ProfileId> policies = new ArrayList<ProfileId>();
      for (ProfileId profile : profiles) {
         // Matching is by unique id; filter entries with no matching profile are skipped without
         // error.
         if (filterPolicies.contains(profile.getUniqueId())) {
            policies.add(profile);
         }
      }

      return policies;
   }
}
