/*
 * Translates between the vAPI boot types and the VIM boot settings of a virtual machine.
 * getBootInfo and getDeviceEntry read a ConfigInfo into API types; the create and update methods
 * write firmware, boot options and boot order into a ConfigSpec. Each writer reuses any
 * BootOptions already on the ConfigSpec, so boot settings and boot order can be merged into one
 * reconfigure. updateConfigSpecWithBoot calls getBootInfo to keep the VM's current legacy-boot
 * setting. The two private checks reject device lists that repeat any type except ETHERNET before
 * a boot order is built.
 */
package com.vmware.vsphereshim.impl.vcenter.vm.boot;

import com.vmware.vapi.std.errors.InvalidArgument;
import com.vmware.vapi.std.errors.NotFound;
import com.vmware.vapi.std.errors.Unsupported;
import com.vmware.vcenter.common.util.VapiErrorBuilder;
import com.vmware.vcenter.vm.GuestOS;
import com.vmware.vcenter.vm.hardware.BootTypes;
import com.vmware.vcenter.vm.hardware.boot.DeviceTypes;
import com.vmware.vim.binding.vim.vm.BootOptions;
import com.vmware.vim.binding.vim.vm.BootOptions.BootableCdromDevice;
import com.vmware.vim.binding.vim.vm.BootOptions.BootableDevice;
import com.vmware.vim.binding.vim.vm.BootOptions.BootableDiskDevice;
import com.vmware.vim.binding.vim.vm.BootOptions.BootableEthernetDevice;
import com.vmware.vim.binding.vim.vm.BootOptions.BootableFloppyDevice;
import com.vmware.vim.binding.vim.vm.BootOptions.NetworkBootProtocolType;
import com.vmware.vim.binding.vim.vm.ConfigInfo;
import com.vmware.vim.binding.vim.vm.ConfigOption;
import com.vmware.vim.binding.vim.vm.ConfigSpec;
import com.vmware.vim.binding.vim.vm.GuestOsDescriptor;
import com.vmware.vim.binding.vim.vm.GuestOsDescriptor.FirmwareType;
import com.vmware.vim.binding.vim.vm.device.VirtualDevice;
import com.vmware.vim.binding.vim.vm.device.VirtualDisk;
import com.vmware.vim.binding.vim.vm.device.VirtualEthernetCard;
import com.vmware.vsphereshim.impl.vcenter.vm.VmHelper;
import com.vmware.vsphereshim.impl.vcenter.vm.device.DeviceHelper;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Converts between the boot API types and the VIM boot options.
 */
public class BootHelper extends DeviceHelper {
    private static final Logger logger = LoggerFactory.getLogger(BootHelper.class);

    /**
     * Used only to turn the VIM guest OS id into a guest OS name for the Unsupported error thrown
     * when no firmware can be recommended.
     */
    @Autowired
    private VmHelper vmHelper;

    /**
     * Get boot info from {@link ConfigInfo}.
     *
     * @param configInfo
     *            ConfigInfo
     * @return boot info
     */
    public BootTypes.Info getBootInfo(ConfigInfo configInfo) {

        BootOptions bootOptions = configInfo.getBootOptions();

        // Starts as BIOS and copies the four boot settings unchanged; the firmware string below
        // may then switch the type to EFI.
        BootTypes.Info bootInfo = new BootTypes.Info.Builder(BootTypes.Type.BIOS, bootOptions.getBootDelay(),
                bootOptions.getBootRetryEnabled(), bootOptions.getBootRetryDelay(), bootOptions.getEnterBIOSSetup())
                        .build();

        String firmwareType = configInfo.getFirmware();

        // A firmware of csm gives EFI with legacy boot true, and efi gives EFI with false. Any
        // other value, including bios or null, keeps BIOS and leaves efiLegacyBoot unset. The
        // constant is on the left of equals, so a null firmware is compared without error.
        if (FirmwareType.csm.name().equals(firmwareType)) {
            bootInfo.setType(BootTypes.Type.EFI);
            /*
             * Set the value of efi_legacy_boot to true if firmware type is CSM
             */
            bootInfo.setEfiLegacyBoot(true);
        } else if (FirmwareType.efi.name().equals(firmwareType)) {
            bootInfo.setType(BootTypes.Type.EFI);
            bootInfo.setEfiLegacyBoot(false);
        }

        // A network protocol is reported only for EFI; BIOS results leave it unset.
        if (BootTypes.Type.EFI.equals(bootInfo.getType())) {
            /* If the VM has "ipv6" as the network protocol */
            if (bootOptions.getNetworkBootProtocol() != null
                    && NetworkBootProtocolType.ipv6.name().equals(bootOptions.getNetworkBootProtocol())) {
                // Only the exact string ipv6 maps to IPV6; null, ipv4 or any other value falls to
                // IPV4.
                bootInfo.setNetworkProtocol(BootTypes.NetworkProtocol.IPV6);
            } else {
                /*
                 * Set the boot protocol as ipv4 for default and when VC is not
                 * returning any boot protocol.
                 */
                bootInfo.setNetworkProtocol(BootTypes.NetworkProtocol.IPV4);
            }
        }

        return bootInfo;
    }

