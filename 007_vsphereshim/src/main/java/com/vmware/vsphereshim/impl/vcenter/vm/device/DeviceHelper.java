package com.vmware.vsphereshim.impl.vcenter.vm.device;

import com.vmware.vcenter.vm.hardware.adapter.SataTypes;
import com.vmware.vcenter.vm.hardware.adapter.ScsiTypes;
import com.vmware.vim.binding.vim.vm.ConfigOption;
import com.vmware.vim.binding.vim.vm.GuestOsDescriptor;
import com.vmware.vim.binding.vim.vm.device.ParaVirtualSCSIController;
import com.vmware.vim.binding.vim.vm.device.VirtualAHCIController;
import com.vmware.vim.binding.vim.vm.device.VirtualBusLogicController;
import com.vmware.vim.binding.vim.vm.device.VirtualController;
import com.vmware.vim.binding.vim.vm.device.VirtualDevice;
import com.vmware.vim.binding.vim.vm.device.VirtualDeviceSpec;
import com.vmware.vim.binding.vim.vm.device.VirtualIDEController;
import com.vmware.vim.binding.vim.vm.device.VirtualLsiLogicController;
import com.vmware.vim.binding.vim.vm.device.VirtualLsiLogicSASController;
import com.vmware.vim.binding.vim.vm.device.VirtualSCSIController;
import com.vmware.vim.binding.vmodl.TypeName;
import com.vmware.vsphereshim.impl.vcenter.vm.device.adapter.sata.SataHelper;
import com.vmware.vsphereshim.impl.vcenter.vm.device.adapter.scsi.ScsiHelper;
import com.vmware.vsphereshim.lib.VlsiUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang3.tuple.ImmutablePair;
import org.apache.commons.lang3.tuple.Pair;

/**
 * Static helpers for finding, placing and building spec objects for virtual devices on a VM's
 * controllers. Negative numbers stand for "not found" or a specific failure, as documented on
 * findNextFreeUnitNumber.
 */
public class DeviceHelper {

   private static final int[] POSSIBLE_IDE_UNIT_NUMBERS = { 0, 1 };
   /**
    * Unit 7 is left out because the SCSI controller occupies it itself, so 15 usable units remain,
    * matching NUM_DEVICE_ON_SCSI.
    */
   private static final int[] POSSIBLE_SCSI_UNIT_NUMBERS = { 0, 1, 2, 3, 4, 5, 6, 8, 9, 10, 11,
      12, 13, 14, 15 };
   /**
    * Units 0 to 29, 30 in all, matching NUM_DEVICE_ON_SATA.
    */
   private static final int[] POSSIBLE_SATA_UNIT_NUMBERS = { 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10,
      11, 12, 13, 14, 15, 16, 17, 18, 19, 20, 21, 22, 23, 24, 25, 26, 27, 28, 29 };

   private static final int SCSI_CONTROLLER_UNIT = 7;

   private static final int NUM_DEVICE_ON_SCSI = 15;
   private static final int NUM_DEVICE_ON_SATA = 30;

   /**
    * Returns the shared static array itself, so callers must not write into it.
    */
   public static int[] getPossibleIDEUnitNumbers() {
      return POSSIBLE_IDE_UNIT_NUMBERS;
   }

   public static int[] getPossibleScsiUnitNumbers() {
      return POSSIBLE_SCSI_UNIT_NUMBERS;
   }

   public static int[] getPossibleSataUnitNumbers() {
      return POSSIBLE_SATA_UNIT_NUMBERS;
   }

   public static int getNumDeviceOnScsi() {
      return NUM_DEVICE_ON_SCSI;
   }

   public static int getNumDeviceOnSata() {
      return NUM_DEVICE_ON_SATA;
   }

   /**
    * Searches an array of VirtuaDevice for the VirtualController with the given key
    *
    * @param devices              The array of VirtualDevices to be searched through
    * @param controllerKeyToLookup The key for the controller being searched for
    * @return The VirtualController or the null if not found or the found Device is not a
    * VirtualController
    */
   protected VirtualController findController(VirtualDevice[] devices, int controllerKeyToLookup) {
      // Stops at the first device with the given key. A non-controller with that key gives null
      // even if a later entry has the same key. devices must not be null.
      for (VirtualDevice device : devices) {
         if (controllerKeyToLookup == device.getKey()) {
            if (device instanceof VirtualController) {
               return (VirtualController) device;
            } else {
               return null;
            }
         }
      }
      return null;
   }

