/*
 * Translates virtual machines between the vCenter API model (GuestOS, CreateSpec, Info) and
 * vSphere configuration objects (ConfigSpec, ConfigInfo). For creation, createVmConfigSpec
 * resolves the guest OS through a fixed two-way table and then calls the injected hardware and
 * device helpers in a set order. Each device helper receives one shared list of device specs that
 * grows as it goes, and the finished list is written into the ConfigSpec together with a datastore
 * path. For reading, getVmInfo maps the guest id and power state and passes the VM's device array
 * to each device helper to fill one Info object. The helpers are field-injected by Spring, so the
 * instance methods depend on a container-built instance, while deepClone and the guest-OS tables
 * are static.
 */
package com.vmware.vsphereshim.impl.vcenter.vm;

import com.google.common.collect.BiMap;
import com.google.common.collect.ImmutableBiMap;
import com.vmware.vapi.std.errors.InvalidArgument;
import com.vmware.vapi.std.errors.UnableToAllocateResource;
import com.vmware.vapi.std.errors.Unsupported;
import com.vmware.vcenter.VMTypes;
import com.vmware.vcenter.common.util.VapiErrorBuilder;
import com.vmware.vcenter.vm.GuestOS;
import com.vmware.vcenter.vm.HardwareTypes;
import com.vmware.vcenter.vm.PowerTypes;
import com.vmware.vcenter.vm.hardware.BootTypes;
import com.vmware.vcenter.vm.hardware.CdromTypes;
import com.vmware.vcenter.vm.hardware.CpuTypes;
import com.vmware.vcenter.vm.hardware.DiskTypes;
import com.vmware.vcenter.vm.hardware.EthernetTypes;
import com.vmware.vcenter.vm.hardware.FloppyTypes;
import com.vmware.vcenter.vm.hardware.MemoryTypes;
import com.vmware.vcenter.vm.hardware.ParallelTypes;
import com.vmware.vcenter.vm.hardware.SerialTypes;
import com.vmware.vcenter.vm.hardware.adapter.SataTypes;
import com.vmware.vcenter.vm.hardware.adapter.ScsiTypes;
import com.vmware.vcenter.vm.hardware.boot.DeviceTypes;
import com.vmware.vim.binding.vim.vm.ConfigInfo;
import com.vmware.vim.binding.vim.vm.ConfigOption;
import com.vmware.vim.binding.vim.vm.ConfigSpec;
import com.vmware.vim.binding.vim.vm.FileInfo;
import com.vmware.vim.binding.vim.vm.GuestOsDescriptor.GuestOsIdentifier;
import com.vmware.vim.binding.vim.vm.RuntimeInfo;
import com.vmware.vim.binding.vim.vm.VirtualHardware;
import com.vmware.vim.binding.vim.vm.device.VirtualDevice;
import com.vmware.vim.binding.vim.vm.device.VirtualDeviceSpec;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vsphereshim.impl.vcenter.vm.boot.BootHelper;
import com.vmware.vsphereshim.impl.vcenter.vm.device.DeviceHelper;
import com.vmware.vsphereshim.impl.vcenter.vm.device.adapter.sata.SataHelper;
import com.vmware.vsphereshim.impl.vcenter.vm.device.adapter.scsi.ScsiHelper;
import com.vmware.vsphereshim.impl.vcenter.vm.device.cdrom.CdromHelper;
import com.vmware.vsphereshim.impl.vcenter.vm.device.disk.DiskHelper;
import com.vmware.vsphereshim.impl.vcenter.vm.device.ethernet.EthernetHelper;
import com.vmware.vsphereshim.impl.vcenter.vm.device.ethernet.NetworkPropertyMapping;
import com.vmware.vsphereshim.impl.vcenter.vm.device.floppy.FloppyHelper;
import com.vmware.vsphereshim.impl.vcenter.vm.device.parallel.ParallelHelper;
import com.vmware.vsphereshim.impl.vcenter.vm.device.serial.SerialHelper;
import com.vmware.vsphereshim.impl.vcenter.vm.hardware.HardwareHelper;
import com.vmware.vsphereshim.impl.vcenter.vm.hardware.cpu.CpuHelper;
import com.vmware.vsphereshim.impl.vcenter.vm.hardware.memory.MemoryHelper;
import com.vmware.vsphereshim.impl.vcenter.vm.power.PowerHelper;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * A helper utility class for {@code com.vmware.vcenter.VM} to get VM information from vSphere.
 * 
 */
public class VmHelper {
   
   /**
    * Only two messages are logged: the warning for an unmapped guest OS id and the trace of the
    * default devices during creation.
    */
   private static final Logger logger = LoggerFactory.getLogger(VmHelper.class);
    