    /**
     * Create {@link ConfigSpec} with boot specification.
     *
     * @param spec
     *            Boot specification.
     * @param configSpec
     *            ConfigSpec
     * @param configOption
     *            ConfigOption
     * @param vimGuestOsId
     *            guest OS type
     */
    public void createConfigSpecWithBoot(BootTypes.CreateSpec spec, ConfigSpec configSpec, ConfigOption configOption,
        String vimGuestOsId) {

        // If null spec is passed then create a new spec with default values
        if (spec == null) {
            // A missing create spec is replaced by an empty one, so the boot settings are still
            // written and the firmware still gets chosen below.
            spec = new BootTypes.CreateSpec.Builder().build();
        }

        // Reusing the ConfigSpec's BootOptions keeps a boot order already placed there by
        // createConfigSpecWithBootableDevice; only the fields set here change.
        BootOptions bootOptions = configSpec.getBootOptions();

        // If boot options not available then create a new one
        if (bootOptions == null) {
            bootOptions = new BootOptions();
        }

        // These four values are copied even when null, overwriting whatever a reused BootOptions
        // held.
        bootOptions.setBootDelay(spec.getDelay());
        bootOptions.setBootRetryEnabled(spec.getRetry());
        bootOptions.setBootRetryDelay(spec.getRetryDelay());
        bootOptions.setEnterBIOSSetup(spec.getEnterSetupMode());

        // With no type requested, the firmware comes from the guest OS descriptor in configOption,
        // and this can throw Unsupported.
        if (spec.getType() == null) {
            configSpec.setFirmware(getRecommendedFirmwareType(configOption, vimGuestOsId));
        } else if (BootTypes.Type.BIOS.equals(spec.getType())) {
            configSpec.setFirmware(FirmwareType.bios.name());
        } else if (BootTypes.Type.EFI.equals(spec.getType())) {
            // efi is written first and replaced by csm only when efiLegacyBoot is exactly true;
            // null or false leaves efi.
            configSpec.setFirmware(FirmwareType.efi.name());
            // REST vCenter spec to define the VM with CSM firmware type
            if (spec.getEfiLegacyBoot() != null && spec.getEfiLegacyBoot() == true) {
                configSpec.setFirmware(FirmwareType.csm.name());
            }
            // The enum name is lowercased, for example IPV6 becomes ipv6, which is the form
            // getBootInfo compares against. BIOS or recommended-firmware specs never write a
            // protocol.
            if (spec.getNetworkProtocol() != null) {
                bootOptions.setNetworkBootProtocol(spec.getNetworkProtocol().name().toLowerCase());
            }
        }

        // Set back on the ConfigSpec so a newly created BootOptions is attached too.
        configSpec.setBootOptions(bootOptions);

        logger.debug("ConfigSpec after updating boot: {}", configSpec);

    }

