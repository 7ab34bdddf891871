/*
 * Maps vSphere NVMe controller devices to the vAPI NVMe summary, info and create types, and builds
 * the device-change specs that add or remove such controllers. A controller is identified by its
 * device key written as a decimal string, which findNvmeController parses back. Create paths first
 * fill in missing bus numbers through populateCreateSpecWithFreeBusNumber, which changes the given
 * create specs in place. Each spec is then turned into an add spec carrying a temporary negative
 * key.
 */
package com.vmware.vsphereshim.impl.vcenter.vm.device.adapter.nvme;

import com.vmware.vcenter.vm.hardware.adapter.NvmeTypes;
import com.vmware.vim.binding.vim.vm.ConfigOption;
import com.vmware.vim.binding.vim.vm.ConfigSpec;
import com.vmware.vim.binding.vim.vm.device.VirtualController;
import com.vmware.vim.binding.vim.vm.device.VirtualDevice;
import com.vmware.vim.binding.vim.vm.device.VirtualDeviceOption;
import com.vmware.vim.binding.vim.vm.device.VirtualDeviceSpec;
import com.vmware.vim.binding.vim.vm.device.VirtualNVMEController;
import com.vmware.vim.binding.vim.vm.device.VirtualPCIControllerOption;
import com.vmware.vsphereshim.impl.vcenter.vm.device.DeviceHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class NvmeHelper extends DeviceHelper {

  /**
   * Base for temporary keys of controllers being added; subtracting the bus number gives each new
   * controller a distinct key, e.g. bus 2 gives -31002.
   */
  private static final int NVME_CONTROLLER_CREATE_KEY = -31000;

  /**
   * Skips every non-NVMe device; each summary holds only the device key as a string, the same id
   * that findNvmeController and getNvmeInfo's map keys use.
   */
  public List<NvmeTypes.Summary> listNvmeControllers(VirtualDevice[] devices) {
    List<NvmeTypes.Summary> summaryList = new ArrayList<>();

    for (VirtualDevice device : devices) {
      if (!(device instanceof VirtualNVMEController)) {
        continue;
      }

      summaryList.add(new NvmeTypes.Summary.Builder(String.valueOf(device.getKey())).build());
    }

    return summaryList;
  }

  public VirtualNVMEController findNvmeController(VirtualDevice[] devices, String controllerId) {
    int key;
    try {
      // A non-numeric id returns null, the same result as an unknown key, so callers cannot tell
      // the two cases apart.
      key = Integer.parseInt(controllerId);
    } catch (NumberFormatException e) {
      return null;
    }
    VirtualController controller = findController(devices, key);
    // The key may resolve to a controller of another kind, so only an NVMe controller is returned.
    if (controller == null || !(controller instanceof VirtualNVMEController)) {
      return null;
    }
    return (VirtualNVMEController) controller;
  }

  public Map<String, NvmeTypes.Info> getNvmeInfo(VirtualDevice[] devices) {
    Map<String, NvmeTypes.Info> result = new HashMap<>();
    for (VirtualDevice d: devices) {
      if (!(d instanceof VirtualNVMEController)) {
        continue;
      }
      VirtualNVMEController controller = (VirtualNVMEController)d;
      // Keyed by the same key string that listNvmeControllers reports, so a summary id looks up
      // its info directly.
      result.put(Integer.toString(controller.getKey()), getNvmeInfo(controller));
    }
    return result;
  }

  public NvmeTypes.Info getNvmeInfo(VirtualNVMEController controller) {
    String label = controller.getDeviceInfo().getLabel();
    NvmeTypes.Info info = new NvmeTypes.Info.Builder(label, controller.getBusNumber()).build();
    // The PCI slot number is set only when the controller has slot info, and the cast expects that
    // slot info to be PCI bus slot info.
    VirtualDevice.PciBusSlotInfo slotInfo = (VirtualDevice.PciBusSlotInfo) controller.getSlotInfo();
    if (slotInfo != null) {
      info.setPciSlotNumber((long)slotInfo.getPciSlotNumber());
    }
    return info;
  }

  public int updateConfigSpecForDeleteNvmeController(VirtualNVMEController controller,
                                                    ConfigSpec configSpec) {
    // Returns -1 without building anything when there is no spec, and 0 otherwise.
    if (configSpec == null) {
      return -1;
    }

    VirtualNVMEController modifiedController =
                                          cloneNvmeControllerWithMandatoryFields(controller);
    VirtualDeviceSpec deviceSpec = createDeviceRemoveSpec(modifiedController);
    // Replaces any device changes already in the spec with this single remove entry.
    configSpec.setDeviceChange(new VirtualDeviceSpec[]{deviceSpec});
    return 0;
  }

  /**
   * Builds a new controller that copies only the key and bus number from the given one and leaves
   * every other field unset.
   */
  private VirtualNVMEController cloneNvmeControllerWithMandatoryFields(VirtualNVMEController controller) {
    VirtualNVMEController newController = new VirtualNVMEController();
    newController.setKey(controller.getKey());
    newController.setBusNumber(controller.getBusNumber());
    return newController;
  }

  public int getBusNumber(ConfigSpec spec) {
    // Reads entry 0 of the device changes, so the spec must come from the create path, where that
    // entry is the new NVMe controller.
    return ((VirtualNVMEController)spec.getDeviceChange()[0].getDevice()).getBusNumber();
  }

  /**
   * Returns the first NVMe controller on the bus, or null when none uses it.
   */
  public VirtualNVMEController findNvmeControllerByBus(VirtualDevice[] devices, int busNumber) {
    for (VirtualDevice device : devices) {
      if (device instanceof VirtualNVMEController
              && ((VirtualNVMEController) device).getBusNumber() == busNumber) {
        return ((VirtualNVMEController) device);
      }
    }
    return null;
  }

  public int updateConfigSpecForCreateNvmeController(ConfigOption configOption, VirtualDevice[] devices, NvmeTypes
          .CreateSpec spec, ConfigSpec configSpec) {
    // A free bus is searched for only when the spec names none, and that search excludes buses of
    // the VM's existing controllers; -1 means no bus was free.
    if (spec.getBus() == null &&
            populateCreateSpecWithFreeBusNumber(configOption, devices, Arrays.asList(spec)) == -1) {
        return -1;
    }
    configSpec.setDeviceChange(new VirtualDeviceSpec[]{convertVapiCreateSpec2VimDeviceAddSpec(spec)});
    return 0;
  }

  public VirtualDeviceSpec convertVapiCreateSpec2VimDeviceAddSpec(NvmeTypes.CreateSpec spec) {
    VirtualNVMEController newController = new VirtualNVMEController();

    int busNumber = spec.getBus().intValue();
    newController.setBusNumber(busNumber);
    newController.setKey(NVME_CONTROLLER_CREATE_KEY - busNumber);

    if (spec.getPciSlotNumber() != null) {
      newController.setSlotInfo(new VirtualDevice.PciBusSlotInfo(spec.getPciSlotNumber().intValue()));
    }

    VirtualDeviceSpec deviceSpec = createDeviceAddSpec(newController);
    return deviceSpec;
  }

  /**
   * Batch form: devices are passed as null, so only buses named by other specs in the list are
   * excluded. A null or empty list adds nothing and returns 0, and otherwise one add spec is
   * appended per entry.
   */
  public int updateDeviceSpecWithNvmeControllerAdd(ConfigOption configOption,
                                                   List<NvmeTypes.CreateSpec> nvmeAdapterSpecs,
                                                   List<VirtualDeviceSpec> hardwareSpecList) {
    if (nvmeAdapterSpecs == null || nvmeAdapterSpecs.size() == 0) {
      return 0;
    }
    int errorCode = populateCreateSpecWithFreeBusNumber(configOption, null,  nvmeAdapterSpecs);
    if (errorCode == -1) {
      return -1;
    }
    for (NvmeTypes.CreateSpec spec : nvmeAdapterSpecs) {
      hardwareSpecList.add(convertVapiCreateSpec2VimDeviceAddSpec(spec));
    }
    return 0;
  }

  /**
   * Candidates are 0 to max minus 1 of the NVMe controller count from the first PCI controller
   * option, e.g. max 4 gives {0,1,2,3}. Without such an option the set is empty.
   */
  public Set<Integer> getAllBusNumbers(ConfigOption configOption) {
    Set<Integer> allBuses = new HashSet<Integer>();
    VirtualDeviceOption[] deviceOptions = configOption.getHardwareOptions().getVirtualDeviceOption();
    for (VirtualDeviceOption d : deviceOptions) {
      if (d instanceof VirtualPCIControllerOption) {
        for (int i = 0; i < ((VirtualPCIControllerOption)d).getNumNVMEControllers().getMax(); i++) {
          allBuses.add(i);
        }
        return allBuses;
      }
    }
    return allBuses;
  }

  /**
   * Removes the taken buses from availableBuses in place and returns 0 on every path; null devices
   * or specs are skipped.
   */
  public int removedUsedBuses(VirtualDevice[] devices, List<NvmeTypes.CreateSpec> nvmeSpecs, Set<Integer> availableBuses) {
    if (devices != null ) {
      for (VirtualDevice device: devices) {
        if (device instanceof VirtualNVMEController) {
          availableBuses.remove(((VirtualNVMEController) device).getBusNumber());
        }
      }
    }
    if (nvmeSpecs == null) {
      return 0;
    }
    for (NvmeTypes.CreateSpec spec: nvmeSpecs) {
      if (spec.getBus() != null) {
        availableBuses.remove(spec.getBus().intValue());
      }
    }
    return 0;
  }

  /**
   * Example: max 4, an existing controller on bus 0, specs [none, 2, none] leave {1,3}, so the
   * first spec gets 1 and the third gets 3. If the set runs out, -1 is returned after the earlier
   * specs have already been assigned.
   */
  public int populateCreateSpecWithFreeBusNumber(ConfigOption configOption, VirtualDevice[] devices,
                                                          List<NvmeTypes.CreateSpec> nvmeSpecs) {
    Set<Integer> availableBuses = getAllBusNumbers(configOption);

    removedUsedBuses(devices, nvmeSpecs, availableBuses);

    for (NvmeTypes.CreateSpec spec : nvmeSpecs) {
      if (spec.getBus() == null) {
        if (availableBuses.isEmpty()) {
          return -1;
        } else {
          // Takes the lowest free bus and removes it, so later specs in the same list cannot
          // receive the same bus.
          Integer bus = Collections.min(availableBuses);
          availableBuses.remove(bus);
          spec.setBus((long) bus);
        }
      }
    }

    return 0;
  }

}