   /**
    * Returns null when deviceId is not a decimal integer, or when no device has that key and is an
    * instance of deviceClass.
    */
   protected VirtualDevice findDevice(VirtualDevice[] devices, String deviceId, Class deviceClass) {
      int deviceKey;
      try {
         deviceKey = Integer.parseInt(deviceId);
      } catch (NumberFormatException e) {
         return null;
      }
      for (VirtualDevice device : devices) {
         if (deviceKey == device.getKey() && deviceClass.isInstance(device)) {
            return device;
         }
      }
      return null;
   }

   /**
    * Returns the keys of all devices of deviceClass as strings. A null array gives an empty list.
    */
   protected List<String> listDevice(VirtualDevice[] devices, Class deviceClass) {
      if (devices == null) {
         return Collections.emptyList();
      }
      List<String> deviceIds = new ArrayList<String>();
      for (VirtualDevice device : devices) {
         if (deviceClass.isInstance(device)) {
            deviceIds.add(String.valueOf(device.getKey()));
         }
      }
      // The sort is by string, not by number. For example, "1000" comes before "200".
      Collections.sort(deviceIds);
      return deviceIds;
   }

   /**
    * Search for a controller of the given type that can be a parent of a device/disk of the
    * given type. This function also finds an available unit number that can be used to
    * connect the new device/disk to the controller as a child.
    *
    * @param virtualDevices     The array of devices to be searched
    * @param controllerType      Type of controller type to search for
    * @param hbaTypeDeviceHandler Used to determine the type of controller
    * @param busNumber           Bus number
    * @param unitNumber          Unit number
    * @return The key of the found controller and an open slot on that controller
    */
   protected <HBAType> Pair<Integer, Integer> findNextFreeSlot(VirtualDevice[] virtualDevices,
                                                               HBAType controllerType, DeviceHandler<HBAType> hbaTypeDeviceHandler, long busNumber,
                                                               long unitNumber) {
      // A null array gives null. A missing controller or slot gives a pair instead, so callers
      // must handle both.
      if (virtualDevices == null) {
         return null;
      }
      VirtualController controller = null;
      // A busNumber of -1 means any bus, and a unitNumber of -1 means any free unit.
      int nextUnitNumber = -1;
      for (VirtualDevice device : virtualDevices) {
         // is this device a controller and of the correct type?
         if (device instanceof VirtualController
            && (busNumber == -1 || ((VirtualController) device).getBusNumber() == busNumber)
            && controllerType.equals(
            hbaTypeDeviceHandler.getHostBusAdapterType((VirtualController) device))) {
            // find an empty slot on this controller?
            int[] possibleUnitNumbers = hbaTypeDeviceHandler.getPossibleUnitNumbers(
               (VirtualController) device, unitNumber);
            // Returns a unit number of 0 or more on success, or a negative failure code.
            nextUnitNumber = findNextFreeUnitNumber(virtualDevices, (VirtualController) device,
               unitNumber, possibleUnitNumbers);
            // The first matching controller with a free unit wins, in the order of virtualDevices.
            if (nextUnitNumber >= 0) {
               controller = (VirtualController) device;
               break;
            } else if (busNumber != -1 && nextUnitNumber < 0) {
               // We specify the busNumber for the disk placement
               // if there unit number is not availiable there is no point on
               // checking furthur. Its gonna fail at the end of this loop
               // as we have not found the next free unit
               return ImmutablePair.of(nextUnitNumber, nextUnitNumber);
            }
         }
      }
      // Reached when no controller of the requested type and bus exists, or none has a free unit.
      if (controller == null) {
         return ImmutablePair.of(-1, -1);
      }
      // Pair of the controller key and the free unit number.
      return ImmutablePair.of(controller.getKey(), nextUnitNumber);
   }