    /**
    * Mapping from vSphere guest OS ID to VMODL2 GuestOS.
    */
    private static final BiMap<String, GuestOS> vimGuestOsIdToGuestOsType =
    ImmutableBiMap.<String, GuestOS>builder()
       .put(GuestOsIdentifier.dosGuest.name(),             GuestOS.DOS)
       .put(GuestOsIdentifier.win31Guest.name(),           GuestOS.WIN_31)
       .put(GuestOsIdentifier.win95Guest.name(),           GuestOS.WIN_95)
       .put(GuestOsIdentifier.win98Guest.name(),           GuestOS.WIN_98)
       .put(GuestOsIdentifier.winMeGuest.name(),           GuestOS.WIN_ME)
       .put(GuestOsIdentifier.winNTGuest.name(),           GuestOS.WIN_NT)
       .put(GuestOsIdentifier.win2000ProGuest.name(),      GuestOS.WIN_2000_PRO)
       .put(GuestOsIdentifier.win2000ServGuest.name(),     GuestOS.WIN_2000_SERV)
       .put(GuestOsIdentifier.win2000AdvServGuest.name(),  GuestOS.WIN_2000_ADV_SERV)
       .put(GuestOsIdentifier.winXPHomeGuest.name(),       GuestOS.WIN_XP_HOME)
       .put(GuestOsIdentifier.winXPProGuest.name(),        GuestOS.WIN_XP_PRO)
       .put(GuestOsIdentifier.winXPPro64Guest.name(),      GuestOS.WIN_XP_PRO_64)
       .put(GuestOsIdentifier.winNetWebGuest.name(),       GuestOS.WIN_NET_WEB)
       .put(GuestOsIdentifier.winNetStandardGuest.name(),  GuestOS.WIN_NET_STANDARD)
       .put(GuestOsIdentifier.winNetEnterpriseGuest.name(), GuestOS.WIN_NET_ENTERPRISE)
       .put(GuestOsIdentifier.winNetDatacenterGuest.name(), GuestOS.WIN_NET_DATACENTER)
       .put(GuestOsIdentifier.winNetBusinessGuest.name(),  GuestOS.WIN_NET_BUSINESS)
       .put(GuestOsIdentifier.winNetStandard64Guest.name(), GuestOS.WIN_NET_STANDARD_64)
       .put(GuestOsIdentifier.winNetEnterprise64Guest.name(), GuestOS.WIN_NET_ENTERPRISE_64)
       .put(GuestOsIdentifier.winLonghornGuest.name(),     GuestOS.WIN_LONGHORN)
       .put(GuestOsIdentifier.winLonghorn64Guest.name(),   GuestOS.WIN_LONGHORN_64)
       .put(GuestOsIdentifier.winNetDatacenter64Guest.name(), GuestOS.WIN_NET_DATACENTER_64)
       .put(GuestOsIdentifier.winVistaGuest.name(),        GuestOS.WIN_VISTA)
       .put(GuestOsIdentifier.winVista64Guest.name(),      GuestOS.WIN_VISTA_64)
       .put(GuestOsIdentifier.windows7Guest.name(),        GuestOS.WINDOWS_7)
       .put(GuestOsIdentifier.windows7_64Guest.name(),     GuestOS.WINDOWS_7_64)
       .put(GuestOsIdentifier.windows7Server64Guest.name(), GuestOS.WINDOWS_7_SERVER_64)
       .put(GuestOsIdentifier.windows8Guest.name(),        GuestOS.WINDOWS_8)
       .put(GuestOsIdentifier.windows8_64Guest.name(),     GuestOS.WINDOWS_8_64)
       .put(GuestOsIdentifier.windows8Server64Guest.name(), GuestOS.WINDOWS_8_SERVER_64)
       .put(GuestOsIdentifier.windows9Guest.name(),        GuestOS.WINDOWS_9)
       .put(GuestOsIdentifier.windows9_64Guest.name(),     GuestOS.WINDOWS_9_64)
       .put(GuestOsIdentifier.windows9Server64Guest.name(), GuestOS.WINDOWS_9_SERVER_64)
       .put(GuestOsIdentifier.windowsHyperVGuest.name(), GuestOS.WINDOWS_HYPERV)
       .put(GuestOsIdentifier.freebsdGuest.name(),         GuestOS.FREEBSD)
       .put(GuestOsIdentifier.freebsd64Guest.name(),       GuestOS.FREEBSD_64)
       .put(GuestOsIdentifier.redhatGuest.name(),          GuestOS.REDHAT)
       .put(GuestOsIdentifier.rhel2Guest.name(),           GuestOS.RHEL_2)
       .put(GuestOsIdentifier.rhel3Guest.name(),           GuestOS.RHEL_3)
       .put(GuestOsIdentifier.rhel3_64Guest.name(),        GuestOS.RHEL_3_64)
       .put(GuestOsIdentifier.rhel4Guest.name(),           GuestOS.RHEL_4)
       .put(GuestOsIdentifier.rhel4_64Guest.name(),        GuestOS.RHEL_4_64)
       .put(GuestOsIdentifier.rhel5Guest.name(),           GuestOS.RHEL_5)
       .put(GuestOsIdentifier.rhel5_64Guest.name(),        GuestOS.RHEL_5_64)
       .put(GuestOsIdentifier.rhel6Guest.name(),           GuestOS.RHEL_6)
       .put(GuestOsIdentifier.rhel6_64Guest.name(),        GuestOS.RHEL_6_64)
       .put(GuestOsIdentifier.rhel7Guest.name(),           GuestOS.RHEL_7)
       .put(GuestOsIdentifier.rhel7_64Guest.name(),           GuestOS.RHEL_7_64)
       .put(GuestOsIdentifier.centosGuest.name(),          GuestOS.CENTOS)
       .put(GuestOsIdentifier.centos64Guest.name(),        GuestOS.CENTOS_64)
       .put(GuestOsIdentifier.centos6Guest.name(),         GuestOS.CENTOS_6)
       .put(GuestOsIdentifier.centos6_64Guest.name(),      GuestOS.CENTOS_6_64)
       .put(GuestOsIdentifier.centos7Guest.name(),      GuestOS.CENTOS_7)
       .put(GuestOsIdentifier.centos7_64Guest.name(),      GuestOS.CENTOS_7_64)
       .put(GuestOsIdentifier.oracleLinuxGuest.name(),     GuestOS.ORACLE_LINUX)
       .put(GuestOsIdentifier.oracleLinux64Guest.name(),   GuestOS.ORACLE_LINUX_64)
       .put(GuestOsIdentifier.oracleLinux6Guest.name(),   GuestOS.ORACLE_LINUX_6)
       .put(GuestOsIdentifier.oracleLinux6_64Guest.name(),   GuestOS.ORACLE_LINUX_6_64)
       .put(GuestOsIdentifier.oracleLinux7Guest.name(),   GuestOS.ORACLE_LINUX_7)
       .put(GuestOsIdentifier.oracleLinux7_64Guest.name(),   GuestOS.ORACLE_LINUX_7_64)
       .put(GuestOsIdentifier.suseGuest.name(),            GuestOS.SUSE)
       .put(GuestOsIdentifier.suse64Guest.name(),          GuestOS.SUSE_64)
       .put(GuestOsIdentifier.slesGuest.name(),            GuestOS.SLES)
       .put(GuestOsIdentifier.sles64Guest.name(),          GuestOS.SLES_64)
       .put(GuestOsIdentifier.sles10Guest.name(),          GuestOS.SLES_10)
       .put(GuestOsIdentifier.sles10_64Guest.name(),       GuestOS.SLES_10_64)
       .put(GuestOsIdentifier.sles11Guest.name(), GuestOS.SLES_11)
       .put(GuestOsIdentifier.sles11_64Guest.name(), GuestOS.SLES_11_64)
       .put(GuestOsIdentifier.sles12Guest.name(), GuestOS.SLES_12)
       .put(GuestOsIdentifier.sles12_64Guest.name(), GuestOS.SLES_12_64)
       .put(GuestOsIdentifier.nld9Guest.name(),            GuestOS.NLD_9)
       .put(GuestOsIdentifier.oesGuest.name(),             GuestOS.OES)
       .put(GuestOsIdentifier.sjdsGuest.name(),            GuestOS.SJDS)
       .put(GuestOsIdentifier.mandrakeGuest.name(),        GuestOS.MANDRAKE)
       .put(GuestOsIdentifier.mandrivaGuest.name(),        GuestOS.MANDRIVA)
       .put(GuestOsIdentifier.mandriva64Guest.name(),      GuestOS.MANDRIVA_64)
       .put(GuestOsIdentifier.turboLinuxGuest.name(),      GuestOS.TURBO_LINUX)
       .put(GuestOsIdentifier.turboLinux64Guest.name(),    GuestOS.TURBO_LINUX_64)
       .put(GuestOsIdentifier.ubuntuGuest.name(),          GuestOS.UBUNTU)
       .put(GuestOsIdentifier.ubuntu64Guest.name(),        GuestOS.UBUNTU_64)
       .put(GuestOsIdentifier.debian4Guest.name(),         GuestOS.DEBIAN_4)
       .put(GuestOsIdentifier.debian4_64Guest.name(),      GuestOS.DEBIAN_4_64)
       .put(GuestOsIdentifier.debian5Guest.name(),         GuestOS.DEBIAN_5)
       .put(GuestOsIdentifier.debian5_64Guest.name(),      GuestOS.DEBIAN_5_64)
       .put(GuestOsIdentifier.debian6Guest.name(),     GuestOS.DEBIAN_6)
       .put(GuestOsIdentifier.debian6_64Guest.name(),  GuestOS.DEBIAN_6_64)
       .put(GuestOsIdentifier.debian7Guest.name(),     GuestOS.DEBIAN_7)
       .put(GuestOsIdentifier.debian7_64Guest.name(),  GuestOS.DEBIAN_7_64)
       .put(GuestOsIdentifier.debian8Guest.name(),     GuestOS.DEBIAN_8)
       .put(GuestOsIdentifier.debian8_64Guest.name(),  GuestOS.DEBIAN_8_64)
       .put(GuestOsIdentifier.debian9Guest.name(),     GuestOS.DEBIAN_9)
       .put(GuestOsIdentifier.debian9_64Guest.name(),  GuestOS.DEBIAN_9_64)
       .put(GuestOsIdentifier.debian10Guest.name(),    GuestOS.DEBIAN_10)
       .put(GuestOsIdentifier.debian10_64Guest.name(), GuestOS.DEBIAN_10_64)
       .put(GuestOsIdentifier.asianux3Guest.name(),        GuestOS.ASIANUX_3)
       .put(GuestOsIdentifier.asianux3_64Guest.name(),     GuestOS.ASIANUX_3_64)
       .put(GuestOsIdentifier.asianux4Guest.name(),        GuestOS.ASIANUX_4)
       .put(GuestOsIdentifier.asianux4_64Guest.name(),     GuestOS.ASIANUX_4_64)
       .put(GuestOsIdentifier.asianux5_64Guest.name(),     GuestOS.ASIANUX_5_64)
       .put(GuestOsIdentifier.asianux7_64Guest.name(), GuestOS.ASIANUX_7_64)
       .put(GuestOsIdentifier.opensuseGuest.name(),        GuestOS.OPENSUSE)
       .put(GuestOsIdentifier.opensuse64Guest.name(),      GuestOS.OPENSUSE_64)
       .put(GuestOsIdentifier.fedoraGuest.name(),          GuestOS.FEDORA)
       .put(GuestOsIdentifier.fedora64Guest.name(),        GuestOS.FEDORA_64)
       .put(GuestOsIdentifier.coreos64Guest.name(),        GuestOS.COREOS_64)
       .put(GuestOsIdentifier.vmwarePhoton64Guest.name(),  GuestOS.VMWARE_PHOTON_64)
       .put(GuestOsIdentifier.other24xLinuxGuest.name(),   GuestOS.OTHER_24X_LINUX)
       .put(GuestOsIdentifier.other24xLinux64Guest.name(),
                                                        GuestOS.OTHER_24X_LINUX_64)
       .put(GuestOsIdentifier.other26xLinuxGuest.name(),   GuestOS.OTHER_26X_LINUX)
       .put(GuestOsIdentifier.other26xLinux64Guest.name(),
                                                        GuestOS.OTHER_26X_LINUX_64)
       .put(GuestOsIdentifier.other3xLinuxGuest.name(),    GuestOS.OTHER_3X_LINUX)
       .put(GuestOsIdentifier.other3xLinux64Guest.name(),  GuestOS.OTHER_3X_LINUX_64)
       .put(GuestOsIdentifier.otherLinuxGuest.name(),      GuestOS.OTHER_LINUX)
       .put(GuestOsIdentifier.genericLinuxGuest.name(),  GuestOS.GENERIC_LINUX)
       .put(GuestOsIdentifier.otherLinux64Guest.name(),    GuestOS.OTHER_LINUX_64)
       .put(GuestOsIdentifier.solaris6Guest.name(),        GuestOS.SOLARIS_6)
       .put(GuestOsIdentifier.solaris7Guest.name(),        GuestOS.SOLARIS_7)
       .put(GuestOsIdentifier.solaris8Guest.name(),        GuestOS.SOLARIS_8)
       .put(GuestOsIdentifier.solaris9Guest.name(),        GuestOS.SOLARIS_9)
       .put(GuestOsIdentifier.solaris10Guest.name(),       GuestOS.SOLARIS_10)
       .put(GuestOsIdentifier.solaris10_64Guest.name(),    GuestOS.SOLARIS_10_64)
       .put(GuestOsIdentifier.solaris11_64Guest.name(),    GuestOS.SOLARIS_11_64)
       .put(GuestOsIdentifier.os2Guest.name(),             GuestOS.OS2)
       .put(GuestOsIdentifier.eComStationGuest.name(),     GuestOS.ECOMSTATION)
       .put(GuestOsIdentifier.eComStation2Guest.name(),    GuestOS.ECOMSTATION_2)
       .put(GuestOsIdentifier.netware4Guest.name(),        GuestOS.NETWARE_4)
       .put(GuestOsIdentifier.netware5Guest.name(),        GuestOS.NETWARE_5)
       .put(GuestOsIdentifier.netware6Guest.name(),        GuestOS.NETWARE_6)
       .put(GuestOsIdentifier.openServer5Guest.name(),     GuestOS.OPENSERVER_5)
       .put(GuestOsIdentifier.openServer6Guest.name(),     GuestOS.OPENSERVER_6)
       .put(GuestOsIdentifier.unixWare7Guest.name(),       GuestOS.UNIXWARE_7)
       .put(GuestOsIdentifier.darwinGuest.name(),          GuestOS.DARWIN)
       .put(GuestOsIdentifier.darwin64Guest.name(),        GuestOS.DARWIN_64)
       .put(GuestOsIdentifier.darwin10Guest.name(),     GuestOS.DARWIN_10)
       .put(GuestOsIdentifier.darwin10_64Guest.name(),  GuestOS.DARWIN_10_64)
       .put(GuestOsIdentifier.darwin11Guest.name(),   GuestOS.DARWIN_11)
       .put(GuestOsIdentifier.darwin11_64Guest.name(),   GuestOS.DARWIN_11_64)
       .put(GuestOsIdentifier.darwin12_64Guest.name(),   GuestOS.DARWIN_12_64)
       .put(GuestOsIdentifier.darwin13_64Guest.name(),   GuestOS.DARWIN_13_64)
       .put(GuestOsIdentifier.darwin14_64Guest.name(),   GuestOS.DARWIN_14_64)
       .put(GuestOsIdentifier.darwin15_64Guest.name(),   GuestOS.DARWIN_15_64)
       .put(GuestOsIdentifier.darwin16_64Guest.name(),   GuestOS.DARWIN_16_64)
       .put(GuestOsIdentifier.vmkernelGuest.name(),        GuestOS.VMKERNEL)
       .put(GuestOsIdentifier.vmkernel5Guest.name(),       GuestOS.VMKERNEL_5)
       .put(GuestOsIdentifier.vmkernel6Guest.name(),       GuestOS.VMKERNEL_6)
       .put(GuestOsIdentifier.vmkernel65Guest.name(),      GuestOS.VMKERNEL_65)
       .put(GuestOsIdentifier.otherGuest.name(),           GuestOS.OTHER)
       .put(GuestOsIdentifier.otherGuest64.name(),         GuestOS.OTHER_64)
    .build();

