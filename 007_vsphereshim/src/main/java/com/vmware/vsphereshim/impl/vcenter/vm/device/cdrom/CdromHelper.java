package com.vmware.vsphereshim.impl.vcenter.vm.device.cdrom;

import com.vmware.vapi.std.errors.InvalidArgument;
import com.vmware.vapi.std.errors.NotFound;
import com.vmware.vapi.std.errors.ResourceInUse;
import com.vmware.vapi.std.errors.UnableToAllocateResource;
import com.vmware.vapi.std.errors.Unsupported;
import com.vmware.vcenter.VMTypes;
import com.vmware.vcenter.common.util.VapiErrorBuilder;
import com.vmware.vcenter.vm.GuestOS;
import com.vmware.vcenter.vm.hardware.CdromTypes;
import com.vmware.vcenter.vm.hardware.ConnectionState;
import com.vmware.vcenter.vm.hardware.IdeAddressInfo;
import com.vmware.vcenter.vm.hardware.IdeAddressSpec;
import com.vmware.vcenter.vm.hardware.SataAddressInfo;
import com.vmware.vcenter.vm.hardware.SataAddressSpec;
import com.vmware.vcenter.vm.hardware.adapter.SataTypes;
import com.vmware.vim.binding.vim.vm.ConfigOption;
import com.vmware.vim.binding.vim.vm.GuestOsDescriptor;
import com.vmware.vim.binding.vim.vm.device.VirtualAHCIController;
import com.vmware.vim.binding.vim.vm.device.VirtualCdrom;
import com.vmware.vim.binding.vim.vm.device.VirtualController;
import com.vmware.vim.binding.vim.vm.device.VirtualDevice;
import com.vmware.vim.binding.vim.vm.device.VirtualDeviceSpec;
import com.vmware.vim.binding.vim.vm.device.VirtualIDEController;
import com.vmware.vim.binding.vim.vm.device.VirtualSATAController;
import com.vmware.vim.binding.vmodl.TypeName;
import com.vmware.vsphereshim.impl.vcenter.vm.VmHelper;
import com.vmware.vsphereshim.impl.vcenter.vm.device.DeviceHandler;
import com.vmware.vsphereshim.impl.vcenter.vm.device.DeviceHelper;
import com.vmware.vsphereshim.impl.vcenter.vm.device.adapter.sata.SataHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.tuple.Pair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Builds vim device specs for CD-ROMs on IDE or SATA controllers and converts vim CD-ROM devices
 * back into CdromTypes info. CD-ROM ids are device keys written as strings.
 */
