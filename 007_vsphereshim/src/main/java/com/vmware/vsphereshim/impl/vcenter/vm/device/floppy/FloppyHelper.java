package com.vmware.vsphereshim.impl.vcenter.vm.device.floppy;

import com.vmware.vapi.std.errors.NotFound;
import com.vmware.vcenter.common.util.VapiErrorBuilder;
import com.vmware.vcenter.vm.hardware.ConnectionState;
import com.vmware.vcenter.vm.hardware.FloppyTypes;
import com.vmware.vim.binding.vim.vm.device.VirtualDevice;
import com.vmware.vim.binding.vim.vm.device.VirtualDeviceSpec;
import com.vmware.vim.binding.vim.vm.device.VirtualFloppy;
import com.vmware.vsphereshim.impl.vcenter.vm.device.DeviceHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Helpers for floppy devices
 */
public class FloppyHelper extends DeviceHelper {
   private static final Logger logger = LoggerFactory.getLogger(FloppyHelper.class);

   /**
    * New floppy keys are this base minus the floppy's 1-based position, so three floppies get
    * -8001, -8002 and -8003. This keeps keys distinct within one request.
    */
   private static final int FLOPPY_DEVICE_CREATE_KEY = -8_000; // Base difference for floppy devices

   // ---------------------------------------------------------------------------------------------
   //  Create Floppy related methods.
   // ---------------------------------------------------------------------------------------------

   /**
    * Create DeviceSpecs to add Floppys to the VM based on Create Spec passed by the user.
    *
    * @param hardwareSpecList Hardware device specs
    * @param floppySpecs List of floppys to add to the VM
    * @return List of DeviceSpec containing add operation on floppy device.
    */
   public List<VirtualDeviceSpec> createFloppyDeviceAddSpec(
         List<VirtualDeviceSpec> hardwareSpecList,
         List<FloppyTypes.CreateSpec> floppySpecs) {

      VirtualDevice[] existingDeviceList = getDeviceFromDeviceSpec(hardwareSpecList);
      return createFloppyDeviceAddSpec(existingDeviceList, floppySpecs);
   }

   /**
    * Create DeviceSpecs to add Floppys to the VM based on Create Spec passed by the user.
    *
    * @param virtualDevices Existing virtual devices on the VM
    * @param floppySpecs List of floppys to add to the VM
    * @return List of DeviceSpec containing add operation on floppy device.
    */
   public List<VirtualDeviceSpec> createFloppyDeviceAddSpec(
         VirtualDevice[] virtualDevices,
         List<FloppyTypes.CreateSpec> floppySpecs) {
      List<VirtualDeviceSpec> floppyConfigSpecs = new ArrayList<>();

      // A null list yields an empty result rather than an error. An empty list does the same.
      if (floppySpecs == null) {
         logger.debug("No floppys ports to create");
         return floppyConfigSpecs;
      }

      int floppyCnt = 0;
      for(FloppyTypes.CreateSpec floppySpec: floppySpecs) {
         // The count is incremented before use, so the first floppy gets position 1 and key -8001,
         // never the base itself.
         ++floppyCnt;
         VirtualFloppy virtualFloppy = createFloppy(floppySpec, floppyCnt);
         floppyConfigSpecs.add(createDeviceAddSpec(virtualFloppy));
      }
      return floppyConfigSpecs;
   }