    /**
     * Inverse view of the table above, used by toVimGuestOsId. Guava's ImmutableBiMap builder
     * rejects a duplicate key or a duplicate value when build() runs, so every GuestOS value maps
     * back to exactly one vSphere id. Adding a row that reuses either side makes class
     * initialization fail. Looking up a GuestOS with no row returns null, and createVmConfigSpec
     * turns that null into an InvalidArgument error.
     */
    private static final BiMap<GuestOS, String> guestOsTypeToVimGuestOsId = vimGuestOsIdToGuestOsType.inverse();

    /**
     * Spring sets these helper fields through field injection only when the container builds this
     * object. On an instance made with new they stay null, and every method except deepClone and
     * the two guest OS conversions calls at least one of them.
     */
    @Autowired
    private DeviceHelper deviceHelper;

    @Autowired
    private DiskHelper diskHelper;

    @Autowired
    private CdromHelper cdromHelper;

    @Autowired
    private FloppyHelper floppyHelper;

    @Autowired
    private EthernetHelper ethernetHelper;

    @Autowired
    private ParallelHelper parallelHelper;

    @Autowired
    private SerialHelper serialHelper;

    @Autowired
    private MemoryHelper memoryHelper;

    @Autowired
    private CpuHelper cpuHelper;

    @Autowired
    private ScsiHelper scsiHelper;

