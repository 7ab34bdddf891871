package com.vmware.vsphereshim.impl.spbm.vm.storage;

import com.vmware.activity.TransientActivity;
import com.vmware.activity.toolkit.simple.Phase;
import com.vmware.activity.toolkit.simple.Phases;
import com.vmware.activity.toolkit.simple.SimpleActivity;
import com.vmware.vapi.core.ExecutionContext;
import com.vmware.vcenter.common.util.VapiUtil;
import com.vmware.vcenter.vm.storage.PolicyTypes;
import com.vmware.vim.binding.pbm.ServerObjectRef;
import com.vmware.vim.binding.pbm.ServiceInstance;
import com.vmware.vim.binding.pbm.ServiceInstanceContent;
import com.vmware.vim.binding.pbm.compliance.ComplianceManager;
import com.vmware.vim.binding.pbm.compliance.ComplianceResult;
import com.vmware.vim.binding.pbm.compliance.RollupComplianceResult;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.vmomi.client.Client;
import com.vmware.vim.vmomi.core.impl.BlockingFuture;
import com.vmware.vsphereshim.lib.spbm.PbmVlsiUtil;
import com.vmware.vsphereshim.lib.spbm.Util;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.ArrayUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Runs three phases in order: fetch the PBM service content, query rollup compliance for the one
 * VM, then convert the result into the returned Info.
 */