   /**
    * Create floppy device based on the spec
    * @param floppySpec Create floppy spec
    * @param floppyCnt position of this floppy among the floppys being added
    * @return Virtual floppy device to be added to the virtual machine
    */
   private VirtualFloppy createFloppy(FloppyTypes.CreateSpec floppySpec, int floppyCnt) {
      VirtualFloppy floppy = new VirtualFloppy();
      floppy.setKey(FLOPPY_DEVICE_CREATE_KEY - floppyCnt);

      // Starts from the default connect info; only fields the spec sets (non-null) override it.
      VirtualDevice.ConnectInfo connectInfo = createDefaultVirtualDeviceConnectInfo();
      if (floppySpec.getStartConnected() != null) {
         connectInfo.setStartConnected(floppySpec.getStartConnected());
      }

      if (floppySpec.getAllowGuestControl() != null) {
         connectInfo.setAllowGuestControl(floppySpec.getAllowGuestControl());
      }
      floppy.setConnectable(connectInfo);

      // A null backing spec gives the default auto-detect host device backing.
      VirtualDevice.BackingInfo backing = createFloppyBacking(floppySpec.getBacking());
      floppy.setBacking(backing);

      return floppy;
   }

   /**
    * Update floppy device based on the spec. DeviceSpec to update is created and will be used for update
    * instead of just returning the VirtualFloppy object.
    * @param devices current list of devices
    * @param vmId vm to edit floppy for
    * @param floppyId current floppy ID to edit
    * @param floppySpec spec to update floppy with
    * @return device spec editing the floppy
    */
   public VirtualDeviceSpec createFloppyEditSpec(VirtualDevice[] devices, String vmId, String floppyId,
                                                 FloppyTypes.UpdateSpec floppySpec) {
      VirtualDevice floppy = findFloppyById(devices, floppyId);
      if (floppy == null) {
         // The NotFound message arguments are the floppy ID, then the VM ID.
         throw VapiErrorBuilder.build(NotFound.class, "com.vmware.api.vcenter.vm.device.not_found",
               floppyId, vmId);
      }

      // Changes are applied to a copy. Fields left null in the spec keep the device's current
      // values.
      VirtualDevice newFloppy = copyForEdit(floppy);
      if (floppySpec.getStartConnected() != null) {
         newFloppy.getConnectable().setStartConnected(floppySpec.getStartConnected());
      }

      if (floppySpec.getAllowGuestControl() != null) {
         newFloppy.getConnectable().setAllowGuestControl(floppySpec.getAllowGuestControl());
      }

      // Unlike create, a null backing here leaves the existing backing in place instead of using
      // the default.
      if (floppySpec.getBacking() != null) {
         VirtualDevice.BackingInfo backing = createFloppyBacking(floppySpec.getBacking());
         newFloppy.setBacking(backing);
      }

      VirtualDeviceSpec spec = createDeviceEditSpec(newFloppy);
      return spec;
   }

   /**
    * Creates a default floppy backing.
    */
   private VirtualDevice.BackingInfo createDefaultFloppyBacking() {
      // The default is a host device backing with an empty device name and auto-detect on.
      boolean autoDetect = true;
      String deviceName = "";
      return new VirtualFloppy.DeviceBackingInfo(deviceName, autoDetect);
   }

   /**
    * Create floppy based on the provided backing spec
    * @param backingSpec floppy backing spec
    * @return floppy backing built from backing spec provided or default if none provided
    */
   private VirtualDevice.BackingInfo createFloppyBacking(FloppyTypes.BackingSpec backingSpec) {
      if (backingSpec == null) {
         return createDefaultFloppyBacking();
      }

      VirtualDevice.BackingInfo backingSet;
      // Auto-detect stays off except for a host device backing with no device name.
      boolean autoDetect = false;
      switch (backingSpec.getType().getEnumValue()) {
         case IMAGE_FILE:
            String fileName = backingSpec.getImageFile();
            VirtualFloppy.ImageBackingInfo imageBacking =
                  new VirtualFloppy.ImageBackingInfo(fileName, null, null);
            backingSet = imageBacking;
            break;
         case CLIENT_DEVICE:
            // A client device backing always has an empty device name and auto-detect off.
            String deviceName = "";
            VirtualFloppy.RemoteDeviceBackingInfo remoteDeviceBacking =
                  new VirtualFloppy.RemoteDeviceBackingInfo();
            remoteDeviceBacking.setDeviceName(deviceName);
            remoteDeviceBacking.setUseAutoDetect(autoDetect);
            backingSet = remoteDeviceBacking;
            break;
         case HOST_DEVICE:
            deviceName = backingSpec.getHostDevice();
            // When no host device is named, the backing falls back to auto-detect with an empty
            // name.
            if (deviceName == null) {
               autoDetect = true;
               deviceName = "";
            }
            backingSet = new VirtualFloppy.DeviceBackingInfo(deviceName,autoDetect);
            break;
         // An unrecognised type is logged and yields a null backing, which callers then set on the
         // device.
         default:
            logger.warn("Unexpected backing type {}", backingSpec.getType());
            backingSet = null;
            break;
      }
      return backingSet;
   }