    /**
     * Returns the recommended firmware string of the guest OS descriptor found in configOption for
     * the given id. When no descriptor is found, it throws Unsupported with the converted guest OS
     * name as the message argument.
     */
    private String getRecommendedFirmwareType(ConfigOption configOption, String vimGuestOsId) {

        GuestOsDescriptor guestDesc = getGuestOsDescriptor(configOption, vimGuestOsId);
        if (guestDesc == null) {
            final GuestOS guestOs = vmHelper.toGuestOsType(vimGuestOsId);
            throw (Unsupported) com.vmware.vcenter.common.util.VapiErrorBuilder.build(Unsupported.class,
                    "com.vmware.api.vcenter.vm.boot.unsupported_gos_get_firmware_type", new Object[] { guestOs.name() });
        }
        return guestDesc.getRecommendedFirmware();

    }

    /**
     * Update {@link ConfigSpec} with boot information.
     *
     * @param spec
     *            Boot specification
     * @param configSpec
     *            ConfigSpec to be updated
     * @param configInfo
     *            ConfigInfo
     */
    public void updateConfigSpecWithBoot(BootTypes.UpdateSpec spec, ConfigSpec configSpec, ConfigInfo configInfo) {
        // Unlike create, a null update spec changes nothing at all, and the ConfigSpec keeps no
        // boot options from this call.
        if (spec == null) {
            return;
        }

        BootOptions bootOptions = configSpec.getBootOptions();

        // If boot options not available then create a new one
        if (bootOptions == null) {
            bootOptions = new BootOptions();
        }

        // Copied even when null, as in createConfigSpecWithBoot.
        bootOptions.setBootDelay(spec.getDelay());
        bootOptions.setBootRetryEnabled(spec.getRetry());
        bootOptions.setBootRetryDelay(spec.getRetryDelay());
        bootOptions.setEnterBIOSSetup(spec.getEnterSetupMode());

        // A null type writes no firmware, so the VM keeps its current firmware; only the boot
        // settings above change.
        if (BootTypes.Type.BIOS.equals(spec.getType())) {
            configSpec.setFirmware(FirmwareType.bios.name());
        } else if (BootTypes.Type.EFI.equals(spec.getType())) {
            // When EFI is asked for without a legacy flag, the VM's current state decides. A VM
            // now on csm yields true and stays csm; one on efi yields false; one on bios yields
            // null, so it becomes efi. The caller's spec object is changed by this.
            if (spec.getEfiLegacyBoot() == null && configInfo != null) {
                BootTypes.Info bootInfo = getBootInfo(configInfo);
                spec.setEfiLegacyBoot(bootInfo.getEfiLegacyBoot());
            }

            configSpec.setFirmware(FirmwareType.efi.name());
            // REST vCenter spec to define the VM with CSM firmware type
            if (spec.getEfiLegacyBoot() != null && spec.getEfiLegacyBoot() == true) {
                configSpec.setFirmware(FirmwareType.csm.name());
            }

            // A null protocol leaves any protocol already on the reused BootOptions as it was.
            if (spec.getNetworkProtocol() != null) {

                bootOptions.setNetworkBootProtocol(spec.getNetworkProtocol().name().toLowerCase());
            }
        }
        configSpec.setBootOptions(bootOptions);

        logger.debug("ConfigSpec after updating boot: {}", configSpec);

    }

