/*
 * Reads a VM's guest info from vSphere in two phases and turns the route table of its first IP
 * stack into a list of route Info records. phaseBegin builds a stub for the VM, starts the
 * asynchronous guest property read and registers its future under a fixed key.
 * phaseOnGetInfoComplete reads that future by the same key, rejects the request when guest tools
 * are not reported as running, and otherwise converts the routes. A missing VM ends the activity
 * with NotFound; any other read fault ends it with the raw cause.
 */
package com.vmware.vsphereshim.impl.vcenter.vm.guest.networking.routes;

import com.vmware.activity.TransientActivity;
import com.vmware.activity.toolkit.simple.Phase;
import com.vmware.activity.toolkit.simple.Phases;
import com.vmware.activity.toolkit.simple.SimpleActivity;
import com.vmware.vapi.bindings.LocalizableMessageFactory;
import com.vmware.vapi.core.ExecutionContext;
import com.vmware.vapi.std.LocalizableMessage;
import com.vmware.vapi.std.errors.NotFound;
import com.vmware.vapi.std.errors.ServiceUnavailable;
import com.vmware.vcenter.common.util.VapiUtil;
import com.vmware.vcenter.vm.guest.networking.RoutesTypes;
import com.vmware.vim.binding.vim.VirtualMachine;
import com.vmware.vim.binding.vim.net.IpRouteConfigInfo;
import com.vmware.vim.binding.vim.vm.GuestInfo;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.binding.vmodl.fault.ManagedObjectNotFound;
import com.vmware.vim.vmomi.client.Client;
import com.vmware.vim.vmomi.core.Future;
import com.vmware.vim.vmomi.core.impl.BlockingFuture;
import com.vmware.vsphere.client.IdUtils;
import com.vmware.vsphereshim.lib.ErrorLib;
import com.vmware.vsphereshim.lib.MessageLib;
import com.vmware.vsphereshim.lib.VlsiUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutionException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * List guest vm routes Activity.
 *
 */
@TransientActivity
public class RoutesListActivity extends SimpleActivity<List<RoutesTypes.Info>> {
    /**
     * Phase handle used to name the next phase; phaseBegin returns its phaseOnGetInfoComplete
     * result.
     */
    private static final RoutesListActivity PHASES = Phases
            .of(RoutesListActivity.class);

    private static final Logger logger = LoggerFactory
            .getLogger(RoutesListActivity.class);

    /**
     * Key shared by registerFuture and getFutureResult; both phases must use the same string or
     * the result cannot be found.
     */
    private static final String GET_VM_GUESTINFO = "getVmGuestInfo";

    private static final LocalizableMessageFactory messageFactory = MessageLib.getMessageFactory();

    private VlsiUtil vlsiUtil;
    private Client vlsiClient;
    private String vmId;

    /**
     * Leaves every field null, while phaseBegin relies on the fields set by the four-argument
     * constructor.
     */
    public RoutesListActivity() {
    }

    public RoutesListActivity(VlsiUtil vlsiUtil, Client vlsiClient,
            ExecutionContext executionContext, String vmId) {
        super(VapiUtil.getHandle(executionContext), VapiUtil.newEntityId());
        this.vlsiUtil = vlsiUtil;
        this.vlsiClient = vlsiClient;
        this.vmId = vmId;
    }

    @Override
    public Phase phaseBegin() {
        // The vapi VM id is turned into a managed object id before the reference is built.
        ManagedObjectReference vmMoref = IdUtils.createVmMoRef(vlsiUtil
                .idToMoid(vmId), null);

        VirtualMachine virtualMachine = this.vlsiClient.createStub(
                VirtualMachine.class, vmMoref);

        Future<GuestInfo> f = new BlockingFuture<GuestInfo>();

        logger.debug("Invoking Vim VM.guestInfo property accesor");
        virtualMachine.getGuest(f);

        registerFuture(GET_VM_GUESTINFO, f);

        return PHASES.phaseOnGetInfoComplete();
    }

    public Phase phaseOnGetInfoComplete() {
        logger.debug("Vim VM.guestInfo phaseOnGetInfoComplete");

        try {
            // Reads the result of the future registered in phaseBegin; a fault from the remote
            // read surfaces as an ExecutionException.
            GuestInfo vimGuestInfo = getFutureResult(GET_VM_GUESTINFO);

            // Only the exact name of guestToolsRunning counts as running; a null status or any
            // other value yields ServiceUnavailable with a message naming the VM id.
            if (vimGuestInfo.getToolsRunningStatus() == null
                    || !vimGuestInfo.getToolsRunningStatus().equals(
                            GuestInfo.ToolsRunningStatus.guestToolsRunning.name())) {
                LocalizableMessage msg = messageFactory.getLocalizableMessage(
                        "com.vmware.api.vcenter.vm.guest.tools_not_running", new String[] { vmId });

                logger.debug("Tools not running, returning ServiceUnavailable");
                return finish(new ServiceUnavailable(Arrays
                        .asList(new LocalizableMessage[] { msg }), null));
            } else {
                List<RoutesTypes.Info> routeList = convertVim2VapiRoutes(vimGuestInfo);

                return finish(routeList);
            }
        } catch (ExecutionException e) {
            Throwable t = e.getCause();

            if (t instanceof ManagedObjectNotFound) {
                return finish(ErrorLib.convertVimToVapiError(
                        (ManagedObjectNotFound) t, NotFound.class,
                        "com.vmware.api.vcenter.vm.not_found", vmId));
            } else {
                // Any other cause is passed to finish unchanged, without conversion to a vapi
                // error.
                return finish(t);
            }
        }
    }

    private RoutesTypes.Info convertVim2VapiIpRoute(IpRouteConfigInfo.IpRoute vimIpRoute) {
        RoutesTypes.Info info = new RoutesTypes.Info();

        logger.debug("Converting route: {} {} {}", vimIpRoute.network,
                vimIpRoute.prefixLength, vimIpRoute.gateway.ipAddress);

        info.setNetwork(vimIpRoute.network);
        // The prefix length is widened to long, so 24 becomes 24L.
        info.setPrefixLength((long) vimIpRoute.prefixLength);
        info.setGatewayAddress(vimIpRoute.gateway.ipAddress);
        // The gateway's device string is parsed as a decimal number to give the interface index,
        // so "2" becomes 2L.
        info.setInterfaceIndex(Long.parseLong(vimIpRoute.gateway.device));

        return info;
    }

    private List<RoutesTypes.Info> convertVim2VapiRoutes(GuestInfo vimGuestInfo) {
        List<RoutesTypes.Info> routeList = new ArrayList<RoutesTypes.Info>();

        // Only the first IP stack is read; a missing or empty stack array, or a first stack
        // without route config, yields an empty list rather than an error.
        if (vimGuestInfo.getIpStack() == null || vimGuestInfo.getIpStack().length == 0
                || vimGuestInfo.ipStack[0].ipRouteConfig == null) {
            return routeList;
        }

        IpRouteConfigInfo.IpRoute[] vimIpRoutes = vimGuestInfo.ipStack[0].ipRouteConfig.ipRoute;
        if (vimIpRoutes == null) {
            return routeList;
        }

        // Routes keep the order of the guest's route array.
        for (int i = 0; i < vimIpRoutes.length; i++) {
            RoutesTypes.Info route = convertVim2VapiIpRoute(vimIpRoutes[i]);
            routeList.add(route);
        }

        return routeList;
    }
}