    @Autowired
    private SataHelper sataHelper;

    @Autowired
    private BootHelper bootHelper;

    @Autowired
    private HardwareHelper hardwareHelper;


    /**
    * Converts the vSphere guest OS ID to VMODL2 guest OS type.
    *
    * @param vimGuestOsId
    *           vSphere guest OS ID
    * @return VMODL2 guest OS type
    */
    public GuestOS toGuestOsType(String vimGuestOsId) {
        // Known ids resolve through the table, for example "rhel7_64Guest" gives
        // GuestOS.RHEL_7_64. An id with no row falls through to the warning and GuestOS.valueOf,
        // so an unknown id comes back as a GuestOS built from the raw string rather than as null.
        if (vimGuestOsIdToGuestOsType.get(vimGuestOsId) == null) {
            logger.warn("Could not find VMODL2 equivalent for {}. Returning GuestOS with value {} ", vimGuestOsId, vimGuestOsId);
            return GuestOS.valueOf(vimGuestOsId);
         }
        // The map is read a second time here instead of reusing the first result. The value is the
        // same because the table is immutable.
        return vimGuestOsIdToGuestOsType.get(vimGuestOsId);
    }

    /**
    * Converts the VMODL2 guest OS type to vSphere guest OS ID.
    *
    * @param guestOsType
    *           VMODL2 guest OS type
    * @return vSphere guest OS ID, or null if there is no mapping
    */
    public String toVimGuestOsId(GuestOS guestOsType) {
        // The result is the name of a GuestOsIdentifier constant. For example, GuestOS.UBUNTU_64
        // gives "ubuntu64Guest", the value written to ConfigSpec.guestId during creation.
        return guestOsTypeToVimGuestOsId.get(guestOsType);
    }