   /**
    * Helper method to find the next open unit number slot on a given controller
    *
    * @param virtualDevices Array of virtual devices to search through
    * @param controller      The controller whose unit numbers are to be searched through
    * @param unitNumber      Specified unit number, -1 if using any available slot
    * @param possibleUnitNumbers Possible Unit numbers
    * @return An open unit number on the controller
    */
   protected int findNextFreeUnitNumber(VirtualDevice[] virtualDevices,
                                        VirtualController controller, long unitNumber, int[] possibleUnitNumbers) {
      if (possibleUnitNumbers == null) {
         return -1;
      }

      // This check runs before the possible-numbers check so that unit 7 on SCSI yields -2 rather
      // than -3, since the SCSI list already leaves 7 out.
      if (controller instanceof VirtualSCSIController
         && unitNumber == SCSI_CONTROLLER_UNIT) {
         // Unit Number 7 is reserved for the scsi controller's own id, not a disk/device
         return -2;
      }

      // -3 means an explicitly requested unit is outside the range allowed for this controller.
      if (unitNumber != -1 &&
         !ArrayUtils.contains(possibleUnitNumbers, (int) unitNumber)) {
         return -3;
      }

      int key = controller.getKey();
      List<Integer> busyUnitNumbers = new ArrayList<>();

      // A unit counts as busy only when a device names this controller as its parent and has a
      // unit number set.
      for (VirtualDevice device : virtualDevices) {
         if (device.getControllerKey() != null && device.getControllerKey() == key
            && device.getUnitNumber() != null) {
            busyUnitNumbers.add(device.getUnitNumber());
         }
      }

      // Free units are tried in the order of possibleUnitNumbers, so the lowest allowed free unit
      // is returned.
      if (unitNumber == -1) {
         //User did not provide any UnitNumber. Generate the next possibile available UnitNumber.
         for (int num : possibleUnitNumbers) {
            if (!busyUnitNumbers.contains(num)) {
               return num;
            }
         }
      } else {
         if (busyUnitNumbers.contains((int) unitNumber)) {
            // -4 means the requested unit is already taken on this controller.
            return -4;
         } else {
            return (int) unitNumber;
         }
      }

      // Every possible unit is busy.
      return -1;
   }

   /**
    * Create a virtual device add spec for the specified device.
    *
    * @param device Specified device, must not be null
    * @return A VirtualDeviceSpec which, when committed to the vCenter server, will
    * have the effect of adding the device.
    */
   protected VirtualDeviceSpec createDeviceAddSpec(VirtualDevice device) {
      VirtualDeviceSpec spec = new VirtualDeviceSpec();
      spec.setOperation(VirtualDeviceSpec.Operation.add);
      spec.setDevice(device);
      return spec;
   }

   /**
    * Create a virtual device edit spec for the specified device.
    *
    * @param device Specified device
    * @return A VirtualDeviceSpec with the edit operation for the device
    */
   protected VirtualDeviceSpec createDeviceEditSpec(VirtualDevice device) {
      VirtualDeviceSpec spec = new VirtualDeviceSpec();
      spec.setOperation(VirtualDeviceSpec.Operation.edit);
      spec.setDevice(device);
      return spec;
   }

   /**
    * Create a virtual device remove spec for the specified device.
    *
    * @param device Specified device
    * @return A VirtualDeviceSpec with the remove operation for the device
    */
   public VirtualDeviceSpec createDeviceRemoveSpec(VirtualDevice device) {
      VirtualDeviceSpec spec = new VirtualDeviceSpec();
      spec.setOperation(VirtualDeviceSpec.Operation.remove);
      spec.setDevice(device);
      return spec;
   }

   /**
    * Creates the default connect info to be supplied to the {@link VirtualDevice#getConnectable()}
    *
    * @return The ConnectInfo
    */
   protected VirtualDevice.ConnectInfo createDefaultVirtualDeviceConnectInfo() {
      // A new device starts disconnected, does not connect at power-on, and cannot be toggled from
      // the guest.
      VirtualDevice.ConnectInfo connectInfo = new VirtualDevice.ConnectInfo();
      connectInfo.setAllowGuestControl(false);
      connectInfo.setConnected(false);
      connectInfo.setStartConnected(false);
      return connectInfo;
   }

