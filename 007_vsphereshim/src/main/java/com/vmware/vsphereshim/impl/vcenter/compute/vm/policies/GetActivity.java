/*
 * Looks up the compliance status of one compute policy on one virtual machine as a two-phase
 * activity. The constructor stores the VLSI client, the VM id and the policy id. phaseBegin starts
 * an asynchronous queryPolicyStatus call on a VirtualMachine stub and registers its future under a
 * tag. phaseOnGetStatusComplete reads that future by the same tag, maps the vSphere compliance
 * string to the vAPI enum, and finishes the activity with either an Info result or a vAPI error.
 */
package com.vmware.vsphereshim.impl.vcenter.compute.vm.policies;

import com.vmware.activity.TransientActivity;
import com.vmware.activity.toolkit.simple.Phase;
import com.vmware.activity.toolkit.simple.Phases;
import com.vmware.activity.toolkit.simple.SimpleActivity;
import com.vmware.vapi.bindings.LocalizableMessageFactory;
import com.vmware.vapi.core.ExecutionContext;
import com.vmware.vapi.std.LocalizableMessage;
import com.vmware.vapi.std.errors.NotFound;
import com.vmware.vcenter.common.util.VapiUtil;
import com.vmware.vcenter.compute.PolicyStatus;
import com.vmware.vcenter.compute.vm.PoliciesTypes;
import com.vmware.vim.binding.vim.ComputePolicyStatus;
import com.vmware.vim.binding.vim.VirtualMachine;
import com.vmware.vim.binding.vmodl.fault.ManagedObjectNotFound;
import com.vmware.vim.vmomi.client.Client;
import com.vmware.vim.vmomi.core.Future;
import com.vmware.vim.vmomi.core.impl.BlockingFuture;
import com.vmware.vsphereshim.lib.ErrorLib;
import com.vmware.vsphereshim.lib.MessageLib;
import com.vmware.vsphereshim.lib.VLSILib;
import com.vmware.vsphereshim.lib.VlsiUtil;

import java.util.Arrays;
import java.util.concurrent.ExecutionException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@TransientActivity
public class GetActivity extends SimpleActivity<PoliciesTypes.Info> {
    /**
     * These four fields are set only by the five-argument constructor, and phaseBegin reads all of
     * them, so an instance made with the no-argument constructor cannot run its phases.
     */
    private VlsiUtil vlsiUtil;
    private Client vlsiClient;
    private String vm;
    private String policy;

    /**
     * Builds the generic error message used when a failure matches neither not-found case.
     */
    private static final LocalizableMessageFactory messageFactory = MessageLib.getMessageFactory();

    // Tags for asynchronous activities
    private static final String vmGetPolicyStatus = "vmGetPolicyStatus";

    // Static default phase factory
    private static final GetActivity phases = Phases.of(GetActivity.class);

    private static final Logger logger = LoggerFactory.getLogger(GetActivity.class);

    public GetActivity() {}

    public GetActivity(VlsiUtil vlsiUtil, Client vlsiClient,
                       ExecutionContext executionContext, String vm,
                       String policy) {
        // The base activity gets a handle derived from the caller's execution context and a newly
        // generated entity id.
        super(VapiUtil.getHandle(executionContext), VapiUtil.newEntityId());
        this.vlsiUtil = vlsiUtil;
        this.vlsiClient = vlsiClient;
        this.vm = vm;
        this.policy = policy;
    }

    @Override
    public Phase phaseBegin() {
        // The API VM id is converted to a managed object id before the stub is built, so vm must
        // be a form that idToMoid accepts.
        VirtualMachine virtualMachine = VLSILib.createStub(vlsiClient, vlsiUtil.idToMoid(vm), "VirtualMachine",
                VirtualMachine.class);

        // The BlockingFuture receives the asynchronous result. Registering it under
        // vmGetPolicyStatus is the only link to the next phase, which reads it back by the same
        // tag.
        Future<ComputePolicyStatus> f = new BlockingFuture<ComputePolicyStatus>();
        logger.debug("Invoking Vim VM.QueryPolicyStatus");
        virtualMachine.queryPolicyStatus(policy, f);
        registerFuture(vmGetPolicyStatus, f);

        // The next phase is obtained from the shared phase factory rather than by calling
        // phaseOnGetStatusComplete directly.
        return phases.phaseOnGetStatusComplete();
    }

    public Phase phaseOnGetStatusComplete() {
        try {
            ComputePolicyStatus vimPolicyStatus=
                    (ComputePolicyStatus) getFutureResult(vmGetPolicyStatus);
            // Conversion can throw ExecutionException for an unrecognised status string, so that
            // case falls into the same catch block as a failed call.
            PoliciesTypes.Info status= convertVim2VapiStatus(vimPolicyStatus);
            return finish(status);
        } catch (ExecutionException e) {
            Throwable t = e.getCause();
            // ManagedObjectNotFound from the call is reported as the VM being missing, and the
            // message carries the VM id.
            if (t instanceof ManagedObjectNotFound) {
                return finish(ErrorLib.convertVimToVapiError(
                              (ManagedObjectNotFound)t, NotFound.class,
                               "com.vmware.api.vcenter.vm.not_found",
                               vm));
            } else if (t instanceof com.vmware.vim.binding.vim.fault.NotFound) {
                // A vSphere NotFound fault is reported as the policy being missing, and the
                // message carries the policy id.
                return finish(ErrorLib.convertVimToVapiError(
                              (com.vmware.vim.binding.vim.fault.NotFound)t, NotFound.class,
                              "com.vmware.api.vcenter.policy.not_found",
                               policy));
            }

            // Any other cause, including the bare Throwable thrown for an unknown compliance
            // string, finishes with a generic error that has no further data.
            LocalizableMessage msg = messageFactory.getLocalizableMessage(
                                "com.vmware.api.vcenter.error");
            return finish(new com.vmware.vapi.std.errors.Error(Arrays.asList(msg), null));
        }
    }

    /**
     * The match is exact and case-sensitive. For example, "NonCompliant" becomes NOT_COMPLIANT,
     * while "noncompliant" or any other value throws ExecutionException.
     */
    public PoliciesTypes.Info convertVim2VapiStatus(ComputePolicyStatus status) throws ExecutionException{
        PoliciesTypes.Info info= new PoliciesTypes.Info();
        String complianceStatus= status.getComplianceStatus();
        if (complianceStatus.equals("NotApplicable")) {
            info.setStatus(PolicyStatus.ComplianceStatus.NOT_APPLICABLE);
        } else if (complianceStatus.equals("Compliant")) {
            info.setStatus(PolicyStatus.ComplianceStatus.COMPLIANT);
        } else if (complianceStatus.equals("NonCompliant")) {
            info.setStatus(PolicyStatus.ComplianceStatus.NOT_COMPLIANT);
        } else {
            throw new ExecutionException(new Throwable());
        }
        return info;
    }
}