   /**
    * Get the floppy backing info for floppy device
    * @param floppy floppy to set backing info for floppy.
    * @return Backing info for floppy
    */
   private FloppyTypes.BackingInfo getFloppyBacking(VirtualDevice floppy) {
      VirtualDevice.BackingInfo vimDeviceBacking = floppy.getBacking();
      FloppyTypes.BackingInfo backingInfo = new FloppyTypes.BackingInfo();

      // An unrecognised backing is only logged; the returned info then has no type set.
      if (vimDeviceBacking instanceof VirtualDevice.FileBackingInfo) {
         VirtualDevice.FileBackingInfo vimBacking = (VirtualDevice.FileBackingInfo)vimDeviceBacking;
         backingInfo.setType(FloppyTypes.BackingType.IMAGE_FILE);
         backingInfo.setImageFile(vimBacking.getFileName());
      } else if (vimDeviceBacking instanceof VirtualDevice.DeviceBackingInfo) {
         VirtualDevice.DeviceBackingInfo vimBacking = (VirtualDevice.DeviceBackingInfo)vimDeviceBacking;
         backingInfo.setType(FloppyTypes.BackingType.HOST_DEVICE);
         backingInfo.setAutoDetect(vimBacking.getUseAutoDetect());
         backingInfo.setHostDevice(vimBacking.getDeviceName());
      } else if (vimDeviceBacking instanceof VirtualDevice.RemoteDeviceBackingInfo) {
         // For a client device, only the type is reported, with no device name or auto-detect
         // flag.
         backingInfo.setType(FloppyTypes.BackingType.CLIENT_DEVICE);
      } else {
         logger.warn("Unexpected backing {}", vimDeviceBacking);
      }
      return backingInfo;
   }

   /**
    * Get all floppys attached to a virtual machine
    * @param devices Devices attached to a virtual machine
    * @return Map of device key => floppy info for all VirtualFloppy devices found in the array.
    */
   public Map<String, FloppyTypes.Info> getFloppies(VirtualDevice[] devices) {
      List<VirtualFloppy> floppyDevices = new ArrayList<>();
      // devices must not be null; only VirtualFloppy entries are kept.
      for(VirtualDevice device : devices) {
         if (device instanceof VirtualFloppy) {
            floppyDevices.add((VirtualFloppy)device);
         }
      }

      return getFloppys(floppyDevices, devices);
   }

   /**
    * Get all floppys attached to a virtual machine
    * @param floppyDevices Floppy devices to dig info from
    * @param devices Devices attached to a virtual machine
    * @return Map of floppy info with device key => floppy info
    */
   private Map<String, FloppyTypes.Info> getFloppys(List<VirtualFloppy> floppyDevices, VirtualDevice[] devices) {
      HashMap<String, FloppyTypes.Info> floppyMap = new HashMap<>();

      for(VirtualFloppy floppyDevice : floppyDevices) {
         FloppyTypes.Info floppyInfo = getFloppyInfo(devices, floppyDevice);
         // The map key is the device key as a decimal string, the same form listFloppy and
         // listFloppySummary return.
         String key = String.valueOf(floppyDevice.getKey());
         floppyMap.put(key, floppyInfo);
      }

      return floppyMap;
   }