    /**
     * Get list of device info from {@link ConfigInfo}.
     *
     * @param configInfo
     *            Config Info
     * @return List of device info
     */
    public List<DeviceTypes.Entry> getDeviceEntry(ConfigInfo configInfo) {

        // Turns the VM's boot order into API entries, keeping the order except that disks are
        // grouped.
        BootOptions bootOptions = configInfo.getBootOptions();

        BootableDevice[] bootableDevices = bootOptions.getBootOrder();

        List<DeviceTypes.Entry> entries = new ArrayList<DeviceTypes.Entry>();

        // A VM without a boot order yields an empty, modifiable list.
        if (bootableDevices == null) {
            return entries;
        }

        // All disk devices fold into one DISK entry placed where the first disk appears. For
        // example, the order disk 2000, cdrom, disk 2001 becomes DISK with disks 2000 and 2001,
        // followed by CDROM.
        DeviceTypes.Entry diskEntry = null;

        for (BootableDevice bootableDevice : bootableDevices) {

            DeviceTypes.Entry entry = new DeviceTypes.Entry();

            if (bootableDevice instanceof BootableCdromDevice) {
                entry.setType(DeviceTypes.Type.CDROM);
            } else if (bootableDevice instanceof BootableDiskDevice) {
                if (diskEntry == null) {
                    diskEntry = entry;
                    diskEntry.setType(DeviceTypes.Type.DISK);
                    List<String> diskIds = new ArrayList<String>();
                    diskEntry.setDisks(diskIds);
                    entries.add(diskEntry);
                }

                List<String> diskIds = diskEntry.getDisks();
                BootableDiskDevice diskDevice = (BootableDiskDevice) bootableDevice;
                // The device key is stored as a decimal string, which
                // updateConfigSpecWithBootableDevice parses back with Integer.parseInt.
                diskIds.add(String.valueOf(diskDevice.getDeviceKey()));
                // Skips the shared add below, because the single disk entry was already added when
                // it was created.
                continue;
            } else if (bootableDevice instanceof BootableFloppyDevice) {
                entry.setType(DeviceTypes.Type.FLOPPY);
            } else if (bootableDevice instanceof BootableEthernetDevice) {
                BootableEthernetDevice ethernetDevice = (BootableEthernetDevice) bootableDevice;
                entry.setType(DeviceTypes.Type.ETHERNET);
                // Each ethernet device gets its own entry carrying its device key, so several NICs
                // keep their separate positions.
                entry.setNic(String.valueOf(ethernetDevice.getDeviceKey()));
            } else {
                entry.setType(DeviceTypes.Type.valueOf(bootableDevice.getClass().getName()));
            }

            entries.add(entry);
        }

        return entries;
    }

    /**
     * Walks the create entries, remembering each type seen. A repeat of ETHERNET is allowed, one
     * per NIC, but any other repeat throws InvalidArgument naming the type. For example, CDROM,
     * ETHERNET, ETHERNET passes, while DISK, CDROM, DISK fails on the second DISK.
     */
    private void checkForMultipleInstancesOfSameDeviceType(List<DeviceTypes.EntryCreateSpec> entryCreateSpecs) throws InvalidArgument {
        EnumSet<DeviceTypes.Type.Values> enumSet = EnumSet.noneOf(DeviceTypes.Type.Values.class);
        for (DeviceTypes.EntryCreateSpec entryCreateSpec : entryCreateSpecs) {
            DeviceTypes.Type type = entryCreateSpec.getType();

            if (enumSet.contains(type.getEnumValue())) {
                if (!DeviceTypes.Type.ETHERNET.getEnumValue().equals(type.getEnumValue())) {
                    throw (InvalidArgument) com.vmware.vcenter.common.util.VapiErrorBuilder.build(InvalidArgument.class,
                            "com.vmware.api.vcenter.vm.boot.device.invalid_list", new Object[] { type.name() });
                }
            }
            enumSet.add(type.getEnumValue());
        }
    }

    /**
     * Same rule for update entries. DISK may appear only once because one entry lists all its
     * disks, matching what getDeviceEntry produces.
     */
    private void checkforMultipleEntryInstanceofSameDeviceType(List<DeviceTypes.Entry> entries) throws InvalidArgument {
        EnumSet<DeviceTypes.Type.Values> enumSet = EnumSet.noneOf(DeviceTypes.Type.Values.class);
        for (DeviceTypes.Entry entry : entries) {
            if (enumSet.contains(entry.getType().getEnumValue())) {
                if (!DeviceTypes.Type.ETHERNET.getEnumValue().equals(entry.getType().getEnumValue())) {
                    throw (InvalidArgument) com.vmware.vcenter.common.util.VapiErrorBuilder.build(InvalidArgument.class,
                            "com.vmware.api.vcenter.vm.boot.device.invalid_list", new Object[] { entry.getType().name() });
                }
            }
            enumSet.add(entry.getType().getEnumValue());
        }
    }

