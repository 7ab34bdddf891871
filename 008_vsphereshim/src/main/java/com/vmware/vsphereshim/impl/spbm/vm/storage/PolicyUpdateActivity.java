/*
 * Applies a storage policy change to a VM as a chain of asynchronous phases: read the VM's current
 * config, build a ConfigSpec that sets profiles on VM home and the requested disks, start a
 * reconfigure task, and wait for it through the task monitor. Each phase registers a future under
 * a string key and names the next phase, which reads that future, so the key constants tie
 * consecutive phases together. If the task fails with a SystemError whose reason mentions pbm,
 * further phases list PBM storage profiles. They report policy-not-found when the spec names an ID
 * that PBM does not have, and otherwise report the original failure.
 */
package com.vmware.vsphereshim.impl.spbm.vm.storage;

import com.google.common.base.Function;
import com.google.common.base.Predicates;
import com.google.common.collect.FluentIterable;
import com.google.common.collect.Sets;
import com.vmware.activity.TransientActivity;
import com.vmware.activity.toolkit.simple.Phase;
import com.vmware.activity.toolkit.simple.Phases;
import com.vmware.activity.toolkit.simple.SimpleActivity;
import com.vmware.vapi.core.ExecutionContext;
import com.vmware.vapi.std.errors.InvalidArgument;
import com.vmware.vcenter.common.util.VapiErrorBuilder;
import com.vmware.vcenter.common.util.VapiUtil;
import com.vmware.vcenter.vm.storage.PolicyTypes;
import com.vmware.vim.binding.pbm.ServiceInstance;
import com.vmware.vim.binding.pbm.ServiceInstanceContent;
import com.vmware.vim.binding.pbm.profile.ProfileId;
import com.vmware.vim.binding.pbm.profile.ProfileManager;
import com.vmware.vim.binding.pbm.profile.ResourceType;
import com.vmware.vim.binding.pbm.profile.ResourceTypeEnum;
import com.vmware.vim.binding.vim.VirtualMachine;
import com.vmware.vim.binding.vim.vm.ConfigInfo;
import com.vmware.vim.binding.vim.vm.ConfigSpec;
import com.vmware.vim.binding.vim.vm.DefaultProfileSpec;
import com.vmware.vim.binding.vim.vm.DefinedProfileSpec;
import com.vmware.vim.binding.vim.vm.ProfileSpec;
import com.vmware.vim.binding.vim.vm.device.VirtualDeviceSpec;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.binding.vmodl.fault.SystemError;
import com.vmware.vim.vmomi.client.Client;
import com.vmware.vim.vmomi.core.impl.BlockingFuture;
import com.vmware.vsphere.client.IdUtils;
import com.vmware.vsphere.client.VcTaskMonitor;
import com.vmware.vsphereshim.impl.vcenter.vm.device.disk.DiskHelper;
import com.vmware.vsphereshim.lib.VlsiUtil;
import com.vmware.vsphereshim.lib.spbm.PbmVlsiUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutionException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

@TransientActivity
public class PolicyUpdateActivity extends SimpleActivity<Void> {
    private static final Logger logger = LoggerFactory.getLogger(PolicyUpdateActivity.class);
    /**
     * Each phase returns a call on PHASES to name the phase the framework runs next, along with
     * any arguments it needs, such as the Throwable carried through the pbm validation phases.
     */
    private final static PolicyUpdateActivity PHASES = Phases.of(PolicyUpdateActivity.class);

    /**
     * GET_CONFIG_INFO, RECONFIG_VM_TASK and RECONFIG_VM key, in that order, the config read, the
     * reconfigure call that yields a task reference, and the monitored task completion.
     */
    private static final String GET_CONFIG_INFO = "getConfigInfo";
    private static final String RECONFIG_VM = "reconfigVm";
    private static final String RECONFIG_VM_TASK = "reconfigVmTask";

    /**
     * Lower-cased SystemError reasons are searched for this substring to decide whether to
     * validate the spec's policy IDs against PBM.
     */
    private static final String PBM_FAULT = "pbm";
    /**
     * Category passed to queryProfile together with the STORAGE resource type; the IDs it returns
     * are what the spec's policy IDs are checked against.
     */
    private static final String PROFILE_CATEGORY = "REQUIREMENT";

