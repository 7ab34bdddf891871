/*
 * Lists a VM's guest network interfaces as a two-phase activity. phaseBegin starts an asynchronous
 * read of the VM's guest info, registers its future under a fixed key and names
 * phaseOnGetInfoComplete as the next phase. That phase reads the future and finishes with
 * ServiceUnavailable unless VMware Tools are reported running. Otherwise it converts each guest
 * NIC into a vAPI Info through the private converters, which use two static string-to-enum maps
 * for address origin and status. A ManagedObjectNotFound cause becomes NotFound, and any other
 * failure cause is passed through as the result.
 */
package com.vmware.vsphereshim.impl.vcenter.vm.guest.networking.interfaces;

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
import com.vmware.vcenter.vm.guest.networking.InterfacesTypes;
import com.vmware.vim.binding.vim.VirtualMachine;
import com.vmware.vim.binding.vim.net.DnsConfigInfo;
import com.vmware.vim.binding.vim.net.IpConfigInfo;
import com.vmware.vim.binding.vim.net.WinNetBIOSConfigInfo;
import com.vmware.vim.binding.vim.vm.GuestInfo;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.binding.vmodl.fault.ManagedObjectNotFound;
import com.vmware.vim.vmomi.client.Client;
import com.vmware.vim.vmomi.core.Future;
import com.vmware.vim.vmomi.core.impl.BlockingFuture;
import com.vmware.vsphere.client.IdUtils;
import com.vmware.vsphereshim.impl.vcenter.vm.guest.networking.NetworkingHelper;
import com.vmware.vsphereshim.lib.ErrorLib;
import com.vmware.vsphereshim.lib.MessageLib;
import com.vmware.vsphereshim.lib.VlsiUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implementation of com.vmware.vcenter.vm.guest.networking.InterfacesProvider#list(String)
 *
 */
@TransientActivity
public class InterfacesListActivity extends SimpleActivity<List<InterfacesTypes.Info>> {

    /**
     * phases
     */
    private static final InterfacesListActivity PHASES = (InterfacesListActivity) Phases.of(InterfacesListActivity.class);

    /**
     * Logger
     */
    private static final Logger logger = LoggerFactory.getLogger(InterfacesListActivity.class);

    /**
     * Futures registration key
     */
    private static final String GET_VM_GUESTINFO = "getVmGuestInfo";


    /**
     * messageFactory
     */
    private static final LocalizableMessageFactory messageFactory = MessageLib.getMessageFactory();

    /**
     * Client reference 
     */
    private VlsiUtil vlsiUtil;
    private Client vlsiClient;
    /**
     * Holds the vAPI VM id as received. phaseBegin converts it to a managed object id, and it goes
     * unchanged into the not-found and tools-not-running messages.
     */
    private String vmId;

    /**
     * The map converting Network origin types from VIM to VAPI
     */
    private static final Map<String, InterfacesTypes.IpAddressOrigin> vim2vapiOrigin;

    /**
     * The map converting network status from VIM to VAPI
     */
    private static final Map<String, InterfacesTypes.IpAddressStatus> vim2vapiStatus;
    
    /*
     * Static initializer
     */
    static {
        // Keys are the VIM enum constant names because guest info reports origin as a string. For
        // example, "dhcp" maps to DHCP, while a string not among the five keys maps to null.
        Map<String, InterfacesTypes.IpAddressOrigin> _vim2vapiOrigin = new HashMap<String, InterfacesTypes.IpAddressOrigin>(5);
        _vim2vapiOrigin.put(IpConfigInfo.IpAddressOrigin.other.name(), InterfacesTypes.IpAddressOrigin.OTHER);
        _vim2vapiOrigin.put(IpConfigInfo.IpAddressOrigin.manual.name(), InterfacesTypes.IpAddressOrigin.MANUAL);
        _vim2vapiOrigin.put(IpConfigInfo.IpAddressOrigin.dhcp.name(), InterfacesTypes.IpAddressOrigin.DHCP);
        _vim2vapiOrigin.put(IpConfigInfo.IpAddressOrigin.linklayer.name(), InterfacesTypes.IpAddressOrigin.LINKLAYER);
        _vim2vapiOrigin.put(IpConfigInfo.IpAddressOrigin.random.name(), InterfacesTypes.IpAddressOrigin.RANDOM);
        // Both maps are static and shared by every activity instance, so they are wrapped
        // read-only once filled.
        vim2vapiOrigin = Collections.unmodifiableMap(_vim2vapiOrigin);

        // Works the same way as the origin map for address state, with seven entries whose keys
        // are the VIM status constant names.
        Map<String, InterfacesTypes.IpAddressStatus> _vim2vapiStatus = new HashMap<String, InterfacesTypes.IpAddressStatus>(7);
        _vim2vapiStatus.put(IpConfigInfo.IpAddressStatus.preferred.name(), InterfacesTypes.IpAddressStatus.PREFERRED);
        _vim2vapiStatus.put(IpConfigInfo.IpAddressStatus.deprecated.name(), InterfacesTypes.IpAddressStatus.DEPRECATED);
        _vim2vapiStatus.put(IpConfigInfo.IpAddressStatus.invalid.name(), InterfacesTypes.IpAddressStatus.INVALID);
        _vim2vapiStatus.put(IpConfigInfo.IpAddressStatus.inaccessible.name(), InterfacesTypes.IpAddressStatus.INACCESSIBLE);
        _vim2vapiStatus.put(IpConfigInfo.IpAddressStatus.unknown.name(), InterfacesTypes.IpAddressStatus.UNKNOWN);
        _vim2vapiStatus.put(IpConfigInfo.IpAddressStatus.tentative.name(), InterfacesTypes.IpAddressStatus.TENTATIVE);
        _vim2vapiStatus.put(IpConfigInfo.IpAddressStatus.duplicate.name(), InterfacesTypes.IpAddressStatus.DUPLICATE);
        vim2vapiStatus = Collections.unmodifiableMap(_vim2vapiStatus);
    }