   /**
    * Return the VirtualDevice array from an existing device(deviceSpec)
    *
    * @param existingDeviceSpecList the existing device(deviceSpec) from which to return the
    *                               virtual device array
    * @return [] VirtualDevice : VirtualDevice[] References to Virtual Devices, empty if [
    *         existingDeviceSpecList ] is null
    */
   public VirtualDevice[] getDeviceFromDeviceSpec(List<VirtualDeviceSpec>
                                                     existingDeviceSpecList) {
      // Each spec must be non-null. The result has one entry per spec, in list order.
      List<VirtualDevice> virtualDevices = new ArrayList<>();
      if (existingDeviceSpecList == null) {
         return virtualDevices.toArray(new VirtualDevice[virtualDevices.size()]);
      }

      for (VirtualDeviceSpec vds : existingDeviceSpecList) {
         virtualDevices.add(vds.getDevice());
      }
      return virtualDevices.toArray(new VirtualDevice[virtualDevices.size()]);
   }

   public VirtualDevice getDeviceFromDeviceSpec(VirtualDeviceSpec existingDeviceSpec) {
      if (existingDeviceSpec == null) {
         return null;
      }
      return existingDeviceSpec.getDevice();
   }

   /**
    * Create a List of spec for creating virtual device
    *
    * @param defaultDevices [] VirtualDevice : VirtuaDevice[] The Virtual devices to be
    *                       converted to spec
    * @return List<VirtualDeviceSpec> List of objects of type VirtualDeviceSpec
    */
   public List<VirtualDeviceSpec> createDefaultDeviceConfigSpec(VirtualDevice[]
                                                                   defaultDevices) {
      List<VirtualDeviceSpec> defaultDeviceSpecList = new ArrayList<>();
      if (defaultDevices == null || defaultDevices.length == 0) {
         return defaultDeviceSpecList;
      }
      for (VirtualDevice vd : defaultDevices) {
         VirtualDeviceSpec vds = createDeviceConfigAddSpec(vd);
         defaultDeviceSpecList.add(vds);
      }
      return defaultDeviceSpecList;
   }

   /**
    * Returns an spec to add the given device to the configuration.
    *
    * @param device Specified Device to be be added, must not be null
    * @return Spec to add the given device to the configuration.
    */
   public VirtualDeviceSpec createDeviceConfigAddSpec(VirtualDevice device) {
      VirtualDeviceSpec spec = new VirtualDeviceSpec();
      spec.setOperation(VirtualDeviceSpec.Operation.add);
      spec.setDevice(device);
      return spec;
   }

   /**
    * Method to set the device connect status
    *
    * @param device      the device for which to set the connect status
    * @param isConnected [ Connected ]: boolean the device connect status
    * @return VirtualDeviceSpec the spec for editing the device
    */
   public VirtualDeviceSpec createDeviceConnectSpec(VirtualDevice device, boolean isConnected) {
      VirtualDevice newDev = copyForEdit(device, isConnected);
      VirtualDeviceSpec spec = new VirtualDeviceSpec();
      spec.setOperation(VirtualDeviceSpec.Operation.edit);
      spec.setDevice(newDev);
      return spec;
   }

   /**
    * Make a new device of the same class as the existing device, and populate the new
    * instance with the key, controller key, unit number, device info, a copy of the connect
    * info and the backing of the existing device. This utility method can be used when
    * editing an existing device.
    *
    * @param device Device whose properties are to be copied
    * @return VirtualDevice A new device with the same properties as the existing device
    */
   protected VirtualDevice copyForEdit(VirtualDevice device) {
      // The device class needs an accessible no-argument constructor, or a RuntimeException is
      // thrown.
      @SuppressWarnings("rawtypes")
      Class devClass = device.getClass();
      VirtualDevice newDev;
      try {
         newDev = (VirtualDevice) devClass.newInstance();
      } catch (InstantiationException | IllegalAccessException e) {
         // We don't expect this to happen with a VirtualDevice instance
         throw new RuntimeException(e);
      }
      newDev.setKey(device.getKey());
      newDev.setControllerKey(device.getControllerKey());
      newDev.setUnitNumber(device.getUnitNumber());
      // Device info and backing are set to the same objects as on the source device.
      newDev.setDeviceInfo(device.getDeviceInfo());

      // Connect info is rebuilt as a new object, so changing the copy's connection state leaves
      // the source device untouched.
      if (device.getConnectable() != null) {
         VirtualDevice.ConnectInfo connectInfo = device.getConnectable();
         VirtualDevice.ConnectInfo newConnectInfo = new VirtualDevice.ConnectInfo();
         newConnectInfo.setConnected(connectInfo.isConnected());
         newConnectInfo.setStartConnected(connectInfo.isStartConnected());
         newConnectInfo.setAllowGuestControl(connectInfo.isAllowGuestControl());
         newDev.setConnectable(newConnectInfo);
      }

      newDev.setBacking(device.getBacking());

      return newDev;
   }

