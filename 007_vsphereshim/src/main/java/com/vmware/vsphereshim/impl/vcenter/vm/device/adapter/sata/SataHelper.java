/*
 * Translates between vAPI SATA adapter types and vSphere controller devices. It lists and looks up
 * SATA controllers among a VM's devices and builds Info views of them. It also fills a ConfigSpec
 * or a device spec list with add or remove changes. For creation, a missing type defaults to AHCI,
 * and a missing bus gets the lowest bus that is allowed by the PCI controller option and not
 * already taken by existing controllers or other specs. Each spec then becomes an add spec whose
 * key is derived from its bus. Public mutators report failure by returning -1 and success by
 * returning 0, rather than by throwing.
 */
package com.vmware.vsphereshim.impl.vcenter.vm.device.adapter.sata;

import com.vmware.vcenter.vm.hardware.adapter.SataTypes.CreateSpec;
import com.vmware.vcenter.vm.hardware.adapter.SataTypes.Info;
import com.vmware.vcenter.vm.hardware.adapter.SataTypes.Summary;
import com.vmware.vcenter.vm.hardware.adapter.SataTypes.Type;
import com.vmware.vim.binding.vim.vm.ConfigOption;
import com.vmware.vim.binding.vim.vm.ConfigSpec;
import com.vmware.vim.binding.vim.vm.device.VirtualAHCIController;
import com.vmware.vim.binding.vim.vm.device.VirtualController;
import com.vmware.vim.binding.vim.vm.device.VirtualDevice;
import com.vmware.vim.binding.vim.vm.device.VirtualDeviceOption;
import com.vmware.vim.binding.vim.vm.device.VirtualDeviceSpec;
import com.vmware.vim.binding.vim.vm.device.VirtualPCIControllerOption;
import com.vmware.vim.binding.vim.vm.device.VirtualSATAController;
import com.vmware.vsphereshim.impl.vcenter.vm.device.DeviceHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class SataHelper extends DeviceHelper {

    /**
     * Base for the temporary keys of new controllers. The bus number is subtracted from it, so bus
     * 0 gets -15000 and bus 3 gets -15003, which keeps the keys of controllers added in one
     * request distinct.
     */
    private static final int SATA_CONTROLLER_CREATE_KEY = -15000;

    /**
     * Only VirtualSATAController instances are kept. Each summary id is the device key as a
     * decimal string, the same form that findSataController parses back. Returns an empty list
     * when there are none.
     */
    public List<Summary> listSataControllers(final VirtualDevice[] devices) {
        List<Summary> summaryList = new ArrayList<>();
        for (VirtualDevice device : devices) {
            if (device instanceof VirtualSATAController) {
                summaryList.add(new Summary.Builder(String.valueOf(device.getKey())).build());
            }
        }
        return summaryList;
    }

    /**
     * Only AHCI is mapped to a device object; any other type value yields null.
     */
    private VirtualSATAController createNewSataController(final Type type) {
        switch (type.getEnumValue()) {
        case AHCI:
            return new VirtualAHCIController();
        default:
            return null;
        }
    }

    /**
     * controllerId must be the decimal device key. A non-numeric id gives null instead of an
     * exception, and so does a key that matches no controller or a non-SATA controller.
     */
    public VirtualSATAController findSataController(final VirtualDevice[] devices,
                                                      final String controllerId) {
        int key = 0;
        try {
            key = Integer.parseInt(controllerId);
        } catch (NumberFormatException e) {
            return null;
        }

        VirtualController controller = findController(devices, key);
        if (controller == null || !(controller instanceof VirtualSATAController)) {
            return null;
        }
        return (VirtualSATAController) controller;
    }


    /**
     * Keys the map by device key string, matching the ids from listSataControllers, and builds
     * each value with the single-controller overload.
     */
    public Map<String, Info> getSataInfo(VirtualDevice[] devices) {
        Map<String, Info> result = new HashMap<>();
        for (VirtualDevice d : devices) {
            if (d instanceof VirtualSATAController) {
                VirtualSATAController controller = (VirtualSATAController) d;
                result.put(Integer.toString(controller.getKey()), getSataInfo(controller));
            }
        }
        return result;
    }

    /**
     * The type is set only for AHCI controllers. The slot info is read as PciBusSlotInfo, and the
     * PCI slot number is copied only when slot info is present.
     */
    public Info getSataInfo(VirtualSATAController controller) {
        String label = controller.getDeviceInfo().getLabel();
        Type type = null;
        if (controller instanceof VirtualAHCIController) {
            type = Type.AHCI;
        } else {
            assert false;
        }

        Info info = new Info.Builder(label, type, controller.getBusNumber()).build();
        VirtualDevice.PciBusSlotInfo slotInfo =
            (VirtualDevice.PciBusSlotInfo) controller.getSlotInfo();
        if (slotInfo != null) {
            info.setPciSlotNumber((long) slotInfo.getPciSlotNumber());
        }
        return info;
    }

    /**
     * Overwrites any device changes already in configSpec with the single remove spec. Returns -1
     * only when configSpec is null.
     */
    public int updateConfigSpecForDeleteSataController(VirtualSATAController controller,
                                                             ConfigSpec configSpec) {
        if (configSpec == null) {
            return -1;
        }
        VirtualSATAController modifiedController = cloneSataControllerWithMandatoryFields(controller);

        VirtualDeviceSpec deviceSpec = createDeviceRemoveSpec(modifiedController);
        configSpec.setDeviceChange(new VirtualDeviceSpec[] { deviceSpec });
        return 0;
    }

    /**
     * The remove spec carries a fresh AHCI object that has only the key and the bus number copied
     * from the existing controller.
     */
    private VirtualSATAController cloneSataControllerWithMandatoryFields(
            VirtualSATAController controller) {
        VirtualSATAController newController = new VirtualAHCIController();
        newController.setKey(controller.getKey());
        newController.setBusNumber(controller.getBusNumber());
        return newController;
    }

    /**
     * Reads the bus of the first device change, such as the single add spec placed there by
     * updateConfigSpecForCreateSataController.
     */
    public int getBusNumber(ConfigSpec spec) {
        return ((VirtualSATAController)spec.getDeviceChange()[0].getDevice()).getBusNumber();
    }

    /**
     * Returns the first SATA controller on the given bus, or null.
     */
    public VirtualSATAController findSataControllerByBus(final VirtualDevice[] devices,
                                                               int busNumber) {
        for (VirtualDevice device : devices) {
            if (device instanceof VirtualSATAController &&
                ((VirtualSATAController) device).getBusNumber() == busNumber) {
                return (VirtualSATAController) device;
            }
        }
        return null;
    }

    /**
     * Fills a missing bus and type on the caller's spec in place, then replaces configSpec's
     * device changes with one add spec. Existing devices are counted when picking a bus. Returns
     * -1 when no bus is free.
     */
    public int updateConfigSpecForCreateSataController(final ConfigOption configOption,
                                                       final VirtualDevice[] devices,
                                                       final CreateSpec spec,
                                                       final ConfigSpec configSpec) {
        if (spec.getBus() == null) {
            // Wrapping the spec in a list lets the shared allocator write the chosen bus straight
            // back into it.
            int errorCode = populateCreateSpecWithFreeBusNumber(configOption,
                                                                devices,
                                                                Arrays.asList(spec) );
            if (errorCode == -1) {
                return -1;
            }
        }

        if (spec.getType() == null) {
            spec.setType(getRecommendedSataType());
        }

        configSpec.setDeviceChange(new VirtualDeviceSpec[] {
            convertVapiCreateSpec2VimDeviceAddSpec(spec)
        });
        return 0;
    }

    /**
     * Expects both type and bus to be set already. Slot info is added only when a PCI slot number
     * is given.
     */
    public VirtualDeviceSpec convertVapiCreateSpec2VimDeviceAddSpec(final CreateSpec spec) {
        VirtualSATAController newController = createNewSataController(spec.getType());
        int busNumber = spec.getBus().intValue();
        newController.setBusNumber(busNumber);
        newController.setKey(SATA_CONTROLLER_CREATE_KEY - busNumber);

        if (spec.getPciSlotNumber() != null) {
            newController.setSlotInfo(new VirtualDevice.PciBusSlotInfo(spec.getPciSlotNumber().intValue()));
        }

        VirtualDeviceSpec deviceSpec = createDeviceAddSpec(newController);

        return deviceSpec;
    }

    /**
     * Batch path that appends one add spec per create spec to hardwareSpecList. A null or empty
     * input adds nothing and returns 0. If allocation returns -1, nothing is appended, although
     * types may already have been filled in.
     */
    public int updateDeviceSpecWithSataControllerAdd(final ConfigOption configOption,
                                                     final List<CreateSpec> sataAdapterSpecs,
                                                     final List<VirtualDeviceSpec> hardwareSpecList) {
        if (sataAdapterSpecs == null || sataAdapterSpecs.size() == 0) {
            return 0;
        }
        populateCreateSpecWithRecommendedType(sataAdapterSpecs);
        // devices is null here, so only buses claimed by other specs in the same batch are
        // excluded, not buses of existing controllers.
        int errorCode = populateCreateSpecWithFreeBusNumber(configOption, null, sataAdapterSpecs);
        if (errorCode == -1) {
            return -1;
        }

        for (CreateSpec spec : sataAdapterSpecs) {
            hardwareSpecList.add(convertVapiCreateSpec2VimDeviceAddSpec(spec));
        }
        return 0;
    }

    private Type getRecommendedSataType() {
        return Type.AHCI;
    }

    public void populateCreateSpecWithRecommendedType(final List<CreateSpec> sataAdapterSpecs) {
        for (CreateSpec spec : sataAdapterSpecs) {
            if (spec.getType() == null) {
                spec.setType(getRecommendedSataType());
            }
        }
    }

    /**
     * Candidate buses are 0 up to max-1 of getNumSATAControllers, taken from the first
     * VirtualPCIControllerOption only; for example, a max of 4 gives {0,1,2,3}. Returns an empty
     * set when no such option exists.
     */
    public Set<Integer> getAllBusNumbers(final ConfigOption configOption) {
        Set<Integer> allBuses = new HashSet<>();
        VirtualDeviceOption[] deviceOptions = configOption.getHardwareOptions().
                                                           getVirtualDeviceOption();
        for (VirtualDeviceOption d : deviceOptions) {
            if (d instanceof VirtualPCIControllerOption) {
                for (int i = 0; i < ((VirtualPCIControllerOption)d).getNumSATAControllers().getMax();
                i++) {
                    allBuses.add(i);
                }
                return allBuses;
            }
        }
        return allBuses;
    }

    /**
     * Mutates availableBuses in place, removing the buses of existing SATA controllers and the
     * buses set explicitly on specs. Null arguments are skipped. Returns 0 in every case.
     */
    public int removedUsedBuses(final VirtualDevice[] devices,
                                final List<CreateSpec> sataSpecs,
                                final Set<Integer> availableBuses) {
        if (devices != null) {
            for (VirtualDevice device : devices) {
                if (device instanceof VirtualSATAController) {
                    // The int bus number autoboxes to Integer, so the removal matches the set's
                    // element type.
                    availableBuses.remove(((VirtualSATAController)device).getBusNumber());
                }
            }
        }

        if (sataSpecs != null) {
            for (CreateSpec spec : sataSpecs) {
                if (spec.getBus() != null) {
                    // The set holds Integer values while the spec bus is a Long.
                    availableBuses.remove(spec.getBus().intValue());
                }
            }
        }
        return 0;
    }

    /**
     * Gives each spec that lacks a bus the lowest free bus, in list order. Example: candidates
     * {0,1,2,3}, an existing controller on 0 and specs [bus 2, null, null] leave {1,3}, so the
     * second spec gets 1 and the third gets 3. A fourth null spec would return -1, while the
     * earlier specs stay updated.
     */
    public int populateCreateSpecWithFreeBusNumber(final ConfigOption configOption,
                                                         final VirtualDevice[] devices,
                                                         final List<CreateSpec> sataSpecs) {
        Set<Integer> availableBuses = getAllBusNumbers(configOption);
        removedUsedBuses(devices, sataSpecs, availableBuses);
        for (CreateSpec spec : sataSpecs) {
            if (spec.getBus() == null) {
                if (availableBuses.isEmpty()) {
                    return -1;
                }
                Integer bus = Collections.min(availableBuses);
                // Removing the chosen bus stops later specs in the same list from receiving it.
                availableBuses.remove(bus);
                spec.setBus(bus.longValue());
            }
        }
        return 0;
    }

}