    // future keys (necessary evil - put them here so their references are
    // obvious)
    private static final String SERVICE_INSTANCE = "ServiceInstance";
    private static final String GET_PBM_CONTENT = "PbmServiceContent";
    private static final String QUERY_PROFILE = "queryProfile";

    // Dependencies
    // Task monitor - required for vSphere task return value
    @Autowired
    private VcTaskMonitor vcTaskMonitor;

    // Disk helper - used to build the disk device edit specs
    @Autowired
    private DiskHelper diskHelper;

    /**
     * Set in phaseBegin and reused by phaseInvokeReconfigureVm, so phaseBegin must run first.
     */
    private ManagedObjectReference vmMoref;
    private VlsiUtil vlsiUtil;
    private PbmVlsiUtil pbmVlsiUtil;

    // VLSI stub for vSphere service
    private Client vlsiClient;

    // VLSI stub for PBM service
    private Client pbmVlsiClient;

    /**
     * API identifier of the VM; each vCenter use converts it with idToMoid, and it is also passed
     * to super as the activity's entity.
     */
    private String vmId;
    private PolicyTypes.UpdateSpec spec;

    public PolicyUpdateActivity() {
        // no-argument constructor
    }

    public PolicyUpdateActivity(VlsiUtil vlsiUtil, PbmVlsiUtil pbmVlsiUtil,
            com.vmware.vim.vmomi.client.Client vlsiClient,
            Client pbmVlsiClient,
            ExecutionContext executionContext, String vmId, PolicyTypes.UpdateSpec spec) {
        // calling 'super' forwards the invocation ID and principal information
        // to the Activity framework
        super(VapiUtil.getHandle(executionContext),vmId);

        this.vlsiUtil = vlsiUtil;
        this.pbmVlsiUtil = pbmVlsiUtil;
        this.vlsiClient = vlsiClient;
        this.pbmVlsiClient = pbmVlsiClient;
        this.vmId = vmId;
        this.spec = spec;
    }

    @Override
    public Phase phaseBegin() {
        // The MoID comes from converting vmId, and null is passed as the second argument of
        // createVmMoRef.
        vmMoref = IdUtils.createVmMoRef(vlsiUtil.idToMoid(vmId), null);
        // Get the current VM config
        VirtualMachine virtualMachine = vlsiClient.createStub(
                VirtualMachine.class, vmMoref);

        com.vmware.vim.vmomi.core.Future<ConfigInfo> future =
                new BlockingFuture<>();
        virtualMachine.getConfig(future);
        // The vmomi future is a BlockingFuture, and the cast lets registerFuture accept it as a
        // java.util.concurrent.Future.
        registerFuture(GET_CONFIG_INFO, (java.util.concurrent.Future<ConfigInfo>) future);
        return PHASES.phaseInvokeReconfigureVm();
    }

    public Phase phaseInvokeReconfigureVm() {
        ConfigInfo configInfo =
                (ConfigInfo) getUncheckedFutureResult(GET_CONFIG_INFO);

        logger.trace("VM ConfigInfo : {}", configInfo);

        // The spec is built from the config read in the previous phase, so the device lookup works
        // on the VM's current hardware list. An InvalidArgument thrown during the build ends this
        // phase before any reconfigure call is made.
        ConfigSpec configSpec = createConfigSpec(configInfo, vmId, spec);
        VirtualMachine reconfigVm =
                vlsiClient.createStub(VirtualMachine.class, this.vmMoref);
        logger.debug("Reconfiguring VM {}", vmId);
        com.vmware.vim.vmomi.core.Future<ManagedObjectReference> future =
                new BlockingFuture<>();
        // reconfigure yields only the task reference; the outcome of the reconfiguration is
        // awaited across the next two phases.
        reconfigVm.reconfigure(configSpec, future);
        registerFuture(RECONFIG_VM_TASK, (java.util.concurrent.Future<ManagedObjectReference>) future);
        return PHASES.phaseMonitorReconfigVmTask();
    }