   /**
    * Get the floppy's info
    * @param devices Devices attached to a virtual machine
    * @param floppyDevice Floppy device to find info for
    * @return Floppy info
    */
   private FloppyTypes.Info getFloppyInfo(VirtualDevice[] devices, VirtualDevice floppyDevice) {
      FloppyTypes.Info floppyInfo = new FloppyTypes.Info();
      // The device must have device info and connectable info, or this throws
      // NullPointerException.
      floppyInfo.setLabel(floppyDevice.getDeviceInfo().getLabel());
      floppyInfo.setBacking(getFloppyBacking(floppyDevice));
      setConnectionInfo(floppyInfo, floppyDevice.getConnectable());

      return floppyInfo;
   }

   /**
    * Set the connection info from VIMs connectable info
    * @param connectionInfo floppy info to fill in
    * @param connectInfo VIM connectable info to read from
    */
   private void setConnectionInfo(FloppyTypes.Info connectionInfo, VirtualDevice.ConnectInfo connectInfo) {
      // The state comes from the current connected flag. The start-connected and guest-control
      // flags are copied unchanged.
      if (connectInfo.isConnected()) {
         connectionInfo.setState(ConnectionState.CONNECTED);
      } else {
         connectionInfo.setState(ConnectionState.NOT_CONNECTED);
      }

      connectionInfo.setStartConnected(connectInfo.startConnected);
      connectionInfo.setAllowGuestControl(connectInfo.allowGuestControl);
   }

   // ---------------------------------------------------------------------------------------------
   // Public methods
   // ---------------------------------------------------------------------------------------------

   /**
    * Find floppy device for the given floppy ID
    * @param devices devices to look for floppy in
    * @param floppyId floppy ID to look for
    * @return the device floppy that matches the floppy ID or null if no device matches the device ID
    */
   public VirtualDevice findFloppyById(VirtualDevice[] devices, String floppyId) {
      // Returns null when no floppy matches. Callers in this class turn that null into NotFound.
      return findDevice(devices, floppyId, VirtualFloppy.class);
   }

   /**
    * Get the floppy info for a specific floppy
    * @param devices devices to get floppy from
    * @param vmId vm to get floppy info for
    * @param floppyId floppy device key to get info for
    * @return floppy info
    */
   public FloppyTypes.Info getFloppyInfo(VirtualDevice[] devices, String vmId, String floppyId) {
      VirtualDevice floppy = findFloppyById(devices, floppyId);
      if (floppy == null) {
         throw VapiErrorBuilder.build(NotFound.class, "com.vmware.api.vcenter.vm.device.not_found",
               floppyId, vmId);
      }

      return getFloppyInfo(devices, floppy);
   }

   /**
    * List floppy key values
    * @param devices devices to list floppy for
    * @return keys of the floppy devices
    */
   public List<String> listFloppy(VirtualDevice[] devices) {
      // IDs are returned in the order of the device array; a VM with no floppies gives an empty
      // list.
      List<String> floppyIds = new ArrayList<>();
      for (VirtualDevice device : devices) {
         if (device instanceof VirtualFloppy) {
            String key = String.valueOf(device.getKey());
            floppyIds.add(key);
         }
      }

      return floppyIds;
   }

   /**
    * List floppy summary for devices provided
    * @param devices devices to list floppy for
    * @return summary
    */
   public List<FloppyTypes.Summary> listFloppySummary(VirtualDevice[] devices) {
      List<FloppyTypes.Summary> summaryList = new ArrayList<>();
      for (VirtualDevice device : devices) {
         if (device instanceof VirtualFloppy) {
            String key = String.valueOf(device.getKey());
            // Each summary carries only the device key.
            summaryList.add(new FloppyTypes.Summary.Builder(key)
                  .build());
         }
      }

      return summaryList;
   }
}