   /**
    * Make a new device of the same class as the existing device, but populate the new
    * instance with most of the properties of the existing device. This utility method can be
    * used when editing an existing device. Connectivity state is set using the given value.
    *
    * @param device Device whose properties are to be copied
    * @return VirtualDevice A new device with the same properties as the existing device
    */
   protected VirtualDevice copyForEdit(VirtualDevice device, boolean isConnected) {
      // The device must have connect info, because copyForEdit only sets it on the copy when the
      // source has one.
      VirtualDevice newDev = copyForEdit(device);
      newDev.getConnectable().setConnected(isConnected);
      return newDev;
   }

   /**
    * Find the disk device whose attachment matches the given attachment spec. e.g., same bus
    * type and location.
    *
    * @param virtualDevices Array of devices to be searched
    * @param diskSpec        Specification of the disk to match
    * @return Disk device matching the spec, or null if no matching disk is found.
    */
   public <HBAType> VirtualDevice findStorageDevice(VirtualDevice[] virtualDevices,
                                                    VirtualDeviceSpec diskSpec, DeviceHandler<HBAType> deviceHandler) {
      HBAType hbaType = null;
      long busNumber = -1;
      long unitNumber = -1;
      // With no spec or no device in it, bus and unit stay -1 and hbaType stays null, and the loop
      // below matches on those values.
      if (diskSpec != null) {
         VirtualDevice vd = getDeviceFromDeviceSpec(diskSpec);
         if (vd != null) {
            // Find the controller whose key matches that in the disk spec
            VirtualController controller = findController(virtualDevices, vd.getControllerKey());
            if (controller == null) {
               return null;
            }
            hbaType = deviceHandler.getHostBusAdapterType(controller);
            busNumber = controller.getBusNumber();
            unitNumber = vd.getUnitNumber();
         }
      }

      for (VirtualDevice device : virtualDevices) {
         // A device matches only when its unit number, its controller's bus number and its adapter
         // type all equal those of the spec. The first such device in array order is returned.
         if (device.getUnitNumber() != null && device.getUnitNumber() == unitNumber) {
            // Now find the controller and check if it is of the correct type
            VirtualController controller = findController(virtualDevices, device.getControllerKey
               ());
            if (controller != null && controller.getBusNumber() == busNumber &&
               deviceHandler.isMatchingHostBusAdapterType(hbaType, controller)) {
               return device;
            }
         }
      }
      return null;
   }

   /**
    * Given a Guest OS identifier string and a Configuration Option instance, find and return
    * the GuestOSDescriptor entry for the Guest OS identifier.
    *
    * @param configOption Configuration option instance
    * @param vimGuestOsId Guest OS identifier input string
    * @return GuestOSDescriptor instance with capability information for the Guest OS
    * identifier
    */
   protected GuestOsDescriptor getGuestOsDescriptor(ConfigOption configOption, String
      vimGuestOsId) {
      // The match is on the exact, case-sensitive guest OS id, and the first matching descriptor
      // is returned.
      if (configOption == null || vimGuestOsId == null || vimGuestOsId.isEmpty()) {
         return null;
      }
      for (GuestOsDescriptor desc : configOption.getGuestOSDescriptor()) {
         if (desc.getId().equals(vimGuestOsId)) {
            return desc;
         }
      }
      return null;
   }