    /**
    * Create the vSphere ConfigSpec based on the given VM CreateSpec.
    *
    * @param vmSpec The input {@link VMTypes.CreateSpec} to create the VM.
    * @param configOption VM configuration options for VM creation.
    * @param datastoreName
    *           datastore name
    * @param networkMapping
    *           object for network mapping between UUID and name
    * 
    * @return
    *  vSphere {@link ConfigSpec} object
    */
    public ConfigSpec createVmConfigSpec(VMTypes.CreateSpec vmSpec, ConfigOption configOption, String datastoreName, NetworkPropertyMapping networkMapping) {
        // The spec is filled in a fixed order. The guest id comes first because the memory, boot,
        // SCSI, disk, CD-ROM and NIC helpers all receive it. The name comes before the disks
        // because the disk helper receives configSpec.getName().
        ConfigSpec configSpec = new ConfigSpec();

        // Set guest OS ID
        GuestOS guestOsType = vmSpec.getGuestOS();
        String vimGuestOsId = toVimGuestOsId(guestOsType);
        // A GuestOS with no table row stops creation here with InvalidArgument, before any helper
        // runs. The error carries the enum name as its argument.
        if (vimGuestOsId == null) {
            throw VapiErrorBuilder.build(InvalidArgument.class,
                    "com.vmware.api.vcenter.vm.invalid_guest",
                    guestOsType.name());
         }
         configSpec.setGuestId(vimGuestOsId);

         // Set the name, or generate an instance ID
         if (vmSpec.getName() != null) {
            configSpec.setName(vmSpec.getName());
         } else {
            // If a name is not specified, use a UUID as the instance uuid (and as
            // the name).
            String instanceUuid = UUID.randomUUID().toString();
            // The instance UUID is set only on this path. When a name is given, the instance UUID
            // is left unset here.
            configSpec.setInstanceUuid(instanceUuid);
            // The generated 36-character UUID string also becomes the VM name, so the disk helper
            // later receives it as the name.
            configSpec.setName(instanceUuid);
         }
         
         // The requested hardware version is converted by the hardware helper and stored as the
         // ConfigSpec version string.
         configSpec.setVersion(hardwareHelper.toVimHardwareVersion(vmSpec.getHardwareVersion()));

         // Calculate the default memory size
         memoryHelper.updateConfigSpecWithRecommendedMemory(vimGuestOsId, configOption, vmSpec.getMemory(), configSpec);

         // Set the cpu configuration
         cpuHelper.updateConfigSpecWithCpu(vmSpec.getCpu(), configSpec);

         // The boot settings are written into configSpec before any device spec exists. The boot
         // device order is handled separately near the end, once the full device list is built.
         bootHelper.createConfigSpecWithBoot(
               vmSpec.getBoot(), configSpec, configOption, vimGuestOsId);

         // Add default devices such as keyboard and pointing device
         VirtualDevice[] defaultDevices = configOption.getDefaultDevice();
         // Arrays.toString prints "null" for a null array and "[]" for an empty one, so this trace
         // runs before the array is used.
         logger.trace("default devices: {}", Arrays.toString(defaultDevices));
         // With no default devices, the clone array is empty and the default-device step adds no
         // specs.
         int numDefaultDevices = defaultDevices.length;
         VirtualDevice[] defaultDevicesClone = new VirtualDevice[numDefaultDevices];
         for (int i = 0; i < numDefaultDevices; ++i) {
            // Each device is copied through serialization, so the objects handed to the device
            // helper share no references with the ones held by configOption. The same ConfigOption
            // can then be reused for further creations without carrying over changes.
            defaultDevicesClone[i] = deepClone(defaultDevices[i]);
         }

         // The device changes for the whole VM collect in this one list. Every later device helper
         // receives it as built so far, so the order of the steps below decides what each helper
         // can see. For example, the disk helper sees the SCSI and SATA controllers only because
         // they are added first.
         List<VirtualDeviceSpec> hardwareSpecList = new ArrayList<VirtualDeviceSpec>();
         // The default devices, such as keyboard and pointing device, enter the list first.
         hardwareSpecList.addAll(deviceHelper.createDefaultDeviceConfigSpec(defaultDevicesClone));

         List<ScsiTypes.CreateSpec> scsiAdapterSpecs = vmSpec.getScsiAdapters();

         // This call returns only a status code, so any SCSI controller specs it produces reach
         // the ConfigSpec only through hardwareSpecList. The caller checks two codes: -1 and -2.
         int scsiErrorCode = scsiHelper.updateDeviceSpecWithScsiControllerAdd(vimGuestOsId, configOption, scsiAdapterSpecs, hardwareSpecList);

         // A code of -1 means no bus was available for a new controller. It is reported as
         // UnableToAllocateResource.
         if (scsiErrorCode == -1) {
            throw VapiErrorBuilder.build( UnableToAllocateResource.class, "com.vmware.api.vcenter.vm.device.adapter.scsi.no_available_bus_for_create_vm");
         }

         // A code of -2 means no recommended SCSI type could be found for this guest OS. It is
         // reported as Unsupported, naming the guest OS. Any other code lets creation continue.
         if (scsiErrorCode == -2) {
            throw VapiErrorBuilder.build(Unsupported.class,
                    "com.vmware.api.vcenter.vm.device.adapter.scsi.unsupported_gos_get_recommended_type_for_vm_create", vmSpec.getGuestOS().name());
         }

         List<SataTypes.CreateSpec> sataAdapterSpecs = vmSpec.getSataAdapters();

         // SATA controllers go into the same list after the SCSI ones. Only -1 is treated as an
         // error here, and it is reported as UnableToAllocateResource.
         int sataErrorCode = sataHelper.updateDeviceSpecWithSataControllerAdd(configOption, sataAdapterSpecs, hardwareSpecList);
         if (sataErrorCode == -1) {
            throw VapiErrorBuilder.build(UnableToAllocateResource.class, "com.vmware.api.vcenter.vm.device.adapter.sata.no_available_bus_for_create_vm");
         }

         // Add each disk
         hardwareSpecList.addAll(diskHelper.createDiskDeviceAddConfigSpecForVmCreate(
            configSpec.getName(), datastoreName, hardwareSpecList, vmSpec, configOption, vimGuestOsId));

         // Add each CD-ROM device
         List<CdromTypes.CreateSpec> cdromSpecs = vmSpec.getCdroms();
         // The disk step above runs without a null check and receives the whole vmSpec. The
         // optional device kinds below are skipped when their list is null, while an empty list
         // still reaches its helper.
         if (cdromSpecs != null) {
            // This helper is given the whole vmSpec instead of cdromSpecs, together with the guest
            // id and configOption.
            hardwareSpecList.addAll(cdromHelper.createCdRomDeviceAddSpec(hardwareSpecList, vmSpec, configOption, vimGuestOsId));
         }

         // Add each floppy
         List<FloppyTypes.CreateSpec> floppySpecs = vmSpec.getFloppies();
         // Floppies, parallel ports and serial ports are built from their own spec lists alone,
         // plus the list of specs already queued.
         if (floppySpecs != null) {
            hardwareSpecList.addAll(floppyHelper.createFloppyDeviceAddSpec(hardwareSpecList, floppySpecs));
         }

         // Add each NIC
         List<EthernetTypes.CreateSpec> ethernetSpecs = vmSpec.getNics();
         // NIC specs also need the network mapping, which the caller passes in to link networks to
         // backings.
         if (ethernetSpecs != null) {
            hardwareSpecList.addAll(ethernetHelper.createNicDeviceAddSpec(hardwareSpecList, ethernetSpecs, networkMapping, configOption, vimGuestOsId));
         }

         // Add parallel ports
         List<ParallelTypes.CreateSpec> parallelSpecs = vmSpec.getParallelPorts();
         if (parallelSpecs != null) {
            hardwareSpecList.addAll(parallelHelper.createParallelPortDeviceAddSpec(hardwareSpecList, parallelSpecs));
         }

         // Add serial ports
         List<SerialTypes.CreateSpec> serialSpecs = vmSpec.getSerialPorts();
         if (serialSpecs != null) {
            hardwareSpecList.addAll(serialHelper.createSerialPortDeviceAddSpec(hardwareSpecList, serialSpecs));
         }

         // toArray copies the list into an array of exactly its size, so specs added to
         // hardwareSpecList after this line would not appear in the ConfigSpec.
         configSpec.setDeviceChange(hardwareSpecList.toArray(new VirtualDeviceSpec[hardwareSpecList.size()]));

         // Set boot device
         if (vmSpec.getBootDevices() != null) {
            // This step must follow the full device list because the boot helper derives device
            // objects from every queued spec. It then matches the requested boot devices against
            // those objects. It runs only when boot devices were requested.
            bootHelper.createConfigSpecWithBootableDevice(
                  null, bootHelper.getDeviceFromDeviceSpec(hardwareSpecList), vmSpec.getBootDevices(), configSpec);
         }

         // Set datastore path
         FileInfo fileInfo = new FileInfo();
         // The path holds only the datastore in brackets, with no folder or file part. For
         // example, datastore "ds1" gives "[ds1]".
         fileInfo.setVmPathName("[" + datastoreName + "]");
         configSpec.setFiles(fileInfo);

         return configSpec;
        }

