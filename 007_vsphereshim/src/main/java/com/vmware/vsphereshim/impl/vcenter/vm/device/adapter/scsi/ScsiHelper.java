/*
 * Translates between vSphere SCSI controller devices and vAPI SCSI adapter types, and builds the
 * ConfigSpec device changes that create, edit or remove a controller. Read paths scan a VM's
 * device array and key their results by the controller's device key as a decimal string, which is
 * the same form findScsiController parses back. Create paths fill a CreateSpec in order: a missing
 * type comes from the guest OS's recommended controller, then a missing bus is the lowest one not
 * taken by existing controllers or other specs, and then the spec is converted to an add spec.
 * Edit and delete first reduce the controller to a clone holding only key, bus and sharing, then
 * wrap it in a device spec.
 */
package com.vmware.vsphereshim.impl.vcenter.vm.device.adapter.scsi;

import com.vmware.vcenter.vm.hardware.ScsiAddressInfo;
import com.vmware.vcenter.vm.hardware.adapter.ScsiTypes;
import com.vmware.vim.binding.vim.vm.ConfigOption;
import com.vmware.vim.binding.vim.vm.ConfigSpec;
import com.vmware.vim.binding.vim.vm.GuestOsDescriptor;
import com.vmware.vim.binding.vim.vm.device.ParaVirtualSCSIController;
import com.vmware.vim.binding.vim.vm.device.VirtualBusLogicController;
import com.vmware.vim.binding.vim.vm.device.VirtualController;
import com.vmware.vim.binding.vim.vm.device.VirtualDevice;
import com.vmware.vim.binding.vim.vm.device.VirtualDeviceOption;
import com.vmware.vim.binding.vim.vm.device.VirtualDeviceSpec;
import com.vmware.vim.binding.vim.vm.device.VirtualLsiLogicController;
import com.vmware.vim.binding.vim.vm.device.VirtualLsiLogicSASController;
import com.vmware.vim.binding.vim.vm.device.VirtualPCIControllerOption;
import com.vmware.vim.binding.vim.vm.device.VirtualSCSIController;
import com.vmware.vsphereshim.impl.vcenter.vm.device.DeviceHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ScsiHelper extends DeviceHelper {

   private static final Logger logger = LoggerFactory.getLogger(ScsiHelper.class);
   /**
    * Base for the temporary keys of controllers being added;
    * convertVapiCreateSpec2VimDeviceAddSpec subtracts the bus number, so bus 0 gets -1000 and bus
    * 3 gets -1003, and specs on different buses never share a key.
    */
   private static final int SCSI_CONTROLLER_CREATE_KEY = -1000;


   /**
    * Returns one summary per SCSI controller, in device-array order, carrying only the device key
    * as a string; other devices are skipped, and an array without controllers yields an empty
    * list.
    */
   public List<ScsiTypes.Summary> listScsiControllers(VirtualDevice[] devices) {
      List<ScsiTypes.Summary> summaryList = new ArrayList<>();
      for (VirtualDevice device : devices) {
         if (device instanceof VirtualSCSIController) {
            summaryList.add(
               new ScsiTypes.Summary.Builder(String.valueOf(device.getKey()))
                        .build()
            );
         }
      }
      return summaryList;
   }

   /**
    * Maps the requested vAPI type to a new, unconfigured vim controller of the matching class; any
    * other enum value returns null.
    */
   private VirtualSCSIController createNewScsiController(ScsiTypes.Type type) {
      switch (type.getEnumValue()) {
      case BUSLOGIC:
         return new VirtualBusLogicController();
      case LSILOGIC:
         return new VirtualLsiLogicController();
      case LSILOGICSAS:
         return new VirtualLsiLogicSASController();
      case PVSCSI:
         return new ParaVirtualSCSIController();
      default:
         return null;
      }
   }

   /**
    * Converts a vim.vm.device.VirtualSCSIController.Sharing object to a
    * vapi.vcenter.vm.hardware.adapter.ScsiTypes.Sharing object
    *
    * @param vim_sharing
    *           vim.vm.device.VirtualSCSIController.Sharing object
    * @return vapi.vcenter.vm.hardware.adapter.ScsiTypes.Sharing object
    */
   private ScsiTypes.Sharing convertVim2VapiSharing(VirtualSCSIController.Sharing vim_sharing) {
      // A vim value outside these three cases falls back to NONE rather than failing.
      switch (vim_sharing) {
      case noSharing:
         return ScsiTypes.Sharing.NONE;
      case virtualSharing:
         return ScsiTypes.Sharing.VIRTUAL;
      case physicalSharing:
         return ScsiTypes.Sharing.PHYSICAL;
      default:
         return ScsiTypes.Sharing.NONE;
      }
   }

   /**
    * Converts a vapi.vcenter.vm.hardware.adapter.ScsiTypes.Sharing object
    * to a vim.vm.device.VirtualSCSIController.Sharing object
    *
    * @param vapi_sharing
    *           vapi.vcenter.vm.hardware.adapter.ScsiTypes.Sharing object
    * @return vim.vm.device.VirtualSCSIController.Sharing object
    */
   private VirtualSCSIController.Sharing convertVapi2VimSharing(ScsiTypes.Sharing vapi_sharing) {
      // A null vAPI sharing, or an enum value outside the three cases, yields null instead of a
      // vim sharing value.
      if ((vapi_sharing != null)) {
         switch (vapi_sharing.getEnumValue()) {
         case NONE:
            return VirtualSCSIController.Sharing.noSharing;
         case VIRTUAL:
            return VirtualSCSIController.Sharing.virtualSharing;
         case PHYSICAL:
            return VirtualSCSIController.Sharing.physicalSharing;
         default:
            break;
         }
      }
      return null;
   }

   /**
    * Resolves a vAPI adapter ID back to a controller: the ID must parse as the integer device key,
    * and a non-numeric ID, an unknown key or a non-SCSI controller at that key all return null.
    */
   public VirtualSCSIController findScsiController(
            VirtualDevice[] devices,
            String controllerId) {

      int key;

      try {
         key = Integer.parseInt(controllerId);
      } catch (NumberFormatException ex) {
         return null;
      }

      // findController is inherited; the instanceof check below keeps controllers of other kinds
      // from being returned.
      VirtualController controller = findController(devices, key);
      if ((controller != null) && (controller instanceof VirtualSCSIController)) {
         return (VirtualSCSIController) controller;
      } else {
         return null;
      }
   }

   public ScsiTypes.Info getScsiInfo(VirtualSCSIController controller) {
      String label = controller.getDeviceInfo().getLabel();

      ScsiTypes.Type type = null;
      // The concrete vim subclass decides the vAPI type, matching the four kinds that
      // createNewScsiController can build.
      if (controller instanceof ParaVirtualSCSIController) {
         type = ScsiTypes.Type.PVSCSI;
      } else if (controller instanceof VirtualBusLogicController) {
         type = ScsiTypes.Type.BUSLOGIC;
      } else if (controller instanceof VirtualLsiLogicController) {
         type = ScsiTypes.Type.LSILOGIC;
      } else if (controller instanceof VirtualLsiLogicSASController) {
         type = ScsiTypes.Type.LSILOGICSAS;
      } else {
         assert false;
      }

      // The address pairs the bus number with the unit number the controller itself occupies on
      // its SCSI bus.
      ScsiAddressInfo scsi = new ScsiAddressInfo.Builder(/*bus*/ controller.getBusNumber(),
                                                          /*unit*/ controller.getScsiCtlrUnitNumber().intValue()) .build();
      ScsiTypes.Sharing sharing = convertVim2VapiSharing(controller.getSharedBus());
      ScsiTypes.Info info = new ScsiTypes.Info.Builder(label, type, scsi, sharing).build();

      // A PCI slot number is reported only when the controller has slot info; the cast assumes
      // that any slot info present is PCI bus slot info.
      VirtualDevice.PciBusSlotInfo slotInfo = (VirtualDevice.PciBusSlotInfo) controller.getSlotInfo();

      if (slotInfo != null) {
         info.setPciSlotNumber((long) slotInfo.getPciSlotNumber());
      }

      return info;
   }

   /**
    * Maps each SCSI controller's device key, as a decimal string, to its Info using the
    * single-controller overload; device order is not kept because the result is a HashMap.
    */
   public Map<String, ScsiTypes.Info> getScsiInfo(VirtualDevice[] devices) {
      Map<String, ScsiTypes.Info> result = new HashMap<>();

      for (VirtualDevice d : devices) {
         if (d instanceof VirtualSCSIController) {
            VirtualSCSIController controller = (VirtualSCSIController) d;
            result.put(Integer.toString(controller.getKey()), getScsiInfo(controller));
         }
      }

      return result;
   }

   /**
    * Clones a SCSI controller object with mandatory properties but without any
    * optional properties. This function is used to clone virtual scsi controllers
    * for update and delete.
    *
    * @param controller
    *           VirtualSCSIController to clone
    * @return Cloned VirtualSCSIController
    */
   private VirtualSCSIController cloneScsiControllerWithMandatoryFields(VirtualSCSIController controller) {

      // Allocate a new object of the same controller kind as controller
      VirtualSCSIController newController = null;
      // The clone's concrete class follows the source controller, so the edit or remove spec
      // describes the same controller subclass as the existing device.
      if (controller instanceof ParaVirtualSCSIController) {
         newController = new ParaVirtualSCSIController();
      } else if (controller instanceof VirtualBusLogicController) {
         newController = new VirtualBusLogicController();
      } else if (controller instanceof VirtualLsiLogicController) {
         newController = new VirtualLsiLogicController();
      } else if (controller instanceof VirtualLsiLogicSASController) {
         newController = new VirtualLsiLogicSASController();
      }

      // Only the following properties are mandatory when doing an edit of a scsi controller
      newController.setKey(controller.getKey());
      // Apart from the key copied above, bus number and sharing are the only values carried over,
      // and all other optional properties stay unset in the resulting spec.
      newController.setBusNumber(controller.getBusNumber());
      newController.setSharedBus(controller.getSharedBus());

      return newController;
   }

   /**
    * Populate virtual device spec builder corresponding to the scsi controller
    * update operation.
    *
    * @param controller
    *           Existing VirtualSCSIController
    * @param spec
    *           UpdateSpec object for scsi profile
    * @param configSpec
    *           ConfigSpec object for update operation
    * @return 0 on success, -1 on any errors
    */
   public int updateConfigSpecForUpdateScsiController(
            VirtualSCSIController controller,
            ScsiTypes.UpdateSpec spec,
            ConfigSpec configSpec) {

      // A null configSpec is the only case reported as -1; every other path returns 0.
      if (configSpec == null) {
         return -1;
      }

      VirtualSCSIController modifiedController = cloneScsiControllerWithMandatoryFields(controller);

      // Sharing is the only value that the update spec changes on the clone.
      VirtualSCSIController.Sharing sharedBus = convertVapi2VimSharing(spec.getSharing());
      modifiedController.setSharedBus(sharedBus);

      VirtualDeviceSpec deviceSpec = createDeviceEditSpec(modifiedController);
      // This replaces any device changes already on configSpec with this single edit spec.
      configSpec.setDeviceChange(new VirtualDeviceSpec[] { deviceSpec });

      return 0;

   }

   public int updateConfigSpecForDeleteScsiController(
            VirtualSCSIController controller,
            ConfigSpec configSpec) {

      // The remove spec is built from a clone carrying only key, bus and sharing, and the method
      // always returns 0.
      VirtualSCSIController modifiedController = cloneScsiControllerWithMandatoryFields(controller);

      VirtualDeviceSpec deviceSpec = createDeviceRemoveSpec(modifiedController);
      // As with update, the config spec ends up with exactly this one device change.
      configSpec.setDeviceChange(new VirtualDeviceSpec[] { deviceSpec });

      return 0;

   }

   /**
    * Reads the bus of the first device change. The spec's first change must therefore hold a SCSI
    * controller, as updateConfigSpecForCreateScsiController leaves it, so that the chosen bus can
    * be read back.
    */
   public int getBusNumber(ConfigSpec spec) {

      return ((VirtualSCSIController) spec.getDeviceChange()[0].getDevice()).getBusNumber();
   }

   /**
    * Returns the first SCSI controller on the given bus in array order, or null if no controller
    * uses that bus.
    */
   public VirtualSCSIController findScsiControllerByBus(VirtualDevice[] devices, int busNumber) {
      for (VirtualDevice device : devices) {
         if (device instanceof VirtualSCSIController) {
            if (((VirtualSCSIController) device).getBusNumber() == busNumber) {
               return (VirtualSCSIController) device;
            }
         }
      }

      return null;
   }


   /**
    * Fills a missing type and bus on the spec, then replaces the config spec's device changes with
    * a single add spec. It returns -2 when the guest OS gives no recommended type, -1 when no bus
    * is free, and 0 on success; the existing devices are passed in so that their buses are
    * excluded.
    */
   public int updateConfigSpecForCreateScsiController(
            String vmGuest,
            ConfigOption configOption,
            VirtualDevice[] deviceArray,
            ScsiTypes.CreateSpec spec,
            ConfigSpec configSpec) {

      if (spec.getType() == null) {
         if (populateCreateSpecWithRecommendedType(vmGuest, configOption, Arrays.asList(spec)) == -1) {
            return -2;
         }
      }

      if (spec.getBus() == null) {
         if (populateCreateSpecWithFreeBusNumber(configOption, deviceArray, Arrays.asList(spec)) == -1) {
            return -1;
         }
      }

      VirtualDeviceSpec[] virtualDeviceSpecArray = new VirtualDeviceSpec[] {
         convertVapiCreateSpec2VimDeviceAddSpec(spec)
      };
      configSpec.setDeviceChange(virtualDeviceSpecArray);

      return 0;
   }

   /**
    * Requires type and bus to be set on the spec, which the populate steps ensure for any spec
    * they fill.
    */
   public VirtualDeviceSpec convertVapiCreateSpec2VimDeviceAddSpec(ScsiTypes.CreateSpec spec) {
      // Allocate a new object of the requested controller kind
      VirtualSCSIController newController = createNewScsiController(spec.getType());

      int busNumber = spec.getBus().intValue();
      newController.setBusNumber(busNumber);

      // create key for new scsi controller so that it doesn't clashes with any
      // existing keys in deviceChanges of ConfigSpec
      newController.setKey(SCSI_CONTROLLER_CREATE_KEY - busNumber);

      // default value for sharing is None
      if (spec.getSharing() == null) {
        // The default is written back into the spec itself, so callers see NONE on it after the
        // conversion.
        spec.setSharing(ScsiTypes.Sharing.NONE);
      }
      VirtualSCSIController.Sharing sharedBus = convertVapi2VimSharing(spec.getSharing());
      newController.setSharedBus(sharedBus);

      // The PCI slot is set only when the caller asked for one.
      if (spec.getPciSlotNumber() != null) {
          newController.setSlotInfo(new VirtualDevice.PciBusSlotInfo(spec.getPciSlotNumber().intValue()));
      }
      return createDeviceAddSpec(newController);
   }

   /**
    * Appends one add spec per create spec to hardwareSpecList. No device array is passed, so only
    * buses named by other specs in the list are excluded. It returns 0 for a null or empty list,
    * -2 when no recommended type is found, and -1 when buses run out.
    */
   public int updateDeviceSpecWithScsiControllerAdd(
            String guestOsId,
            ConfigOption configOption,
            List<ScsiTypes.CreateSpec> scsiAdapterSpecs,
            List<VirtualDeviceSpec> hardwareSpecList) {

      // Return if there is no SCSI controller create spec
      if ((scsiAdapterSpecs == null) || (scsiAdapterSpecs.size() == 0)) {
         return 0;
      }

      if (populateCreateSpecWithRecommendedType(guestOsId, configOption, scsiAdapterSpecs) == -1) {
         return -2;
      }

      if (populateCreateSpecWithFreeBusNumber(configOption, null, scsiAdapterSpecs) == -1) {
         return -1;
      }

      for (ScsiTypes.CreateSpec spec : scsiAdapterSpecs) {
         hardwareSpecList.add(convertVapiCreateSpec2VimDeviceAddSpec(spec));
      }

      return 0;
   }

   /**
    * Returns null when the config option has no descriptor for the guest ID; otherwise it returns
    * whatever getScsiType gives for the descriptor's recommended controller.
    */
   private ScsiTypes.Type getRecommendedScsiType(String vimGuestOsId, ConfigOption configOption) {
      GuestOsDescriptor guestOsDescriptor = getGuestOsDescriptor(configOption, vimGuestOsId);
      if (guestOsDescriptor == null) {
          return null;
      }

      return getScsiType(guestOsDescriptor.getRecommendedSCSIController());
   }

   /**
    * Sets the recommended type on each spec whose type is null and leaves explicit types alone; it
    * returns -1 without touching any spec when no recommendation is found.
    */
   public int populateCreateSpecWithRecommendedType(
            String vimGuestOsId,
            ConfigOption configOption,
            List<ScsiTypes.CreateSpec> scsiSpecs) {
      ScsiTypes.Type type = getRecommendedScsiType(vimGuestOsId, configOption);
      if (type == null) {
         return -1;
      }

      for (ScsiTypes.CreateSpec spec : scsiSpecs) {
         if (spec.getType() == null) {
            spec.setType(type);
         }
      }

      return 0;
   }

   /**
    * Collects bus numbers 0 to max-1 from the SCSI controller count of the PCI controller option;
    * for example, a max of 4 gives {0, 1, 2, 3}. Without such an option the set is empty, so any
    * spec without a bus will fail.
    */
   public Set<Integer> getAllBusNumbers(ConfigOption configOption) {
      Set<Integer> allBuses = new HashSet<>();
      VirtualDeviceOption[] deviceOptions = configOption.getHardwareOptions().getVirtualDeviceOption();

      // Get the number of SCSI buses from VirtualPCIControllerOption
      for (VirtualDeviceOption d : deviceOptions) {
         if (d instanceof VirtualPCIControllerOption) {
            for (int i = 0; i < ((VirtualPCIControllerOption) d).getNumSCSIControllers().getMax(); i++) {
               allBuses.add(i);
            }
            // Only the first PCI controller option is consulted.
            break;
         }
      }

      return allBuses;
   }

   /**
    * Narrows availableBuses in place and always returns 0; a null device array or a null spec list
    * is simply skipped.
    */
   public int removedUsedBuses(VirtualDevice[] devices, List<ScsiTypes.CreateSpec> scsiSpecs, Set<Integer> availableBuses) {
      // Scan all existing devices to find buses already used by SCSI
      // controllers and remove them from the result list
      if (devices != null) {
         for (VirtualDevice device : devices) {
            if (device instanceof VirtualSCSIController) {
               // Set has no remove(int), so the int is boxed and removed as a value, not as an
               // index.
               availableBuses.remove(((VirtualSCSIController) device).getBusNumber());
            }
         }
      }

      // Scan create spec list for SCSI adapters to find buses specified in
      // existing create SCSI controller specs and remove them from the result
      // list
      if (scsiSpecs != null) {
         for (ScsiTypes.CreateSpec spec : scsiSpecs) {
            if (spec.getBus() != null) {
               availableBuses.remove(spec.getBus().intValue());
            }
         }
      }

      return 0;
   }

   /**
    * Assigns the lowest free bus to each spec that lacks one, in list order. For example, a max of
    * 4, an existing controller on bus 0 and a spec fixed at bus 2 leave {1, 3}. Two unbound specs
    * then get 1 and 3, and a third makes the method return -1; specs handled before that failure
    * keep their assigned bus.
    */
   public int populateCreateSpecWithFreeBusNumber(
            ConfigOption configOption,
            VirtualDevice[] devices,
            List<ScsiTypes.CreateSpec> scsiSpecs) {
      Set<Integer> availableBuses = getAllBusNumbers(configOption);

      removedUsedBuses(devices, scsiSpecs, availableBuses);

      // Select one of the available bus numbers and add it to the create spec
      // SCSI controller spec that has no bus number.
      for (ScsiTypes.CreateSpec spec : scsiSpecs) {
         if (spec.getBus() == null) {
            if (availableBuses.isEmpty()) {
               return -1;
            }
            Integer bus = Collections.min(availableBuses);
            // Removing the chosen bus keeps later specs in the list from getting the same one.
            availableBuses.remove(bus);
            spec.setBus(bus.longValue());
         }
      }

      return 0;
   }
}
