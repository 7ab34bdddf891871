/*
 * Finds the VMs and disks associated with one storage policy as a chain of asynchronous phases.
 * The first phase fetches the PBM service content. The next creates a profile manager stub and
 * queries entities associated with the policy id, and the last step groups the results by VM
 * through VmHelper. Each phase registers a future under a string key and returns the next phase,
 * which reads that future by the same key. The profile manager stub is kept in a field so a later
 * phase can reuse it. When nothing is associated, the policy's content is retrieved only to tell
 * an unknown policy (NotFound) from a policy with no VMs (empty map).
 */
package com.vmware.vsphereshim.impl.spbm.storage.policies;

import com.vmware.activity.TransientActivity;
import com.vmware.activity.toolkit.simple.Phase;
import com.vmware.activity.toolkit.simple.Phases;
import com.vmware.activity.toolkit.simple.SimpleActivity;
import com.vmware.vapi.core.ExecutionContext;
import com.vmware.vapi.std.errors.NotFound;
import com.vmware.vcenter.common.util.VapiUtil;
import com.vmware.vcenter.storage.policies.VMTypes;
import com.vmware.vim.binding.pbm.ServerObjectRef;
import com.vmware.vim.binding.pbm.ServiceInstance;
import com.vmware.vim.binding.pbm.ServiceInstanceContent;
import com.vmware.vim.binding.pbm.profile.Profile;
import com.vmware.vim.binding.pbm.profile.ProfileId;
import com.vmware.vim.binding.pbm.profile.ProfileManager;
import com.vmware.vim.binding.vim.fault.NotAuthenticated;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.binding.vmodl.fault.InvalidArgument;
import com.vmware.vim.vmomi.client.Client;
import com.vmware.vim.vmomi.core.impl.BlockingFuture;
import com.vmware.vsphereshim.lib.spbm.ErrorLib;
import com.vmware.vsphereshim.lib.spbm.Util;

import java.util.Collections;
import java.util.Map;
import java.util.concurrent.ExecutionException;

@TransientActivity
public class VmGetActivity extends SimpleActivity<Map<String, VMTypes.Info>> {
   /**
    * Each phase names its successor by calling the matching method on this object in its return
    * statement.
    */
   private static final VmGetActivity PHASES = (VmGetActivity)Phases.of(VmGetActivity.class);

   private static final String SERVICE_INSTANCE = "ServiceInstance";
   private static final String GET_PBM_CONTENT = "PbmServiceContent";
   private static final String QUERY_ASSOCIATED_ENTITY = "queryAssociatedEntity";
   private static final String RETRIEVE_CONTENT = "retrieveContent";
   private Client pbmVlsiClient;
   private ServiceInstanceContent pbmServiceInstanceContent;
   private ManagedObjectReference profileManagerMoref;
   private ProfileManager pbmProfileManager;

   public VmGetActivity() {
   }

   public VmGetActivity(final Client pbmClient, final ExecutionContext executionContext, final String policy) {
      // The policy id is handed to the superclass, and later phases read it back through
      // getEntityId() as the profile id.
      super(VapiUtil.getHandle(executionContext), policy);
      this.pbmVlsiClient = pbmClient;
   }

   public Phase phaseBegin() {
      ServiceInstance pbmServiceInstance = (ServiceInstance)this.pbmVlsiClient.createStub(ServiceInstance.class, SERVICE_INSTANCE);
      BlockingFuture<ServiceInstanceContent> result = new BlockingFuture<>();
      // The content arrives asynchronously in result; registering it under GET_PBM_CONTENT is what
      // lets the next phase read it.
      pbmServiceInstance.getContent(result);
      this.registerFuture(GET_PBM_CONTENT, result);
      return PHASES.phaseOnGetContentComplete();
   }

   public Phase phaseOnGetContentComplete() {
      this.pbmServiceInstanceContent = (ServiceInstanceContent)getUncheckedFutureResult(GET_PBM_CONTENT);

      // The profile manager reference from the service content is needed to build the stub that
      // every later call uses.
      this.profileManagerMoref = this.pbmServiceInstanceContent.getProfileManager();
      this.pbmProfileManager = (ProfileManager)this.pbmVlsiClient.createStub(ProfileManager.class, this.profileManagerMoref);
      BlockingFuture<ServerObjectRef[]> queryAssociatedEntityResult = new BlockingFuture<>();

      this.pbmProfileManager.queryAssociatedEntity(new ProfileId(getEntityId()), null, queryAssociatedEntityResult);
      this.registerFuture(QUERY_ASSOCIATED_ENTITY, queryAssociatedEntityResult);
      return PHASES.phaseOnQueryAssociatedEntityComplete();
   }

   public Phase phaseOnQueryAssociatedEntityComplete() {
      ServerObjectRef[] soRefs = (ServerObjectRef[])this.getUncheckedFutureResult(QUERY_ASSOCIATED_ENTITY);
      Map<String, VMTypes.Info> result;
      try {
         // A disk key without a colon makes the conversion throw InvalidArgument, which ends the
         // activity with an error.
         result = VmHelper.convertSorRefsToInfo(soRefs);
      } catch (InvalidArgument e) {
         return finish(new com.vmware.vapi.std.errors.Error());
      }
      // No associated entities: check that the policy itself exists
      if (result.isEmpty()) {
         BlockingFuture<Profile[]> retrieveContentResult = new BlockingFuture<>();
         // The returned profiles are not used: this call exists only so a failure can show whether
         // the policy exists.
         this.pbmProfileManager.retrieveContent(Util.toArray(new ProfileId[]{new ProfileId(getEntityId())}), retrieveContentResult);
         this.registerFuture(RETRIEVE_CONTENT, retrieveContentResult);
         return PHASES.phaseOnRetrieveContentComplete();
      }
      return finish(result);
   }

   public Phase phaseOnRetrieveContentComplete() {
      try {
         // The value is discarded; only an ExecutionException matters, and its cause is mapped to
         // an API error.
         getFutureResult(RETRIEVE_CONTENT);
      } catch (ExecutionException e) {
         return finish(getVapiErrorForVmGet(e.getCause()));
      }
      // The policy exists but has no associated entities, so the result is an empty map rather
      // than an error.
      return finish(Collections.emptyMap());
   }


   /**
    * Maps InvalidArgument to NotFound carrying the policy id, and NotAuthenticated to an
    * unauthenticated error. Any other cause is returned unchanged.
    */
   private Throwable getVapiErrorForVmGet(Throwable t) {
      if (t instanceof InvalidArgument) {
         return ErrorLib
               .convertToVapiError((InvalidArgument) t,
                     NotFound.class,
                     "com.vmware.api.vcenter.storage.policy.not_found",
                     getEntityId());
      } else if (t instanceof NotAuthenticated) {
         return ErrorLib.createUnauthenticated();
      } else {
         return t;
      }
   }

}