         /**
          * Performs a deep clone of the given serializable object.
          *
          * @param object
          *           object to be cloned
          * @return
          *           returns clone of the object
          * 
         * @throws RuntimeException if the object cannot be serialized or deserialized
         */
         public static <T extends Serializable> T deepClone(T object) {
           // The copy is a full serialization round trip through a byte array: the object is
           // written out, then read back as a new graph with no shared references. Every object
           // reachable from the argument must be Serializable. Fields marked transient come back
           // with default values.
           try {
              ByteArrayOutputStream baos = new ByteArrayOutputStream();
              ObjectOutputStream oos = new ObjectOutputStream(baos);
              oos.writeObject(object);
              ByteArrayInputStream bais = new ByteArrayInputStream(baos.toByteArray());
              ObjectInputStream ois = new ObjectInputStream(bais);
              // The cast is unchecked. It holds because readObject rebuilds an object of the same
              // class that was written.
              return (T) ois.readObject();
            } catch (IOException | ClassNotFoundException e) {
              // A NotSerializableException (an IOException) or a missing class on read ends up
              // here, wrapped unchecked so callers need no throws clause.
              throw new RuntimeException(e);
            }
        }

        /**
         * Get the vSphere VM information.
         *
         * @param configInfo
         *           vSphere VM ConfigInfo object
         * @param runtimeInfo
         *           vSphere VM RuntimeInfo object
         * @param networkMapping
         *           object for network mapping between UUID and name
         * @return
         *  VM information in VMODL2
         */
        public VMTypes.Info getVmInfo(ConfigInfo configInfo, RuntimeInfo runtimeInfo, NetworkPropertyMapping networkMapping) {
          // The Info is built from a snapshot of ConfigInfo and RuntimeInfo only. Each section
          // comes from the matching helper, and the device maps come from one shared device array.
          VMTypes.Info vmInfo = new VMTypes.Info();

          String guestId = configInfo.getGuestId();
          // Unmapped guest ids are not rejected here. toGuestOsType logs a warning and builds a
          // GuestOS from the raw id, so reading a VM with a newer guest type still yields an Info.
          vmInfo.setGuestOS(toGuestOsType(guestId));
          vmInfo.setName(configInfo.getName());

          // power state
          PowerTypes.State powerState = PowerHelper.vimPowerState2VapiState.get(runtimeInfo.powerState);
          // The power state comes from a static table in PowerHelper, keyed by the vSphere runtime
          // power state.
          vmInfo.setPowerState(powerState);

          HardwareTypes.Info hardwareInfo = hardwareHelper.getHardwareInfo(configInfo);
          vmInfo.setHardware(hardwareInfo);

          BootTypes.Info bootInfo = bootHelper.getBootInfo(configInfo);
          vmInfo.setBoot(bootInfo);

          // Boot settings and boot device order both come from ConfigInfo, matching the two boot
          // steps used during creation.
          List<DeviceTypes.Entry> bootDevice = bootHelper.getDeviceEntry(configInfo);
          vmInfo.setBootDevices(bootDevice);

          VirtualHardware hardware = configInfo.getHardware();

          CpuTypes.Info cpuInfo = cpuHelper.getCpuInfo(configInfo);
          vmInfo.setCpu(cpuInfo);
          
          MemoryTypes.Info memoryInfo = memoryHelper.getMemoryInfo(configInfo);
          vmInfo.setMemory(memoryInfo);

          // The device array is read once and passed to each device helper below. Each helper
          // builds its own map from the same devices.
          VirtualDevice[] devices = hardware.getDevice();
          
          Map<String, DiskTypes.Info> disks = diskHelper.getDisks(devices);
          vmInfo.setDisks(disks);

          Map<String, EthernetTypes.Info> ethernets = ethernetHelper.getNics(devices, networkMapping);
          vmInfo.setNics(ethernets);

          Map<String, CdromTypes.Info> cdroms = cdromHelper.getCdroms(devices);
          vmInfo.setCdroms(cdroms);

          Map<String, FloppyTypes.Info> floppies = floppyHelper.getFloppies(devices);
          vmInfo.setFloppies(floppies);

          // Parallel ports are read from the device array like the other devices. Serial ports
          // below are not taken from it.
          Map<String, ParallelTypes.Info> parallors = parallelHelper.getParallels(devices);
          vmInfo.setParallelPorts(parallors);

          // Serial ports are reported as an empty map
          Map<String, SerialTypes.Info> serials = new HashMap<>();
          vmInfo.setSerialPorts(serials);
          
          // Adapters are reported after the devices, from the same array. The map keys are
          // whatever identifiers the SATA and SCSI helpers choose.
          Map<String, SataTypes.Info> sataAdapters = sataHelper.getSataInfo(devices);
          vmInfo.setSataAdapters(sataAdapters);

          Map<String, ScsiTypes.Info> scsiAdapters = scsiHelper.getScsiInfo(devices);
          vmInfo.setScsiAdapters(scsiAdapters);

          return vmInfo;
        }

        /**
         * Get all the vSphere network moref from vif specs.
         *
         * @param vmSpec
         * {@link VMTypes.CreateSpec} object from the VM create method.
         *
         * @return List of all the vSphere network moref from vif specs.
         */
        public List<ManagedObjectReference> getNetworks(VMTypes.CreateSpec vmSpec) {
            List<ManagedObjectReference> networks = new ArrayList<>();
            // A create spec without NICs yields an empty, modifiable list rather than null.
            if (vmSpec.getNics() == null) {
                return networks;
            }
            // One network reference is added per NIC, in NIC order, read from that NIC's backing.
            // Two NICs on the same network give two equal entries, and nothing here removes
            // duplicates.
            for (EthernetTypes.CreateSpec ethernetSpec : vmSpec.getNics()) {
                networks.add(ethernetHelper.getNetwork(ethernetSpec.getBacking()));
            }
            return networks;
        }

}