    /**
     * Create {@link ConfigSpec} with bootable device specification.
     *
     * @param vmId
     *            VM identifier
     * @param devices
     *            current devices on VM
     * @param deviceTypes
     *            List of device specifications
     * @param configSpec
     *            ConfigSpec
     */
    public void createConfigSpecWithBootableDevice(final String vmId, VirtualDevice[] devices,
            List<DeviceTypes.EntryCreateSpec> deviceTypes, ConfigSpec configSpec) {

        // If values not available then do not generate a ConfigSpec update.
        if (deviceTypes == null || deviceTypes.isEmpty()) {
            // A null or empty list leaves the boot order in the ConfigSpec untouched.
            return;
        }

        // Validation runs first, and every throw in the loop below also happens before
        // setBootOrder. Because of this, a rejected list never changes the ConfigSpec's boot
        // order.
        checkForMultipleInstancesOfSameDeviceType(deviceTypes);

        BootOptions bootOptions = configSpec.getBootOptions();

        // If boot options not available then create a new one
        if (bootOptions == null) {
            bootOptions = new BootOptions();
        }

        // NIC keys are gathered once, so that successive ETHERNET entries each consume the next
        // key.
        List<String> nicIds = listDevice(devices, VirtualEthernetCard.class);

        List<BootableDevice> bootableDevices = new ArrayList<BootableDevice>();

        for (DeviceTypes.EntryCreateSpec entryCreateSpec : deviceTypes) {
            DeviceTypes.Type type = entryCreateSpec.getType();

            if (DeviceTypes.Type.CDROM.equals(type)) {
                BootableCdromDevice bootableCdromDevice = new BootableCdromDevice();
                bootableDevices.add(bootableCdromDevice);
            } else if (DeviceTypes.Type.FLOPPY.equals(type)) {
                BootableFloppyDevice bootableFloppyDevice = new BootableFloppyDevice();
                bootableDevices.add(bootableFloppyDevice);
            } else if (DeviceTypes.Type.DISK.equals(type)) {
                // DISK cannot pick disks here: every disk of the VM is added in the order
                // listDevice returns them.
                List<String> disks = listDevice(devices, VirtualDisk.class);
                if (disks.isEmpty()) {
                    throw (InvalidArgument) com.vmware.vcenter.common.util.VapiErrorBuilder.build(InvalidArgument.class,
                            "com.vmware.api.vcenter.vm.boot.device.no_disk_device",
                            new Object[] { type.name() });
                }
                for(String disk: disks) {
                	BootableDiskDevice bootableDiskDevice = new BootableDiskDevice();
                	// Keys are parsed as int, so a non-numeric key throws NumberFormatException.
                	bootableDiskDevice.setDeviceKey(Integer.parseInt(disk));
                	bootableDevices.add(bootableDiskDevice);
                }
            } else if (DeviceTypes.Type.ETHERNET.equals(type)) {
                BootableEthernetDevice bootableEthernetDevice = new BootableEthernetDevice();

                if (nicIds.isEmpty()) {
                    throw (InvalidArgument) com.vmware.vcenter.common.util.VapiErrorBuilder.build(InvalidArgument.class,
                            "com.vmware.api.vcenter.vm.boot.device.no_ethernet_device", new Object[] { type.name() });
                }

                // Takes NICs in listed order. With NIC keys 4000 and 4001, the first ETHERNET
                // entry gets 4000 and the second gets 4001; a third finds the list empty and
                // throws no_ethernet_device.
                String nicId = nicIds.remove(0);
                bootableEthernetDevice.setDeviceKey(Integer.parseInt(nicId));
                bootableDevices.add(bootableEthernetDevice);

            } else {
                // For an unrecognized type, a blank vmId reports NotFound; otherwise the type is
                // reported as an invalid argument.
                if (StringUtils.isBlank(vmId)) {
                    throw (NotFound) com.vmware.vcenter.common.util.VapiErrorBuilder.build(NotFound.class,
                            "com.vmware.api.vcenter.vm.boot.device.not_found", new Object[] { type.name(), vmId });
                }

                throw (InvalidArgument) com.vmware.vcenter.common.util.VapiErrorBuilder.build(InvalidArgument.class,
                        "com.vmware.api.vcenter.vm.boot.device.invalid_type", new Object[] { type.name() });
            }
        }

        // Replaces the whole boot order with the built list, in the order of the entries.
        bootOptions.setBootOrder(bootableDevices.toArray(new BootableDevice[bootableDevices.size()]));
        configSpec.setBootOptions(bootOptions);

        logger.debug("ConfigSpec after updating boot: {}", configSpec);

    }