@TransientActivity
public class PolicyGetActivity extends
        SimpleActivity<PolicyTypes.Info> {
    private static final Logger logger = LoggerFactory.getLogger(PolicyGetActivity.class);
    /**
     * Each phase returns the next one through PHASES. The next phase reads the future that the
     * current phase registered, so the key strings must match exactly.
     */
    private final static PolicyGetActivity PHASES = Phases.of(PolicyGetActivity.class);

    // Future keys (necessary evil - put them here so their references are obvious)
    // Backend client calls
    private static final String SERVICE_INSTANCE = "ServiceInstance";
    /**
     * The same constant is used by registerFuture and by getUncheckedFutureResult, so the
     * producing and consuming phases cannot drift apart.
     */
    private static final String GET_PBM_CONTENT = "PbmServiceContent";
    private static final String QUERY_ROLLUPCOMPLIANCE = "queryRollupCompliance";

    // VLSI stubs
    private Client vlsiClient;
    private PbmVlsiUtil pbmVlsiUtil;

    // service instance content
    private ServiceInstanceContent pbmServiceInstanceContent;

    // compliance manager MoRef
    private ManagedObjectReference complianceManagerMor;

    // pbm compliance manager
    private ComplianceManager pbmComplianceManager;

    /**
     * Leaves every field null. The phase methods dereference vlsiClient, so only instances built
     * by the other constructor can run them.
     */
    public PolicyGetActivity() {
        // no-argument constructor
    }

    /**
     * vm becomes the activity's entity id and is read back in phaseOnGetContentComplete through
     * getEntityId() as the VM object id.
     */
    public PolicyGetActivity(PbmVlsiUtil pbmVlsiUtil, Client vlsiClient,
            ExecutionContext executionContext, final String vm) {
        // calling 'super' forwards the invocation ID and principal information
        // to the Activity framework
        super(VapiUtil.getHandle(executionContext), vm);

        this.pbmVlsiUtil = pbmVlsiUtil;
        this.vlsiClient = vlsiClient;
    }

    @Override
    public Phase phaseBegin() {
        // Get the ServiceInstanceContent object.
        // Please note that our service instances (pbm and vc) have
        // a fixed MoID (serviceInstance) that could be queried directly,
        // without invoking RetrieveServiceContent upfront.
        ServiceInstance pbmServiceInstance = vlsiClient.createStub(ServiceInstance.class, SERVICE_INSTANCE);
        // The future is registered before returning, so the next phase can read the service
        // content under GET_PBM_CONTENT.
        BlockingFuture<ServiceInstanceContent> result = new BlockingFuture<ServiceInstanceContent>();
        pbmServiceInstance.getContent(result);
        registerFuture(GET_PBM_CONTENT, result);

        return PHASES.phaseOnGetContentComplete();
    }

    public Phase phaseOnGetContentComplete() {
        // get the server content
        pbmServiceInstanceContent = (ServiceInstanceContent) getUncheckedFutureResult(GET_PBM_CONTENT);

        // get compliance manager
        complianceManagerMor = pbmServiceInstanceContent.getComplianceManager();

        // The compliance manager MoRef only comes from the service content, which is why this call
        // waits for a phase of its own.
        pbmComplianceManager = vlsiClient.createStub(ComplianceManager.class, complianceManagerMor);

        // VC-VM object id
        String vmId = getEntityId();

        ServerObjectRef serverObjectRef = Util.getSorObject(ServerObjectRef.ObjectType.virtualMachine, vmId);
        // Only one entity is queried, and the conversion reads only the first rollup result.
        ServerObjectRef[] entities = Util.toArray(serverObjectRef);

        BlockingFuture<RollupComplianceResult[]> rollUpComplianceResults = new BlockingFuture<RollupComplianceResult[]>();
        pbmComplianceManager.fetchRollupComplianceResult(entities, rollUpComplianceResults);
        registerFuture(QUERY_ROLLUPCOMPLIANCE, rollUpComplianceResults);
        return PHASES.phaseOnRetrieveContentComplete();
    }

    public Phase phaseOnRetrieveContentComplete() {
        RollupComplianceResult[] rollupComplianceResults = (RollupComplianceResult[]) this
                .getUncheckedFutureResult(QUERY_ROLLUPCOMPLIANCE);

        // The compliance results are turned into vmHome and per-disk policy ids before the
        // activity finishes with them.
        PolicyTypes.Info info = convertRollupComplianceResultToInfo(rollupComplianceResults);
        return finish(info);
    }

    /**
     * Convert the VLSI ComplianceResult object to the Info object (SPBM VAPI
     * object)
     *
     * @throws com.vmware.vapi.std.errors.Error if a result has no profile or a
     *             disk key has an unexpected format
     */
    private PolicyTypes.Info convertRollupComplianceResultToInfo(RollupComplianceResult[] rollupComplianceResults)
            throws com.vmware.vapi.std.errors.Error {
        // Only the first rollup result is used. A null or empty array, or an empty result list,
        // gives an Info with vmHome unset and an empty disk map.
        PolicyTypes.Info info = new PolicyTypes.Info();

        Map<String, String> disks = new HashMap<String, String>();

        // assume that 1 compliance result for 1 vm, even if there is more than
        // one
        if (!ArrayUtils.isEmpty(rollupComplianceResults)) {
            RollupComplianceResult rollupComplianceResult = rollupComplianceResults[0];
            ComplianceResult[] complianceResults = rollupComplianceResult.getResult();

            if (!ArrayUtils.isEmpty(complianceResults)) {
                for (ComplianceResult complianceResult : complianceResults) {
                    if (complianceResult.getProfile() == null) {
                        logger.error("Compliance Result doesn't have profile field.");
                        throw new com.vmware.vapi.std.errors.Error();
                    }

                    // VLSI ServerObjectRef.
                    ServerObjectRef curSor = complianceResult.getEntity();

                    // Storage profile ID for each entity
                    String policyUniqueId = complianceResult.getProfile().getUniqueId();

                    // server object ref could give us the vmHome or disk key,
                    // but the key is in
                    // other format than what the dispatch layer expects. Hence
                    // we parse it here.
                    if (curSor.getObjectType().equals(ServerObjectRef.ObjectType.virtualMachine.toString())) {
                        // If more than one virtualMachine entry appears, the last one wins. Entity
                        // types other than VM and disk are skipped.
                        info.setVmHome(policyUniqueId);
                    } else if (curSor.getObjectType().equals(ServerObjectRef.ObjectType.virtualDiskId.toString())) {
                        // The key is a string with following format in the
                        // example "2000:3" (i.e. controller key, disk
                        // ID)
                        String[] diskId = curSor.getKey().split(":");

                        // A key with no ':' splits into one part and fails here. For "2000:3" the
                        // map key becomes "3"; for "2000:3:1" it is still "3".
                        if(diskId.length < 2) {
                            logger.error("Server Object Reference has incorrect disk Id format");
                            throw new com.vmware.vapi.std.errors.Error();
                        }

                        // what we care is the disk ID.
                        disks.put(diskId[1], policyUniqueId);
                    }
                }
            }
        }

        // The disk map is set even when it is empty. A repeated disk id keeps the policy seen
        // last.
        info.setDisks(disks);

        return info;
    }
}