public class CdromHelper extends DeviceHelper
        implements DeviceHandler<CdromTypes.HostBusAdapterType> {

   private static final Logger logger = LoggerFactory.getLogger(CdromHelper.class);
   /**
    * CD-ROM device keys must be negative; keys are generated counting up from -16000 minus the number of CD-ROMs.
    * Negative keys will be assigned as temporary key in vim, and vim will generate real key, for details see
    * VirtualDeviceConfigureSpec in VirtualMachineConfigSpec
    */
   private static final int CDROM_DEVICE_CREATE_KEY = -16000;

   /**
    * Passed to createControllerAddSpec when a recommended SATA controller has to be created.
    */
   @Autowired
   SataHelper sataHelper;

   @Autowired
   private VmHelper vmHelper;

   /**
    * Creates {@link VirtualDeviceSpec} list based on provided list of cd-roms specified by the client
    *
    * @param hardwareSpecList list of virtual hardware specs
    * @param vmSpec a VM {@link com.vmware.vcenter.VMTypes.CreateSpec}
    * @param configOption a VM {@link com.vmware.vim.binding.vim.vm.ConfigOption}
    * @param vimGuestOsId a VM guest operating system id
    * @return ArrayList<VirtualDeviceSpec> list of CD-ROM and controller specs if needed
    */
   public List<VirtualDeviceSpec> createCdRomDeviceAddSpec(
           List<VirtualDeviceSpec> hardwareSpecList,
           VMTypes.CreateSpec vmSpec,
           ConfigOption configOption,
           String vimGuestOsId) {

      List<CdromTypes.CreateSpec> cdromSpecs = vmSpec.getCdroms();
      VirtualDevice[] existingDeviceList = getDeviceFromDeviceSpec(hardwareSpecList);
      List<VirtualDeviceSpec> deviceSpecs;

      try {
         deviceSpecs = createCdRomDeviceAddSpec(
                 existingDeviceList, cdromSpecs, configOption, vimGuestOsId);
      } catch (UnableToAllocateResource unableToAllocateResourceException) {
         // Only a "no free slot" failure is retried, and only when the create spec names no SATA
         // adapters. Any other error, or a spec that sets its own SATA adapters, is rethrown
         // unchanged. Only the first message id is checked.
         if (vmSpec.getSataAdapters() != null ||
                 !unableToAllocateResourceException.getMessages().get(0).getId().equals("com.vmware.api.vcenter.vm.device.cdrom.no_free_slot")) {
            throw unableToAllocateResourceException;
         }

         logger.debug("Trying to add a Guest OS recommended CD-ROM controller.");

         List<VirtualDeviceSpec> controllerSpecs =
                 createRecommendedCdromControllerAddSpec(
                         cdromSpecs,
                         existingDeviceList,
                         configOption,
                         vimGuestOsId);

         if (controllerSpecs == null || controllerSpecs.isEmpty()) {
            throw unableToAllocateResourceException;
         }
         // The retry goes ahead only when the first recommended controller spec is a SATA
         // controller. An IDE recommendation, or no controller at all, rethrows the original
         // allocation error.
         if (vmSpec.getSataAdapters() != null ||
                 !(controllerSpecs.get(0).getDevice() instanceof VirtualSATAController)) {
            throw unableToAllocateResourceException;
         }
         // A new list is built so the caller's hardware spec list does not gain the controller
         // specs.
         List<VirtualDeviceSpec> newHardwareSpecList = new ArrayList<>(hardwareSpecList);
         newHardwareSpecList.addAll(controllerSpecs);
         // The device list is rebuilt with the new controller included, so the slot search in the
         // second attempt can place CD-ROMs on it.
         existingDeviceList = getDeviceFromDeviceSpec(newHardwareSpecList);
         deviceSpecs = createCdRomDeviceAddSpec(
                 existingDeviceList, cdromSpecs, configOption, vimGuestOsId);
         deviceSpecs.addAll(controllerSpecs); // the recommended controller needs to be added for the call to succeed
      }
      return deviceSpecs;
   }

   /**
    *
    * Creates {@link VirtualDeviceSpec} list based on provided list of cd-roms specified by the client
    *
    * @param existingDevices array of existing VM devices
    * @param cdRomSpecs list of the specifications for the CD-ROM devices to be created
    * @param configOption Configuration options for a guest operating system family that can be loaded onto a host.
    * @param vimGuestOsId a VM guest operating system Id
    * @return ArrayList<VirtualDeviceSpec> device create specs
    */
   public List<VirtualDeviceSpec> createCdRomDeviceAddSpec(
           VirtualDevice[] existingDevices,
           List<CdromTypes.CreateSpec> cdRomSpecs,
           ConfigOption configOption,
           String vimGuestOsId) {

      List<VirtualDeviceSpec> deviceSpecList = new ArrayList<>();

      // A null or empty spec list yields an empty result, and no device keys are used.
      if (cdRomSpecs == null || cdRomSpecs.isEmpty()) {
         logger.debug("no cdrom device specified as input");
         return deviceSpecList;
      }
      // Keys start below the base and count up by one per CD-ROM, so every generated key stays
      // negative and below -16000. For example, three specs get -16003, -16002 and -16001. Vim
      // treats negative keys as temporary and replaces them.
      int deviceKey = CDROM_DEVICE_CREATE_KEY - cdRomSpecs.size();
      // The list is copied into an ArrayList because Arrays.asList has a fixed size and new
      // CD-ROMs are appended below.
      List<VirtualDevice> virtualDevices = new ArrayList<>(Arrays.asList(existingDevices));
      // input bus, unit, primary, master
      for (CdromTypes.CreateSpec cdromSpec : cdRomSpecs) {
         CdromTypes.HostBusAdapterType type = cdromSpec.getType();
         // When no adapter type is given, the guest OS recommendation is used. This can throw
         // Unsupported if the guest OS has no recommendation, or InvalidArgument if it recommends
         // neither IDE nor SATA.
         if (type == null) {
            CdromTypes.HostBusAdapterType recommendedHostBusAdapterType =
                    getRecommendedHostBusAdapterType(configOption, vimGuestOsId);
            if (recommendedHostBusAdapterType == null) {
               throw (InvalidArgument) VapiErrorBuilder.build(InvalidArgument.class,
                                                              "com.vmware.api.vcenter.vm.device.cdrom.no_controller_type_found",
                                                              new Object[]{cdromSpec.toString()});
            }
            type = recommendedHostBusAdapterType;
         }
         // -1 marks bus or unit as not requested, so the slot search picks them.
         long busNumber = -1;
         long unitNumber = -1;

         if (CdromTypes.HostBusAdapterType.IDE.equals(type)) {
            IdeAddressSpec ideAddressSpec = cdromSpec.getIde();
            if (ideAddressSpec != null) {
               if (ideAddressSpec.getPrimary() != null) {
                  // Primary maps to IDE bus 0 and secondary to bus 1. Master maps to unit 0 and
                  // slave to unit 1. populateTypeAndAddress applies the same mapping in reverse.
                  busNumber = ideAddressSpec.getPrimary() ? 0 : 1;
               }
               if (ideAddressSpec.getMaster() != null) {
                  unitNumber = ideAddressSpec.getMaster() ? 0 : 1;
               }
            }
         } else if (CdromTypes.HostBusAdapterType.SATA.equals(type)) {
            SataAddressSpec sataAddressSpec = cdromSpec.getSata();
            if (sataAddressSpec != null) {
               busNumber = sataAddressSpec.getBus();
               if (sataAddressSpec.getUnit() != null) {
                  unitNumber = sataAddressSpec.getUnit();
                  // A unit of -1 is rejected here because -1 already means "not specified" to the
                  // slot search. Letting it through would silently turn an explicit request into
                  // an automatic pick.
                  if (unitNumber == -1) {
                     com.vmware.vapi.std.errors.Error error = VapiErrorBuilder.build(InvalidArgument.class,
                                                          "com.vmware.api.vcenter.vm.device.cdrom.unit_out_of_bounds",
                                                          new Object[]{cdromSpec.toString()});
                     logger.error(error.getMessage());
                     throw error;
                  }
               }
            }
         } else {
            throw (InvalidArgument) VapiErrorBuilder.build(InvalidArgument.class,
                                                           "com.vmware.api.vcenter.vm.device.cdrom.unknown_adapter_type",
                                                           new Object[]{type.name()});
         }

         // The pair's left value is the controller key, or a negative code when no slot was found;
         // the right value is the unit number. Bus and unit of -1 mean the client left them
         // unspecified.
         Pair<Integer, Integer> freeSlot = findNextFreeSlot(virtualDevices.toArray(new VirtualDevice[virtualDevices.size()]), type, this, busNumber, unitNumber);
         int returnCode = freeSlot.getKey();
         if (returnCode < 0) {
            // Code -1 means no free slot, -3 means the unit is out of range and -4 means the
            // requested slot is taken. Only -1 becomes UnableToAllocateResource, which is the case
            // the outer method retries after adding a controller.
            switch (returnCode) {
               case -1: {
                  com.vmware.vapi.std.errors.Error error = VapiErrorBuilder.build(UnableToAllocateResource.class,
                                                       "com.vmware.api.vcenter.vm.device.cdrom.no_free_slot",
                                                       new Object[]{cdromSpec.toString()});
                  logger.error(error.getMessage());
                  throw error;
               }
               case -2: {
                  assert false;
                  break;
               }
               case -3: {
                  com.vmware.vapi.std.errors.Error error = VapiErrorBuilder.build(InvalidArgument.class,
                                                       "com.vmware.api.vcenter.vm.device.cdrom.unit_out_of_bounds",
                                                       new Object[]{cdromSpec.toString()});
                  logger.error(error.getMessage());
                  throw error;
               }
               case -4: {
                  com.vmware.vapi.std.errors.Error error = VapiErrorBuilder.build(ResourceInUse.class,
                                                       "com.vmware.api.vcenter.vm.device.cdrom.slot_conflict",
                                                       new Object[]{cdromSpec.toString()});
                  logger.error(error.getMessage());
                  throw error;
               }
            }
         }

         /*
         * Create CD-ROM device specs
         *
         * Negative keys will be assigned as temporary key in vim, and vim will
         * generate real key, for details see VirtualDeviceConfigureSpec in
         * VirtualMachineConfigSpec
         */
         VirtualDeviceSpec cdRomDeviceSpec = createCdRomAddSpec(cdromSpec, deviceKey, freeSlot.getLeft(), freeSlot.getRight());
         deviceSpecList.add(cdRomDeviceSpec);
         // The new CD-ROM is added to the working device list, so the next spec in this call sees
         // its slot as taken and gets a different one.
         virtualDevices.add(cdRomDeviceSpec.getDevice());
         deviceKey++;
      }
      logger.trace("created cdrom device specs = {}", deviceSpecList);
      return deviceSpecList;
   }

   /**
    * Create CD-ROM device add spec and do basic config
    *
    * @param cdromSpec the cdromSpec for the device to be created
    * @param key the key used for the VM device
    * @param controllerKey the controller key which this device will be connected to
    * @param unitNumber  the unit number which identifies similar devices assigned to the same controller
    * @return VirtualDeviceSpec the created cdrom spec
    */
   private VirtualDeviceSpec createCdRomAddSpec(
           CdromTypes.CreateSpec cdromSpec, int key, int controllerKey, int unitNumber) {
      // Vim only treats negative keys as temporary keys for new devices.
      assert key < 0 : "key is non-negative";

      // The default connect info is kept for each field the spec leaves null.
      VirtualDevice.ConnectInfo connectInfo = createDefaultVirtualDeviceConnectInfo();
      if (cdromSpec.getStartConnected() != null) {
         connectInfo.setStartConnected(cdromSpec.getStartConnected());
      }
      if (cdromSpec.getAllowGuestControl() != null) {
         connectInfo.setAllowGuestControl(cdromSpec.getAllowGuestControl());
      }
      VirtualDevice.BackingInfo backing = createCdromBacking(cdromSpec.getBacking());

      VirtualDevice cdRomDevice = new VirtualCdrom();
      cdRomDevice.setKey(key);
      cdRomDevice.setControllerKey(controllerKey);
      cdRomDevice.setConnectable(connectInfo);
      cdRomDevice.setBacking(backing);
      cdRomDevice.setUnitNumber(unitNumber);

      VirtualDeviceSpec cdRomSpec = createDeviceAddSpec(cdRomDevice);

      return cdRomSpec;
   }

   /**
    * Creates the default backing for a CD-ROM we just use the ATAPI backing type that is empty (no image, no host
    * device) with auto-detect enabled.
    *
    * @return A backing for a CD-ROM device.
    */

   private VirtualDevice.BackingInfo createCdromDefaultBacking() {
      // Empty device name with auto-detect on: no image and no fixed host device.
      return new VirtualCdrom.AtapiBackingInfo("", true, null);
   }

   /**
    * Create cdrom backing from Java binding objects
    *
    * @param backingSpec the backing spec for the CD-ROM device to be created
    * @return backing object
    */

   private VirtualDevice.BackingInfo createCdromBacking(CdromTypes.BackingSpec backingSpec) {
      boolean autoDetect = false;
      String deviceName;
      CdromTypes.DeviceAccessType deviceAccessType;

      if (backingSpec == null) {
         return createCdromDefaultBacking();
      }

      // Unrecognised backing or access types return null, and that null is set on the device as
      // is.
      switch (backingSpec.getType().getEnumValue()) {
         case ISO_FILE:
            return new VirtualCdrom.IsoBackingInfo(backingSpec.getIsoFile(), null, null);
         case HOST_DEVICE: {
            deviceName = backingSpec.getHostDevice();
            // A missing host device name means auto-detect, with an empty device name.
            // getCdromBacking reports an empty name back as null, so the round trip is consistent.
            if (deviceName == null) {
               autoDetect = true;
               deviceName = "";
            }
            deviceAccessType = backingSpec.getDeviceAccessType();
            if (deviceAccessType == null) {
               // The access type defaults to emulation when it is not given.
               deviceAccessType = CdromTypes.DeviceAccessType.EMULATION;
            }
            switch (deviceAccessType.getEnumValue()) {
               case EMULATION:
                  return new VirtualCdrom.AtapiBackingInfo(deviceName, autoDetect, null);
               case PASSTHRU:
                  return new VirtualCdrom.PassthroughBackingInfo(deviceName, autoDetect, false, null);
               case PASSTHRU_EXCLUSIVE:
                  return new VirtualCdrom.PassthroughBackingInfo(deviceName, autoDetect, true, null);
               default:
                  logger.warn("Unexpected device access type {}", deviceAccessType);
                  return null;
            }
         }
         case CLIENT_DEVICE: {
            // Client device backings always use an empty device name with auto-detect off.
            deviceName = "";
            deviceAccessType = backingSpec.getDeviceAccessType();
            if (deviceAccessType == null) {
               deviceAccessType = CdromTypes.DeviceAccessType.EMULATION;
            }
            switch (deviceAccessType.getEnumValue()) {
               case EMULATION:
                  return new VirtualCdrom.RemoteAtapiBackingInfo(deviceName, autoDetect);
               case PASSTHRU:
                  return new VirtualCdrom.RemotePassthroughBackingInfo(deviceName, autoDetect, false);
               case PASSTHRU_EXCLUSIVE:
                  return new VirtualCdrom.RemotePassthroughBackingInfo(deviceName, autoDetect, true);
               default:
                  logger.warn("Unexpected device access type {}", deviceAccessType);
                  return null;
            }
         }
         default:
            logger.warn("Unexpected backing type {}", backingSpec.getType());
            return null;
      }
   }

   /**
    * Generate a {@link com.vmware.vcenter.vm.hardware.CdromTypes.BackingInfo} object given a
    * vim {@link VirtualDevice.BackingInfo} object.
    *
    * @param cdrom the vim {@link VirtualCdrom} which the backing info should be generated from
    * @return backingInfo
    */
   private CdromTypes.BackingInfo getCdromBacking(VirtualDevice cdrom) {
      VirtualDevice.BackingInfo vimDeviceBacking = cdrom.getBacking();
      CdromTypes.BackingInfo backingInfo = new CdromTypes.BackingInfo();
      if (vimDeviceBacking instanceof VirtualCdrom.IsoBackingInfo) {
         VirtualCdrom.IsoBackingInfo vimBacking = (VirtualCdrom.IsoBackingInfo)vimDeviceBacking;
         backingInfo.setType(CdromTypes.BackingType.ISO_FILE);
         backingInfo.setIsoFile(vimBacking.getFileName());
      } else if (vimDeviceBacking instanceof VirtualCdrom.AtapiBackingInfo) {
         VirtualCdrom.AtapiBackingInfo vimBacking = (VirtualCdrom.AtapiBackingInfo)vimDeviceBacking;
         backingInfo.setType(CdromTypes.BackingType.HOST_DEVICE);
         backingInfo.setAutoDetect(vimBacking.getUseAutoDetect());
         String deviceName = vimBacking.getDeviceName();
         // An empty or null device name is reported as no host device. This mirrors the create
         // side, which stores an empty name when none is given.
         if (deviceName != null && !deviceName.isEmpty()) {
            backingInfo.setHostDevice(deviceName);
         } else {
            backingInfo.setHostDevice(null);
         }
         backingInfo.setDeviceAccessType(CdromTypes.DeviceAccessType.EMULATION);
      } else if (vimDeviceBacking instanceof VirtualCdrom.PassthroughBackingInfo) {
         VirtualCdrom.PassthroughBackingInfo vimBacking = (VirtualCdrom.PassthroughBackingInfo)vimDeviceBacking;
         backingInfo.setType(CdromTypes.BackingType.HOST_DEVICE);
         backingInfo.setAutoDetect(vimBacking.getUseAutoDetect());
         String deviceName = vimBacking.getDeviceName();
         if (deviceName != null && !deviceName.isEmpty()) {
            backingInfo.setHostDevice(deviceName);
         } else {
            backingInfo.setHostDevice(null);
         }
         if (vimBacking.isExclusive()) {
            backingInfo.setDeviceAccessType(CdromTypes.DeviceAccessType.PASSTHRU_EXCLUSIVE);
         } else {
            backingInfo.setDeviceAccessType(CdromTypes.DeviceAccessType.PASSTHRU);
         }
      } else if (vimDeviceBacking instanceof VirtualCdrom.RemoteAtapiBackingInfo) {
         backingInfo.setType(CdromTypes.BackingType.CLIENT_DEVICE);
         backingInfo.setDeviceAccessType(CdromTypes.DeviceAccessType.EMULATION);
      } else if (vimDeviceBacking instanceof VirtualCdrom.RemotePassthroughBackingInfo) {
         VirtualCdrom.RemotePassthroughBackingInfo vimBacking = (VirtualCdrom.RemotePassthroughBackingInfo)vimDeviceBacking;
         backingInfo.setType(CdromTypes.BackingType.CLIENT_DEVICE);
         if (vimBacking.isExclusive()) {
            backingInfo.setDeviceAccessType(CdromTypes.DeviceAccessType.PASSTHRU_EXCLUSIVE);
         } else {
            backingInfo.setDeviceAccessType(CdromTypes.DeviceAccessType.PASSTHRU);
         }
      } else {
         // An unrecognised backing gives an Info with no type set rather than an error.
         logger.warn("Unexpected backing {}", vimDeviceBacking);
      }
      return backingInfo;
   }

   /**
    * Generate a Cdrom Structure Info given a vim VirtualDevice
    * @param devices  a vim devices
    *
    * @return Map<String, CdromTypes.Info> cdroms
    */
   public Map<String, CdromTypes.Info> getCdroms(VirtualDevice[] devices) {
      // Only VirtualCdrom devices are reported, but the full array is passed on so each CD-ROM's
      // controller can be found.
      List<VirtualCdrom> cdromDevices = new ArrayList<>();
      for (VirtualDevice device : devices) {
         if (device instanceof VirtualCdrom) {
            cdromDevices.add((VirtualCdrom)device);
         }
      }
      return getCdroms(cdromDevices, devices);
   }

   /**
    * Generate a Cdrom Structure Info given a vim VirtualCdrom list
    *
    * @param cdromDevices the vim CD-ROM devices this helper method will inspect
    * @param devices  a vim devices list
    * @return Map<String, CdromTypes.Info> cdroms
    */
   private Map<String, CdromTypes.Info> getCdroms(List<VirtualCdrom> cdromDevices,
                                                  VirtualDevice[] devices) {
      // Generate a map of cdrom infos keyed by device key
      Map<String, CdromTypes.Info> cdromMap = new HashMap<String, CdromTypes.Info>();
      for (VirtualCdrom cdromDevice : cdromDevices) {
         CdromTypes.Info cdromInfo = getCdromInfo(devices, cdromDevice);
         // Devices are keyed by their device key as a decimal string. This is the same id used by
         // listCdrom and accepted by findCdromById.
         String key = String.valueOf(cdromDevice.getKey());
         cdromMap.put(key, cdromInfo);
      }
      return cdromMap;
   }

   /**
    * Generate Cdrom Structure Info given a vim VirtualCdrom
    *
    * @param devices all virtual devices
    * @param cdromDevice target virtual device
    * @return CdromTypes.Info cdrom info
    */
   private CdromTypes.Info getCdromInfo(VirtualDevice[] devices, VirtualDevice cdromDevice) {
      CdromTypes.Info cdromInfo = new CdromTypes.Info();
      cdromInfo.setLabel(cdromDevice.getDeviceInfo().getLabel());
      // Set type and controller specific address information
      populateTypeAndAddress(cdromInfo, devices, cdromDevice);
      cdromInfo.setBacking(getCdromBacking(cdromDevice));
      setConnectionInfo(cdromInfo, cdromDevice.getConnectable());
      return cdromInfo;
   }

   /**
    * Set Cdrom connection info
    * @param connectionInfo a {@link com.vmware.vcenter.vm.hardware.CdromTypes.Info}
    * @param connectInfo a vim {@link VirtualDevice.ConnectInfo}
    */
   private void setConnectionInfo(CdromTypes.Info connectionInfo, VirtualDevice.ConnectInfo connectInfo) {
      // State shows the current connection, while startConnected and allowGuestControl come from
      // the configured connect info.
      if (connectInfo.isConnected()) {
         connectionInfo.setState(ConnectionState.CONNECTED);
      } else {
         connectionInfo.setState(ConnectionState.NOT_CONNECTED);
      }
      connectionInfo.setStartConnected(connectInfo.startConnected);
      connectionInfo.setAllowGuestControl(connectInfo.allowGuestControl);
   }


   /**
    * Populate type-specific address fields for a given CD-ROM virtual device.
    *
    * @param cdromInfo the CD-ROM's data structure
    * @param devices  device array
    * @param cdromDevice cdromDevice
    */
   private void populateTypeAndAddress(CdromTypes.Info cdromInfo,
                                              VirtualDevice[] devices,
                                              VirtualDevice cdromDevice) {
      // A CD-ROM whose controller key matches no device in the array makes the whole lookup fail
      // with NotFound.
      VirtualController controller = findController(devices, cdromDevice.getControllerKey());
      if (controller == null) {
         logger.error("Cannot find controller of CD-ROM device {}", cdromDevice);
         throw (NotFound) VapiErrorBuilder.build(NotFound.class,
                                                 "com.vmware.api.vcenter.vm.device.cdrom.controller_not_found",
                                                 new Object[]{String.valueOf(cdromDevice.getKey())});
      }
      CdromTypes.HostBusAdapterType controllerType = getHostBusAdapterType(controller);
      switch (controllerType.getEnumValue()) {
         case IDE: {
            cdromInfo.setType(CdromTypes.HostBusAdapterType.IDE);
            IdeAddressInfo ideAddressInfo = new IdeAddressInfo();
            // Bus 0 reads as primary and unit 0 as master, the inverse of the create mapping.
            ideAddressInfo.setPrimary(controller.getBusNumber() == 0);
            ideAddressInfo.setMaster(cdromDevice.getUnitNumber().intValue() == 0);
            cdromInfo.setIde(ideAddressInfo);
            break;
         }
         case SATA: {
            cdromInfo.setType(CdromTypes.HostBusAdapterType.SATA);
            SataAddressInfo sataAddressInfo = new SataAddressInfo();
            sataAddressInfo.setBus(controller.getBusNumber());
            sataAddressInfo.setUnit(cdromDevice.getUnitNumber().intValue());
            cdromInfo.setSata(sataAddressInfo);
            break;
         }
         // For an unknown controller, type and address stay unset on the Info.
         default:
            logger.warn("Unknown CD-ROM controller type encounted: {}", controller.getClass().getName());
            break;
      }
   }

   /**
    * Find a CD-ROM device by identifier.
    *
    * @return the vim CD-ROM device or null if not found
    */
   public VirtualDevice findCdromById(VirtualDevice[] devices, String cdromId) {
      return findDevice(devices, cdromId, VirtualCdrom.class);
   }

   /**
    * Create CD-ROM device spec to set device update info.
    *
    * @param devices  all vim for devices
    * @param cdromId the identifier for the CD-ROM device to update
    * @param cdromSpec the update spec for CD-ROM device to be updated
    * @return VirtualDeviceSpec to update the CD-ROM
    */
   public VirtualDeviceSpec createCdRomDeviceEditSpec(
           VirtualDevice[] devices,
           String cdromId,
           CdromTypes.UpdateSpec cdromSpec) {

      VirtualDevice cdrom = findCdromById(devices, cdromId);
      if (cdrom == null) {
         throw (NotFound) VapiErrorBuilder.build(NotFound.class,
                                                 "com.vmware.api.vcenter.vm.device.cdrom.not_found",
                                                 new Object[]{cdromId});
      }
      // Only fields the update spec sets to non-null are changed; all others keep the device's
      // current values.
      VirtualDevice newCdrom = copyForEdit(cdrom);
      if (cdromSpec.getStartConnected() != null) {
         newCdrom.getConnectable().setStartConnected(cdromSpec.getStartConnected());
      }
      if (cdromSpec.getAllowGuestControl() != null) {
         newCdrom.getConnectable().setAllowGuestControl(cdromSpec.getAllowGuestControl());
      }
      // The backing is rebuilt only when one is given, and is then replaced as a whole.
      if (cdromSpec.getBacking() != null) {
         VirtualDevice.BackingInfo backing = createCdromBacking(cdromSpec.getBacking());
         newCdrom.setBacking(backing);
      }
      VirtualDeviceSpec spec = createDeviceEditSpec(newCdrom);
      return spec;
   }

   /**
    * Find a CD-ROM device by identifier, and generate a {@link com.vmware.vcenter.vm.hardware.CdromTypes.Info}
    * object for this device.
    *
    * @param devices vim devices
    * @param cdromId the identifier for the CD-ROM device to be found
    * @return the {@link com.vmware.vcenter.vm.hardware.CdromTypes.Info} for this device
    */
   public CdromTypes.Info getCdromInfo(VirtualDevice[] devices, String cdromId) {
      VirtualDevice cdrom;
      cdrom = findCdromById(devices, cdromId);
      if (cdrom == null) {
         throw (NotFound)
                 VapiErrorBuilder.build(NotFound.class,
                                        "com.vmware.api.vcenter.vm.device.cdrom.not_found",
                                        new Object[]{cdromId});
      }
      return getCdromInfo(devices, cdrom);
   }

   /**
    * Find all CD-ROM devices of given VM.
    *
    * @param devices vim devices
    * @return List<CdromTypes.Summary> cdrom summary list
    */
   public List<CdromTypes.Summary> listCdrom(VirtualDevice[] devices) {
      List<CdromTypes.Summary> summaryList = new ArrayList<>();
      for (VirtualDevice device : devices) {
         if (device instanceof VirtualCdrom) {
            String key = String.valueOf(device.getKey());
            // The summary id is the device key as a decimal string, matching the map keys from
            // getCdroms.
            summaryList.add(new CdromTypes.Summary.Builder(key).build());
         }
      }
      return summaryList;
   }

   /**
    * Get possible unit numbers for IDE or SATA controller.
    *
    * This is the DeviceHandler method implementation.
    *
    * @param controller controller of the CD-ROM device whose unit number is going to be found out
    * @param unitNumber requested unit number (not used here)
    * @return possible unit numbers of this kind of controller
    */
   @Override
   public int[] getPossibleUnitNumbers(VirtualController controller, long unitNumber) {
      // The requested unit number is not used. Controllers other than IDE or SATA get null.
      CdromTypes.HostBusAdapterType controllerType = getHostBusAdapterType(controller);
      int[] possibleUnitNumbers = null;
      if (CdromTypes.HostBusAdapterType.IDE.equals(controllerType)) {
         possibleUnitNumbers = getPossibleIDEUnitNumbers();
      } else if (CdromTypes.HostBusAdapterType.SATA.equals(controllerType)) {
         possibleUnitNumbers = getPossibleSataUnitNumbers();
      }
      return possibleUnitNumbers;
   }

   /**
    * Get {@link com.vmware.vcenter.vm.hardware.CdromTypes.HostBusAdapterType} for the
    * vim {@link VirtualController}.
    *
    * This is the DeviceHandler method implementation.
    *
    * @param virtualController the vim vm controller
    * @return HostBusAdapterType of the controller
    */
   @Override
   public CdromTypes.HostBusAdapterType getHostBusAdapterType(VirtualController virtualController) {
      // SATA is recognised only through VirtualAHCIController.
      if (virtualController instanceof VirtualIDEController) {
         return CdromTypes.HostBusAdapterType.IDE;
      } else if (virtualController instanceof VirtualAHCIController) {
         return CdromTypes.HostBusAdapterType.SATA;
      }

      // Controllers that are neither IDE nor AHCI map to the _UNKNOWN value rather than null, so
      // callers' switches reach their default branch.
      return CdromTypes.HostBusAdapterType.valueOf(
              CdromTypes.HostBusAdapterType.Values._UNKNOWN.name());
   }

   @Override
   public boolean isMatchingHostBusAdapterType(CdromTypes.HostBusAdapterType hbaType, VirtualController controller) {
      // True only for an IDE type on an IDE controller or a SATA type on an AHCI controller.
      return (CdromTypes.HostBusAdapterType.IDE.equals(hbaType) && (controller instanceof VirtualIDEController)) ||
              (CdromTypes.HostBusAdapterType.SATA.equals(hbaType) && (controller instanceof VirtualAHCIController));
   }

   /**
    * Find target storage device of logical volume from spec
    *
    * @param devices vim devices
    * @param deviceSpec spec
    * @return device
    */
   public VirtualDevice findStorageDevice(VirtualDevice[] devices, VirtualDeviceSpec deviceSpec) {
      return findStorageDevice(devices, deviceSpec, this);
   }

   /**
    * Returns null when the recommended controller is neither IDE nor SATA. It throws Unsupported
    * through getRecommendedCdromControllerType when there is no recommendation at all.
    */
   private CdromTypes.HostBusAdapterType getRecommendedHostBusAdapterType(ConfigOption configOption, String vimGuestOsId) {
      TypeName controllerType =
              getRecommendedCdromControllerType(configOption, vimGuestOsId);

      if (isIdeType(controllerType)) {
         return CdromTypes.HostBusAdapterType.IDE;
      }

      SataTypes.Type sataType = getSataType(controllerType);
      if (sataType != null) {
         return CdromTypes.HostBusAdapterType.SATA;
      }
      return null;
   }

   private List<VirtualDeviceSpec> createRecommendedCdromControllerAddSpec(
           List<CdromTypes.CreateSpec> cdromSpecs,
           VirtualDevice[] existingDevices,
           ConfigOption configOption,
           String vimGuestOsId) {

      // A null return tells the caller to rethrow the original allocation error.
      if (configOption == null || vimGuestOsId.isEmpty()) {
         return null;
      }

      TypeName controllerType = getRecommendedCdromControllerType(configOption, vimGuestOsId);
      // The recommended controller is requested with room for every CD-ROM in the spec list.
      int numOfDevices = cdromSpecs.size();

      return createControllerAddSpec(controllerType, numOfDevices, existingDevices, configOption, null, sataHelper);
   }

   /**
    * Throws Unsupported when the guest OS has no descriptor in the config option or the descriptor
    * has no recommended CD-ROM controller. A null result is never returned.
    */
   private TypeName getRecommendedCdromControllerType(ConfigOption configOption, String vimGuestOsId) {
      GuestOsDescriptor guestOsDescriptor = getGuestOsDescriptor(configOption, vimGuestOsId);
      TypeName recommendedCdromControllerType = null;
      if (guestOsDescriptor != null) {
         recommendedCdromControllerType = guestOsDescriptor.getRecommendedCdromController();
      }
      if (recommendedCdromControllerType == null) {
         GuestOS guestOs = vmHelper.toGuestOsType(vimGuestOsId);
         throw (Unsupported) VapiErrorBuilder.build(Unsupported.class,
                                                    "com.vmware.api.vcenter.vm.device.cdrom.unsupported_gos_get_host_bus_adapter_type",
                                                    new Object[]{guestOs.name()});
      }
      logger.debug("Got Guest OS recommended CD-ROM controller type {} for GuestOsId {}",
                   recommendedCdromControllerType, vimGuestOsId);

      return  recommendedCdromControllerType;
   }
}