    /**
     * Update {@link ConfigSpec} with bootable device specification.
     *
     * @param vmId
     *            VM identifier
     * @param entries
     *            List of device entry
     * @param configSpec
     *            ConfigSpec to be updated
     */
    public void updateConfigSpecWithBootableDevice(final String vmId, List<DeviceTypes.Entry> entries,
            ConfigSpec configSpec) {

        // If values not available then do not generate a ConfigSpec update.
        if (entries == null || entries.isEmpty()) {
            // A null or empty list leaves the existing boot order in place.
            return;
        }

        // Throws before any BootOptions is touched, so a list with repeated non-ETHERNET types
        // changes nothing.
        checkforMultipleEntryInstanceofSameDeviceType(entries);

        BootOptions bootOptions = configSpec.getBootOptions();

        // If boot options not available then create a new one
        if (bootOptions == null) {
            bootOptions = new BootOptions();
        }

        List<BootableDevice> bootableDevices = new ArrayList<BootableDevice>();

        for (DeviceTypes.Entry entry : entries) {
            DeviceTypes.Type type = entry.getType();

            if (DeviceTypes.Type.CDROM.equals(type)) {
                BootableCdromDevice bootableCdromDevice = new BootableCdromDevice();
                bootableDevices.add(bootableCdromDevice);
            } else if (DeviceTypes.Type.FLOPPY.equals(type)) {
                BootableFloppyDevice bootableFloppyDevice = new BootableFloppyDevice();
                bootableDevices.add(bootableFloppyDevice);
            } else if (DeviceTypes.Type.DISK.equals(type)) {
                // Disks are taken from the entry in its own order, without checking them against
                // the VM's devices. The assert runs only with assertions enabled; otherwise a null
                // list fails in the loop.
                List<String> diskIds = entry.getDisks();
                assert (diskIds != null);
                for (String diskId : diskIds) {
                    BootableDiskDevice bootableDiskDevice = new BootableDiskDevice();
                    bootableDiskDevice.setDeviceKey(Integer.parseInt(diskId));
                    bootableDevices.add(bootableDiskDevice);
                }
            } else if (DeviceTypes.Type.ETHERNET.equals(type)) {
                BootableEthernetDevice bootableEthernetDevice = new BootableEthernetDevice();
                // The NIC key comes straight from the entry and must parse as an int; it is not
                // matched against the VM's NICs here.
                String nicId = entry.getNic();
                assert (nicId != null);
                bootableEthernetDevice.setDeviceKey(Integer.parseInt(nicId));
                bootableDevices.add(bootableEthernetDevice);
            } else {
                if (StringUtils.isBlank(vmId)) {
                    throw (NotFound) com.vmware.vcenter.common.util.VapiErrorBuilder.build(NotFound.class,
                            "com.vmware.vcenter.vm.boot.device.not_found",
                            new Object[] { entry.getType().name(), vmId });
                }

                throw (InvalidArgument) com.vmware.vcenter.common.util.VapiErrorBuilder.build(InvalidArgument.class,
                        "com.vmware.vcenter.vm.boot.device.invalid_type", new Object[] { entry.getType().name() });
            }
        }

        // Replaces the whole boot order, so any device left out of the entries drops out of the
        // boot order.
        bootOptions.setBootOrder(bootableDevices.toArray(new BootableDevice[bootableDevices.size()]));
        configSpec.setBootOptions(bootOptions);

        logger.debug("ConfigSpec after updating boot: {}", configSpec);

    }
}