    /**
     * No-arg constructor
     */
    public InterfacesListActivity() {
    }

    public InterfacesListActivity(VlsiUtil vlsiUtil, Client vlsiClient, ExecutionContext executionContext, String vmId) {
        // The parent receives a handle derived from the execution context and a freshly generated
        // entity id.
        super(VapiUtil.getHandle(executionContext), VapiUtil.newEntityId());
        this.vlsiUtil = vlsiUtil;
        this.vlsiClient = vlsiClient;
        this.vmId = vmId;
    }

    /**
     * Initiates retrieval of the VM guest info
     *
     * @return Phase the next phase for this activity
     */
    @SuppressWarnings("unchecked")
    public com.vmware.activity.toolkit.simple.Phase phaseBegin() {

        // The vAPI id is turned into a managed object id and then into a VirtualMachine reference
        // for the stub.
        ManagedObjectReference vmMoref = IdUtils.createVmMoRef(this.vlsiUtil.idToMoid(vmId), null);
        VirtualMachine virtualMachine = (VirtualMachine) this.vlsiClient.createStub(VirtualMachine.class, vmMoref);

        // The getGuest result lands in this BlockingFuture, and registering it under
        // GET_VM_GUESTINFO lets the next phase fetch it by the same key.
        Future<GuestInfo>f = new BlockingFuture();
        logger.debug("Invoking Vim VM.guestInfo property accesor");
        virtualMachine.getGuest(f);
        registerFuture(GET_VM_GUESTINFO, f);

        // The call is made on the PHASES object so that it designates phaseOnGetInfoComplete as
        // the next phase to the toolkit.
        return PHASES.phaseOnGetInfoComplete();
    }

    /**
     * Final processing of the activity
     *
     * @return Phase the next phase for this activity
     */
    public Phase phaseOnGetInfoComplete() {

        logger.debug("Vim VM.guestInfo phaseOnGetInfoComplete");

        try {
            // Future should be completed by now
            GuestInfo vimGuestInfo = (GuestInfo)this.getFutureResult(GET_VM_GUESTINFO);
            // The running status is compared as a string. Null or any value other than the
            // guestToolsRunning name stops here, before any NIC is converted.
            if (vimGuestInfo.getToolsRunningStatus() == null ||
                    !vimGuestInfo.getToolsRunningStatus().equals(GuestInfo.ToolsRunningStatus.guestToolsRunning.name())) {
                // The message carries the VM id as its only argument.
                LocalizableMessage msg = messageFactory.getLocalizableMessage(
                                "com.vmware.api.vcenter.vm.guest.tools_not_running",new String[] {vmId});

                logger.debug("Tools not running, returning ServiceUnavailable");
                return finish(new ServiceUnavailable(Arrays.asList(msg), null));
            }
            // Conversion runs only once tools are confirmed running.
            List<InterfacesTypes.Info> infoList = convertVim2VapiInterfacesList(vimGuestInfo);
            return finish(infoList);
        } catch (ExecutionException e)   {
            // getFutureResult is the call that throws ExecutionException, wrapping whatever the
            // guest-info call failed with, so the cause is what gets inspected.
            Throwable t = e.getCause();
            // A missing VM is reported as NotFound with the vm.not_found key and the VM id. Every
            // other cause, including runtime faults, becomes the activity's failure unchanged.
            if (t instanceof ManagedObjectNotFound) {
                return
                    finish(ErrorLib.convertVimToVapiError((ManagedObjectNotFound)t, NotFound.class, "com.vmware.api.vcenter.vm.not_found", this.vmId));
            } else {
                return finish(t);
            }
        }
    }