    public Phase phaseMonitorReconfigVmTask() {
        ManagedObjectReference taskMoRef = (ManagedObjectReference) getUncheckedFutureResult(RECONFIG_VM_TASK);
        logger.info("Task Id = {} , vmId = {}", taskMoRef.getValue(), vmId);
        // The monitor's future completes when the vCenter task ends, and a failed task shows up in
        // the next phase as an ExecutionException from getFutureResult.
        java.util.concurrent.Future<ManagedObjectReference> taskFuture =
                vcTaskMonitor.monitorTask(taskMoRef);
        registerFuture(RECONFIG_VM, taskFuture);
        return PHASES.phaseOnReconfigureVmComplete();
    }

    public Phase phaseOnReconfigureVmComplete() {
        try {
            // The task's result value is ignored; only whether it failed matters.
            this.getFutureResult(RECONFIG_VM);
        } catch (ExecutionException e) {
            // Only the cause is inspected. A cause that is not a SystemError, or one with a null
            // reason, finishes the activity with that cause unchanged. For example, a reason of
            // "Pbm error" lower-cases to "pbm error", contains pbm, and leads to validation.
            Throwable t = e.getCause();
            // check for SystemError and inspect its "reason"
            if (t instanceof SystemError) {
                SystemError se = (SystemError) t;
                String reason = se.getReason();
                // check whether it is a "pbm" fault
                if (reason != null
                        && reason.toLowerCase(Locale.US).contains(PBM_FAULT)) {
                    // The original cause is passed through the next three phases so that it can
                    // still be reported if every policy ID turns out to exist.
                    return PHASES.phaseGetPbmContent(t);
                }
            }
            // no retry - just finish
            return finish(t);
        }
        // Success finishes with no value, matching the activity's Void result type.
        return finish();
    }