   protected boolean isIdeType(TypeName controllerType) {
      if (VlsiUtil.getTypeName(VirtualIDEController.class).equals(controllerType)) {
         return true;
      }
      return false;
   }

   /**
    * Returns null for any type name that is not one of the four SCSI controller classes.
    */
   protected ScsiTypes.Type getScsiType(TypeName controllerType) {
      ScsiTypes.Type type = null;
      if (VlsiUtil.getTypeName(VirtualBusLogicController.class).equals(controllerType)) {
         type = ScsiTypes.Type.BUSLOGIC;
      } else if (VlsiUtil.getTypeName(VirtualLsiLogicSASController.class).equals(controllerType)) {
         type = ScsiTypes.Type.LSILOGICSAS;
      } else if (VlsiUtil.getTypeName(VirtualLsiLogicController.class).equals(controllerType)) {
         type = ScsiTypes.Type.LSILOGIC;
      } else if (VlsiUtil.getTypeName(ParaVirtualSCSIController.class).equals(controllerType)) {
         type = ScsiTypes.Type.PVSCSI;
      }
      return type;
   }

   /**
    * Returns null for anything other than the AHCI controller type.
    */
   protected SataTypes.Type getSataType(TypeName controllerType) {
      SataTypes.Type type = null;
      if (VlsiUtil.getTypeName(VirtualAHCIController.class).equals(controllerType)) {
         type = SataTypes.Type.AHCI;
      }
      return type;
   }

   protected List<VirtualDeviceSpec> createControllerAddSpec(TypeName controllerType, int
      numDevices,
                                                             VirtualDevice[] existingDevices, ConfigOption configOption,
                                                             ScsiHelper scsiHelper, SataHelper sataHelper) {
      List<VirtualDeviceSpec> controllerSpecs = new ArrayList<>();

      // An IDE or unrecognised controller type matches neither branch and gives an empty list.
      ScsiTypes.Type scsiType = getScsiType(controllerType);
      if (scsiType != null) {
         // This is ceiling division. For example, 16 devices need 16 / 15 + 1 = 2 SCSI
         // controllers, 15 devices need 1, and 0 devices need none.
         int numControllers = numDevices / DeviceHelper.getNumDeviceOnScsi()
            + ((numDevices % DeviceHelper.getNumDeviceOnScsi() == 0) ? 0 : 1);
         List<ScsiTypes.CreateSpec> specs = new ArrayList<ScsiTypes.CreateSpec>(numControllers);
         for (int i = 0; i < numControllers; ++i) {
            ScsiTypes.CreateSpec spec = new ScsiTypes.CreateSpec.Builder().setType(scsiType)
               .build();
            specs.add(spec);
         }
         scsiHelper.populateCreateSpecWithFreeBusNumber(configOption, existingDevices, specs);
         for (ScsiTypes.CreateSpec createSpec : specs) {
            VirtualDeviceSpec controllerSpec = scsiHelper.convertVapiCreateSpec2VimDeviceAddSpec
               (createSpec);
            controllerSpecs.add(controllerSpec);
         }
      }

      SataTypes.Type sataType = getSataType(controllerType);
      if (sataType != null) {
         // This is ceiling division by 30. For example, 31 devices need 2 SATA controllers and 30
         // devices need 1.
         int numControllers = numDevices / DeviceHelper.getNumDeviceOnSata()
            + ((numDevices % DeviceHelper.getNumDeviceOnSata() == 0) ? 0 : 1);
         List<SataTypes.CreateSpec> specs = new ArrayList<SataTypes.CreateSpec>(numControllers);
         for (int i = 0; i < numControllers; ++i) {
            SataTypes.CreateSpec spec = new SataTypes.CreateSpec.Builder().setType(sataType)
               .build();
            specs.add(spec);
         }
         sataHelper.populateCreateSpecWithFreeBusNumber(configOption, existingDevices, specs);
         for (SataTypes.CreateSpec createSpec : specs) {
            VirtualDeviceSpec controllerSpec = sataHelper.convertVapiCreateSpec2VimDeviceAddSpec
               (createSpec);
            controllerSpecs.add(controllerSpec);
         }
      }

      return controllerSpecs;
   }

   // in bytes
   protected static final long MEBIBYTES = 1024 * 1024;
}