    /**
     * An origin or state string absent from the maps, or null, leaves that field null rather than
     * failing.
     */
    private InterfacesTypes.IpAddressInfo convertVim2VapiIpAddress(IpConfigInfo.IpAddress vimIpAddr) {

        InterfacesTypes.IpAddressInfo ipAddr = new InterfacesTypes.IpAddressInfo();

        ipAddr.setIpAddress(vimIpAddr.ipAddress);
        ipAddr.setPrefixLength(vimIpAddr.prefixLength);
        ipAddr.setOrigin(vim2vapiOrigin.get(vimIpAddr.origin));
        ipAddr.setState(vim2vapiStatus.get(vimIpAddr.state));

        return ipAddr;
    }

    private com.vmware.vcenter.vm.guest.networking.InterfacesTypes.IpConfigInfo convertVim2VapiIpConfigInfo(com.vmware.vim.binding.vim.net.IpConfigInfo vimIpCfg) {
        com.vmware.vcenter.vm.guest.networking.InterfacesTypes.IpConfigInfo ipCfg = new com.vmware.vcenter.vm.guest.networking.InterfacesTypes.IpConfigInfo();
        // A null address array yields an empty list, so ipAddresses is set on every result.
        IpConfigInfo.IpAddress [] vimIps = vimIpCfg.getIpAddress();
        List<InterfacesTypes.IpAddressInfo> ipList = new ArrayList<InterfacesTypes.IpAddressInfo>();

        if (vimIps != null) {
            logger.debug("iterating over {} IPs", vimIps.length);
            for (int i=0; i<vimIps.length; i++) {
                InterfacesTypes.IpAddressInfo ip = convertVim2VapiIpAddress(vimIps[i]);
                ipList.add(ip);
            }
        }

        ipCfg.setIpAddresses(ipList);
        // DHCP settings are converted only when present and are otherwise left unset.
        if (vimIpCfg.dhcp != null)
            ipCfg.setDhcp(NetworkingHelper.vimDhcpConfigTovapiDhcpConfig(vimIpCfg.dhcp));

        return ipCfg;
    }


    /**
     * The MAC address is always copied. DNS, WINS, IP and NIC id are set only when their source is
     * present.
     */
    private InterfacesTypes.Info convertVim2VapiInterfaces(GuestInfo.NicInfo vimNicInfo)  {
        DnsConfigInfo vimDnsConfigInfo= vimNicInfo.dnsConfig;
        InterfacesTypes.Info nic = new InterfacesTypes.Info();

        logger.debug("converting Nic {}", vimNicInfo);

        if (vimDnsConfigInfo != null) {
            // Both DNS representations come from the same source object and are set together.
            nic.setDnsValues(NetworkingHelper.vimDnsConfigTovApiDnsConfigValues(vimDnsConfigInfo));
            nic.setDns(NetworkingHelper.vimDnsConfigTovApiDnsConfig(vimDnsConfigInfo));
        }

        nic.setMacAddress(vimNicInfo.getMacAddress());
        if (vimNicInfo.getNetBIOSConfig() != null) {
            // The WINS list always has two entries, primary then secondary, copied as-is, so
            // either may be null. The cast requires the NetBIOS config to be a
            // WinNetBIOSConfigInfo.
            List<String> winsServers = new ArrayList<String>();
            WinNetBIOSConfigInfo winsConfig = (WinNetBIOSConfigInfo) vimNicInfo.getNetBIOSConfig();
            winsServers.add(winsConfig.primaryWINS);
            winsServers.add(winsConfig.secondaryWINS);
            nic.setWinsServers(winsServers);
        }

        if (vimNicInfo.getIpConfig() != null)
            nic.setIp(convertVim2VapiIpConfigInfo(vimNicInfo.getIpConfig()));

        int nicId = vimNicInfo.getDeviceConfigId();
        // A device config id of -1 leaves nic unset; any other value, such as 4000, becomes the
        // string "4000".
        if (nicId != -1) {
            nic.setNic(Integer.toString(nicId));
        }

        return nic;
    }

    /**
     * Produces one Info per NicInfo in array order. A null net array gives an empty list rather
     * than null.
     */
    private List<InterfacesTypes.Info> convertVim2VapiInterfacesList(GuestInfo vimGuestInfo)
    {
        List<InterfacesTypes.Info>listInfo = new ArrayList<InterfacesTypes.Info>();
        GuestInfo.NicInfo [] vimNicInfo = vimGuestInfo.getNet();

        if (vimNicInfo == null ) {
            logger.debug("No nics found");
            return listInfo;
        }

        logger.debug("iterating over {} nics", vimNicInfo.length);

        for (int i=0; i<vimNicInfo.length; i++) {
            InterfacesTypes.Info nic = convertVim2VapiInterfaces(vimNicInfo[i]);
            listInfo.add(nic);
        }
        return listInfo;
    }
}