    /**
     * Only VM Profile and Disks have profiles for now
     */
    public ConfigSpec createConfigSpec(ConfigInfo configInfo, String vmId,
            PolicyTypes.UpdateSpec spec) {

        // Parts of the spec left null mean no change: VM home is edited only when spec.getVmHome()
        // is non-null, and disks only when spec.getDisks() is non-null.
        ConfigSpec configSpec = new ConfigSpec();

        // set VM Home profile
        PolicyTypes.VmHomePolicySpec vmHomeSpec = spec.getVmHome();
        if (vmHomeSpec != null) {
            // USE_SPECIFIED_POLICY requires a non-empty policy ID, otherwise InvalidArgument
            // policy_not_found is thrown before any vCenter call. USE_DEFAULT_POLICY sets a
            // DefaultProfileSpec, and any other type sets the VM profile to null.
            if (vmHomeSpec.getType().getEnumValue()
                    .equals(PolicyTypes.VmHomePolicySpec.PolicyType.Values.USE_SPECIFIED_POLICY)) {
                String policyId = vmHomeSpec.getPolicy();
                if (policyId == null || policyId.isEmpty()) {
                    throw VapiErrorBuilder.build(InvalidArgument.class,
                            "com.vmware.api.vcenter.vm.storage.policy_not_found");
                }
                DefinedProfileSpec tempSpec = new DefinedProfileSpec();
                tempSpec.setProfileId(policyId);
                configSpec.setVmProfile(new ProfileSpec[] { tempSpec });
            } else if (vmHomeSpec.getType().getEnumValue()
                    .equals(PolicyTypes.VmHomePolicySpec.PolicyType.Values.USE_DEFAULT_POLICY)) {
                configSpec.setVmProfile(new ProfileSpec[] {
                        new DefaultProfileSpec() });
            } else { // if no spec is set
                configSpec.setVmProfile(null);
            }
        }

        Map<String, PolicyTypes.DiskPolicySpec> diskSpecMap = spec.getDisks();
        if (diskSpecMap != null) {
            // set Disk profiles
            // Get the list of virtual device specs
            List<String> diskIds = new ArrayList<String>();
            // Only the map keys are gathered and passed to the disk helper, which builds device
            // edit specs from the VM's current device list.
            for (Map.Entry<String, PolicyTypes.DiskPolicySpec> entry : diskSpecMap.entrySet()) {
                diskIds.add(entry.getKey());
            }

            List<VirtualDeviceSpec> deviceSpecs =
                    this.diskHelper.createDiskDeviceEditSpec(
                            vlsiUtil.idToMoid(vmId),
                            configInfo.getHardware().getDevice(), diskIds, null);

            for (VirtualDeviceSpec deviceSpec : deviceSpecs) {
                String deviceKey = Integer.toString(deviceSpec.getDevice()
                        .getKey());
                // Each spec is looked up by its device key written as a decimal string; for
                // example, key 2001 is looked up as "2001", so the map's keys are expected in that
                // form.
                PolicyTypes.DiskPolicySpec updateSpec = diskSpecMap.get(deviceKey);
                // The same three-way choice as for VM home, applied to each device spec: a defined
                // profile, the default profile, or null.
                if (updateSpec.getType().getEnumValue()
                        .equals(PolicyTypes.DiskPolicySpec.PolicyType.Values.USE_SPECIFIED_POLICY)) {
                    String policyId = updateSpec.getPolicy();
                    if (policyId == null || policyId.isEmpty()) {
                        throw VapiErrorBuilder.build(InvalidArgument.class,
                                "com.vmware.api.vcenter.vm.storage.policy_not_found");
                    }
                    DefinedProfileSpec tempSpec = new DefinedProfileSpec();
                    tempSpec.setProfileId(policyId);
                    deviceSpec.setProfile(new ProfileSpec[] { tempSpec });

                } else if (updateSpec.getType().getEnumValue()
                        .equals(PolicyTypes.DiskPolicySpec.PolicyType.Values.USE_DEFAULT_POLICY)) {
                    deviceSpec.setProfile(new ProfileSpec[] {
                            new DefaultProfileSpec() });
                } else { // if no spec is set
                    deviceSpec.setProfile(null);
                }

            }

            // All edited device specs go into deviceChange together, so one reconfigure call
            // covers VM home and every listed disk.
            configSpec.setDeviceChange(deviceSpecs
                    .toArray(new VirtualDeviceSpec[deviceSpecs.size()]));

        }

        return configSpec;
    }

    /**
     * Reached only after a pbm-related reconfigure failure. It reads PBM service content through
     * the fixed service instance MoID and carries the original failure t forward.
     */
    public Phase phaseGetPbmContent(Throwable t) {
        // Get the ServiceInstanceContent object.
        // Please note that our service instances (pbm and vc) have
        // a fixed MoID (serviceInstance) that could be queried directly,
        // without invoking RetrieveServiceContent upfront.
        ServiceInstance pbmServiceInstance = pbmVlsiClient.createStub(
                ServiceInstance.class,
                SERVICE_INSTANCE);
        BlockingFuture<ServiceInstanceContent> result =
                new BlockingFuture<ServiceInstanceContent>();
        pbmServiceInstance.getContent(result);
        registerFuture(GET_PBM_CONTENT, result);
        return PHASES.phaseOnGetContentComplete(t);
    }

    public Phase phaseOnGetContentComplete(Throwable t) {
        // get the ServiceInstanceContent
        ServiceInstanceContent pbmServiceInstanceContent =
                (ServiceInstanceContent) this
                        .getUncheckedFutureResult(GET_PBM_CONTENT);

        // Get the ProfileManager
        ManagedObjectReference profileManagerMoref = pbmServiceInstanceContent
                .getProfileManager();
        // The profile manager reference comes from the content fetched in the previous phase, so
        // this stub cannot be created any earlier.
        ProfileManager pbmProfileManager = pbmVlsiClient.createStub(
                ProfileManager.class, profileManagerMoref);

        // Get a (live) list of all PBM Profiles
        BlockingFuture<ProfileId[]> queryProfileResult =
                new BlockingFuture<ProfileId[]>();
        // Asks PBM for every REQUIREMENT-category storage profile ID; these form the reference set
        // used for validation.
        pbmProfileManager.queryProfile(
                new ResourceType(ResourceTypeEnum.STORAGE.toString()),
                PROFILE_CATEGORY, queryProfileResult);
        registerFuture(QUERY_PROFILE, queryProfileResult);
        return PHASES.phaseValidateProfilesInSpec(t);
    }

    public Phase phaseValidateProfilesInSpec(Throwable t) {
        // Check the result of the Profiles availability
        ProfileId[] profiles = (ProfileId[]) this
                .getUncheckedFutureResult(QUERY_PROFILE);

        List<ProfileId> profilesForRetrieveContent = Arrays.asList(profiles);

        // Convert a list of ProfileId to a list of Uid string
        Function<ProfileId, String> profileIdToUniqueIdFunction = new Function<ProfileId, String>() {

            @Override
            public String apply(ProfileId input) {
                return input.getUniqueId();
            }
        };

        // Converted to a Set to compute the difference
        Set<String> allPolicyIdsInSystem = FluentIterable
                .from(profilesForRetrieveContent)
                .transform(profileIdToUniqueIdFunction)
                .toSet();

        Set<String> policyIdsInSpec = getPolicyIdsInSpec();

        // The difference holds the IDs that appear in the spec but not in PBM. For example, spec
        // {a, b} against PBM {b, c} leaves {a}, which finishes with policy_not_found instead of
        // the task error.
        Set<String> policyIdsNotInSpbm =
                Sets.difference(policyIdsInSpec, allPolicyIdsInSystem);

        if (!policyIdsNotInSpbm.isEmpty()) {
            InvalidArgument vapiError = VapiErrorBuilder.build(
                    InvalidArgument.class,
                    "com.vmware.api.vcenter.vm.storage.policy_not_found");
            // This InvalidArgument is reported in place of the original reconfigure fault t.
            return this.finish(vapiError);
        }

        // All policies in the spec exist in SPBM, so the original
        // reconfigure failure is reported.
        return this.finish(t);
    }

    /**
     * Combine the disk policy spec and VM home policy spec together and return
     * as set
     *
     * @return the set of policy ids in the spec.
     */
    private Set<String> getPolicyIdsInSpec() {
        // A null vmHome gives no ID. A vmHome whose policy is null, as with a default-policy type,
        // also gives null and is skipped below.
        String vmHomePolicyId = this.spec.getVmHome() == null ? null : this.spec.getVmHome().getPolicy();

        // Starts as the immutable empty set and is replaced with a mutable HashSet before any add,
        // because adding to Collections.emptySet throws UnsupportedOperationException.
        Set<String> allPolicyIds = Collections.emptySet();

        if (this.spec.getDisks() != null && !this.spec.getDisks().isEmpty()) {
            Collection<PolicyTypes.DiskPolicySpec> disks = this.spec.getDisks().values();

            Function<PolicyTypes.DiskPolicySpec, String> diskPolicySpecToPolicyIdFunction =
                    new Function<PolicyTypes.DiskPolicySpec, String>() {
                        @Override
                        public String apply(PolicyTypes.DiskPolicySpec input) {
                            return input.getPolicy();
                        }
                    };

            // Disk specs with a null policy, such as default-policy entries, are dropped by the
            // notNull filter, so only explicit IDs are validated.
            FluentIterable<String> diskPolicyIdsIterable =
                    FluentIterable.from(disks)
                            .transform(
                                    diskPolicySpecToPolicyIdFunction)
                            .filter(Predicates.notNull());

            allPolicyIds = new HashSet<String>(Sets.newHashSet(diskPolicyIdsIterable));
        }

        if (vmHomePolicyId != null) {
            // An empty set here may still be the immutable empty set, so it is swapped for a new
            // HashSet; a non-empty set is already a mutable HashSet.
            if (allPolicyIds.isEmpty()) {
                allPolicyIds = new HashSet<String>();
            }

            allPolicyIds.add(vmHomePolicyId);
        }

        // Duplicates collapse, so a policy used for VM home and for several disks appears once.
        return allPolicyIds;
    }

}
