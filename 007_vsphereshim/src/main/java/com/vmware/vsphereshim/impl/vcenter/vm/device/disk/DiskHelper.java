package com.vmware.vsphereshim.impl.vcenter.vm.device.disk;

import com.vmware.vapi.std.errors.InvalidArgument;
import com.vmware.vapi.std.errors.NotFound;
import com.vmware.vapi.std.errors.ResourceInUse;
import com.vmware.vapi.std.errors.UnableToAllocateResource;
import com.vmware.vapi.std.errors.Unsupported;
import com.vmware.vcenter.VMTypes;
import com.vmware.vcenter.common.util.VapiErrorBuilder;
import com.vmware.vcenter.vm.GuestOS;
import com.vmware.vcenter.vm.hardware.DiskTypes;
import com.vmware.vcenter.vm.hardware.IdeAddressInfo;
import com.vmware.vcenter.vm.hardware.IdeAddressSpec;
import com.vmware.vcenter.vm.hardware.SataAddressInfo;
import com.vmware.vcenter.vm.hardware.SataAddressSpec;
import com.vmware.vcenter.vm.hardware.ScsiAddressInfo;
import com.vmware.vcenter.vm.hardware.ScsiAddressSpec;
import com.vmware.vcenter.vm.hardware.adapter.SataTypes;
import com.vmware.vcenter.vm.hardware.adapter.ScsiTypes;
import com.vmware.vim.binding.vim.vm.ConfigOption;
import com.vmware.vim.binding.vim.vm.DefinedProfileSpec;
import com.vmware.vim.binding.vim.vm.EmptyProfileSpec;
import com.vmware.vim.binding.vim.vm.GuestOsDescriptor;
import com.vmware.vim.binding.vim.vm.ProfileSpec;
import com.vmware.vim.binding.vim.vm.device.ParaVirtualSCSIController;
import com.vmware.vim.binding.vim.vm.device.VirtualAHCIController;
import com.vmware.vim.binding.vim.vm.device.VirtualBusLogicController;
import com.vmware.vim.binding.vim.vm.device.VirtualController;
import com.vmware.vim.binding.vim.vm.device.VirtualDevice;
import com.vmware.vim.binding.vim.vm.device.VirtualDeviceSpec;
import com.vmware.vim.binding.vim.vm.device.VirtualDisk;
import com.vmware.vim.binding.vim.vm.device.VirtualIDEController;
import com.vmware.vim.binding.vim.vm.device.VirtualLsiLogicController;
import com.vmware.vim.binding.vim.vm.device.VirtualLsiLogicSASController;
import com.vmware.vim.binding.vim.vm.device.VirtualSATAController;
import com.vmware.vim.binding.vim.vm.device.VirtualSCSIController;
import com.vmware.vim.binding.vmodl.TypeName;
import com.vmware.vsphereshim.impl.vcenter.vm.VmHelper;
import com.vmware.vsphereshim.impl.vcenter.vm.device.DeviceHandler;
import com.vmware.vsphereshim.impl.vcenter.vm.device.DeviceHelper;
import com.vmware.vsphereshim.impl.vcenter.vm.device.adapter.sata.SataHelper;
import com.vmware.vsphereshim.impl.vcenter.vm.device.adapter.scsi.ScsiHelper;
import com.vmware.vsphereshim.lib.DatastorePath;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Maps vim controllers to vAPI host bus adapter types and turns disk create and update specs into
 * vim device specs.
 */
public class DiskHelper extends DeviceHelper implements DeviceHandler<DiskTypes.HostBusAdapterType> {

  private static final Logger logger = LoggerFactory.getLogger(DiskHelper.class);
  /**
   * This is the seed for temporary keys of new disks. The keys handed out are -2000, -2001 and so
   * on, one per disk.
   */
  public static final int DISK_DEVICE_CREATE_KEY = -2000;

  @Autowired
  SataHelper sataHelper;
  @Autowired
  ScsiHelper scsiHelper;
  @Autowired
  private VmHelper vmHelper;

  @Override
  public DiskTypes.HostBusAdapterType getHostBusAdapterType(VirtualController virtualController) {
    if (virtualController instanceof VirtualIDEController) {
      return DiskTypes.HostBusAdapterType.IDE;
    } else if (virtualController instanceof VirtualBusLogicController) {
      return DiskTypes.HostBusAdapterType.SCSI;
    } else if (virtualController instanceof VirtualLsiLogicController) {
      return DiskTypes.HostBusAdapterType.SCSI;
    } else if (virtualController instanceof VirtualLsiLogicSASController) {
      return DiskTypes.HostBusAdapterType.SCSI;
    } else if (virtualController instanceof ParaVirtualSCSIController) {
      return DiskTypes.HostBusAdapterType.SCSI;
    } else if (virtualController instanceof VirtualAHCIController) {
      return DiskTypes.HostBusAdapterType.SATA;
    } // No Other Host Bus Adapter Types supported
    else {
      // Controllers of any other kind map to the unknown value rather than null.
      return DiskTypes.HostBusAdapterType.valueOf(DiskTypes.HostBusAdapterType.Values._UNKNOWN.name());
    }
  }

  private class DiskSpec {

    private static final String MULTIPLE_DISK_BACKINGs = "com.vmware.api.vcenter.vm.device.disk.multiple_backings_specified";
    private static final String NO_DISK_BACKING = "com.vmware.api.vcenter.vm.device.disk.no_backing_specified";

    private Object spec;
    private String id;
    private String name;
    private long sizeInBytes;
    private long unitNumber;
    private long busNumber;
    private DiskTypes.HostBusAdapterType busType;
    private String storageProfileId;
    private boolean thinProvisioned;
    private String vmdkFile;

    /**
     * Store the Disk Create Spec in a convenience object.
     *
     */
    public DiskSpec(DiskTypes.CreateSpec diskCreateSpec) {
      spec = diskCreateSpec;
      setAddress(diskCreateSpec);

      // Determine VMDK Backing or Create Spec
      DiskTypes.VmdkCreateSpec vmdkCreateSpec = diskCreateSpec.getNewVmdk();
      if (vmdkCreateSpec != null) {
        // if both backing and newVmdk are specified, then thow exception
        if (diskCreateSpec.getBacking() != null) {
          throw (InvalidArgument) VapiErrorBuilder.build(InvalidArgument.class, MULTIPLE_DISK_BACKINGs);
        }
        setName(vmdkCreateSpec.getName());
        Long capacity = vmdkCreateSpec.getCapacity();
        if (capacity == null) {
          // Both create paths fill the capacity from the guest OS recommendation, which leaves it
          // unset when that recommendation is unlimited.
          throw (InvalidArgument) VapiErrorBuilder.build(InvalidArgument.class,
              "com.vmware.api.vcenter.vm.device.disk.capacity_not_specified", new Object[]{diskCreateSpec.toString()});
        }
        setSizeInBytes(capacity);
        // New vmdks are always created thin provisioned.
        setThinProvisioned(true);
      } else {
        // if both newVmdk and backing are not specified, then throw error.  
        if (diskCreateSpec.getBacking() == null) {
          throw (InvalidArgument) VapiErrorBuilder.build(InvalidArgument.class, NO_DISK_BACKING);
        }
        DiskTypes.BackingSpec backingSpec = diskCreateSpec.getBacking();
        // Backing types other than VMDK_FILE leave vmdkFile null, and the add path then treats
        // that as a request to create a new file.
        if (backingSpec.getType() == DiskTypes.BackingType.VMDK_FILE) {
          setVmdkFile(backingSpec.getVmdkFile());
        } else {
          // TODO handle other backing types like raw device,passthrough mapping.
        }
      }

      // Create specs get an empty id and no storage profile, so no profile spec is attached to the
      // add spec.
      setDiskId("");
      setStorageProfileId(null);
    }

    /**
     * Store the Disk Update Spec in a convenience object.
     *
     */
    public DiskSpec(String diskId, DiskTypes.UpdateSpec diskUpdateSpec) {
      spec = diskUpdateSpec;
      DiskTypes.BackingSpec backingSpec = diskUpdateSpec.getBacking();
      if (backingSpec != null) {
        if (backingSpec.getType() == DiskTypes.BackingType.VMDK_FILE) {
          setVmdkFile(backingSpec.getVmdkFile());
        }
      }

      setDiskId(diskId);
    }

    public Object getSpec() {
      return spec;
    }

    public String getDiskId() {
      return id;
    }

    public void setDiskId(String diskId) {
      this.id = diskId;
    }

    public String getName() {
      return name;
    }

    public void setName(String name) {
      this.name = name;
    }

    public long getSizeInBytes() {
      return sizeInBytes;
    }

    public void setSizeInBytes(long sizeInBytes) {
      this.sizeInBytes = sizeInBytes;
    }

    public long getUnitNumber() {
      return unitNumber;
    }

    public void setUnitNumber(long unitNumber) {
      this.unitNumber = unitNumber;
    }

    public long getBusNumber() {
      return busNumber;
    }

    public void setBusNumber(long busNumber) {
      this.busNumber = busNumber;
    }

    public DiskTypes.HostBusAdapterType getBusType() {
      return busType;
    }

    public void setBusType(DiskTypes.HostBusAdapterType busType) {
      this.busType = busType;
    }

    public String getStorageProfileId() {
      return storageProfileId;
    }

    public void setStorageProfileId(String storageProfileId) {
      this.storageProfileId = storageProfileId;
    }

    public String getVmdkFile() {
      return vmdkFile;
    }

    public boolean isThinProvisioned() {
      return thinProvisioned;
    }

    public void setThinProvisioned(boolean thinProvisioned) {
      this.thinProvisioned = thinProvisioned;
    }

    public void setVmdkFile(String vmdkFile) {
      this.vmdkFile = vmdkFile;
    }

    @Override
    public String toString() {
      String template = "DiskSettings [diskId=%s, sizeInBytes=%d, unitNumber=%d, busNumber=%d, busType=%s, "
              + "thinProvisioned=%b, vmdkFile=%s]";
      return String.format(template, getDiskId(), getSizeInBytes(), getUnitNumber(), getBusNumber(), getBusType(),
              isThinProvisioned(), getVmdkFile());
    }

    // private functions 
    private void setAddress(DiskTypes.CreateSpec diskCreateSpec) {
      DiskTypes.HostBusAdapterType type;

      // A value of -1 stays when no bus or unit is given, which leaves the choice to the free-slot
      // search. For this reason an explicit unit of -1 is rejected below, since it could not be
      // told apart from "unset".
      long busNumber = -1;
      long unitNumber = -1;
      if (DiskTypes.HostBusAdapterType.IDE.equals(diskCreateSpec.getType())) {
        type = DiskTypes.HostBusAdapterType.IDE;
        IdeAddressSpec ideAddressSpec = diskCreateSpec.getIde();
        if (ideAddressSpec != null) {
          if (ideAddressSpec.getPrimary() != null) {
            //bus number maps, primary as 0 and secondary as 1.
            busNumber = ideAddressSpec.getPrimary() ? 0 : 1;
          }
          if (ideAddressSpec.getMaster() != null) {
            //unit number maps, master as 0 and slave as 1.
            unitNumber = ideAddressSpec.getMaster() ? 0 : 1;
          }
        }
      } else if (DiskTypes.HostBusAdapterType.SCSI.equals(diskCreateSpec.getType())) {
        type = DiskTypes.HostBusAdapterType.SCSI;
        ScsiAddressSpec scsiAddressSpec = diskCreateSpec.getScsi();
        if (scsiAddressSpec != null) {
          busNumber = scsiAddressSpec.getBus();
          if (scsiAddressSpec.getUnit() != null) {
            unitNumber = scsiAddressSpec.getUnit();
            // Currently unitNumber=-1 represents slot for host adapter,
            // otherwise all values are valid
            if (unitNumber == -1) {
              com.vmware.vapi.std.errors.Error error = VapiErrorBuilder.build(InvalidArgument.class,
                  "com.vmware.api.vcenter.vm.device.disk.unit_out_of_bounds", new Object[]{diskCreateSpec.toString()});
              logger.error(error.getMessage());
              throw error;
            }
          }
        }
      } else {
        type = DiskTypes.HostBusAdapterType.SATA;
        SataAddressSpec sataAddressSpec = diskCreateSpec.getSata();
        if (sataAddressSpec != null) {
          busNumber = sataAddressSpec.getBus();
          if (sataAddressSpec.getUnit() != null) {
            unitNumber = sataAddressSpec.getUnit();
            // Currently unitNumber=-1 represents slot for host adapter,
            // otherwise all values are valid
            if (unitNumber == -1) {
              com.vmware.vapi.std.errors.Error error = VapiErrorBuilder.build(InvalidArgument.class,
                  "com.vmware.api.vcenter.vm.device.disk.unit_out_of_bounds", new Object[]{diskCreateSpec.toString()});
              logger.error(error.getMessage());
              throw error;
            }
          }
        }
      }
      setBusType(type);
      setBusNumber(busNumber);
      setUnitNumber(unitNumber);
    }
  }

  /**
   * Builds add specs for the new disks first, then edit specs for the existing ones. keySeed must
   * be negative, because new devices get negative temporary keys counted down from it.
   */
  private class VirtualDiskConfigCreator {

    private final DiskHelper diskHelper;
    private final String vmId;
    private final DatastorePath vmDsPath;
    private final VirtualDevice[] existingDevices;
    private List<DiskSpec> editHardDisks = null;
    private List<DiskSpec> addHardDisks = null;
    private Set<Integer> assignedKeys = null;
    private final int keySeed;

    public VirtualDiskConfigCreator(DiskHelper diskHelper, String vmId, DatastorePath vmDsPath,
            VirtualDevice[] existingDevices, int keySeed, List<DiskSpec> editHardDisks, List<DiskSpec> addHardDisks) {
      assert keySeed < 0 : "keySeed is non-negative";
      this.diskHelper = diskHelper;
      this.vmId = vmId;
      this.vmDsPath = vmDsPath;
      this.existingDevices = existingDevices;
      this.editHardDisks = editHardDisks;
      this.addHardDisks = addHardDisks;
      this.keySeed = keySeed;
      this.assignedKeys = new HashSet<>();
    }

    public List<VirtualDeviceSpec> create() {
      List<VirtualDeviceSpec> diskConfigSpecs = new LinkedList<>();
      // Existing devices plus the disks added so far, used to find free slots.
      List<VirtualDevice> virtualDevices = new ArrayList<>(Arrays.asList(existingDevices));
      for (DiskSpec hdd : addHardDisks) {
        // The list passed in includes disks added earlier in this loop, so two new disks never get
        // the same slot. A negative key is an error code; otherwise the left value is the
        // controller key and the right value is the unit number.
        Pair<Integer, Integer> freeSlot = findNextFreeSlot(virtualDevices.toArray(new VirtualDevice[virtualDevices.size()]),
                hdd.getBusType(), DiskHelper.this, hdd.getBusNumber(), hdd.getUnitNumber());
        int returnCode = freeSlot.getKey();
        if (returnCode < 0) {
          switch (returnCode) {
            case -1:
              // The id no_free_slot is matched by createDiskDeviceAddConfigSpecForVmCreate to
              // decide whether to add recommended controllers and retry, so it must stay in step
              // with that check.
              com.vmware.vapi.std.errors.Error error = VapiErrorBuilder.build(UnableToAllocateResource.class,
                  "com.vmware.api.vcenter.vm.device.disk.no_free_slot", new Object[]{hdd.toString()});
              logger.error(error.getMessage());
              throw error;
            case -2:
              error = VapiErrorBuilder.build(ResourceInUse.class,
                        "com.vmware.api.vcenter.vm.device.disk.scsi_controller_conflict", new Object[] { hdd.toString() });
              logger.error(error.getMessage());
              throw error;
            case -3:
              error = VapiErrorBuilder.build(InvalidArgument.class,
                  "com.vmware.api.vcenter.vm.device.disk.unit_out_of_bounds", new Object[]{hdd.toString()});
              logger.error(error.getMessage());
              throw error;
            case -4:
              error = VapiErrorBuilder.build(ResourceInUse.class,
                  "com.vmware.api.vcenter.vm.device.disk.slot_conflict", new Object[]{hdd.toString()});
              logger.error(error.getMessage());
              throw error;
          }
        }
        VirtualDeviceSpec hardDiskSpec = createHardDiskSpec(hdd, freeSlot.getLeft(), freeSlot.getRight(), vmDsPath);
        diskConfigSpecs.add(hardDiskSpec);
        // Record the new disk as occupying its slot so the next free-slot search skips it.
        virtualDevices.add(hardDiskSpec.getDevice());
      }

      // Edits look only at devices that existed before this call, not at disks added above.
      for (DiskSpec hdd : editHardDisks) {
        VirtualDisk existingHdd = findDiskById(existingDevices, hdd.getDiskId());
        if (existingHdd == null) {
          throw (NotFound) VapiErrorBuilder.build(NotFound.class,
                  "com.vmware.api.vcenter.vm.device.not_found", new Object[]{hdd.getDiskId(), vmId});
        }
        // Every edited disk must still have its controller. The key is passed as a string because
        // findDevice looks devices up by id string.
        VirtualDevice controller = findDevice(existingDevices,
                String.valueOf(existingHdd.getControllerKey()), VirtualController.class);
        if (controller == null) {
          throw (NotFound) VapiErrorBuilder.build(NotFound.class,
                  "com.vmware.api.vcenter.vm.device.disk.specified_controller_not_found", 
                  new Object[]{hdd.getBusType() });
        }
        VirtualDeviceSpec hardDiskSpec = createHardDiskSpec(existingHdd, hdd);
        diskConfigSpecs.add(hardDiskSpec);
      }
      return diskConfigSpecs;
    }

    private VirtualDeviceSpec createHardDiskSpec(DiskSpec diskSpec, int controllerKey, int unitNumber, DatastorePath vmDsPath) {
      VirtualDisk hdd = createVirtualDisk(controllerKey, diskSpec.getSizeInBytes(), unitNumber);
      VirtualDeviceSpec deviceSpec = createDeviceAddSpec(hdd);
      VirtualDevice.FileBackingInfo backingInfo = createDefaultBacking(diskSpec.isThinProvisioned());
      String vmdkFile = diskSpec.getVmdkFile();
      // With no vmdk file, a new file is created. When a name is given, the file is placed under
      // vmDsPath as name plus ".vmdk". When the name is blank, the file name stays empty from the
      // default backing.
      if (vmdkFile == null) {
        /*
					 * With FileOperation "create", if fileName is blank -
					 * path will be derived from config's diskSpec. If fileName = a file name with
					 * .vmdk extension(absolute path) then it will create
					 * base disk vmdk with passed file name. If fileName =
					 * a file name with out .vmdk extension then it will
					 * create base disk vmdk with passes file name in the
					 * path as config's diskSpec
         */
        // TODO: as of now, if disk name is blank fileName is set to blank, should vmdkFilePath
        // of form [DATASTORE] vmName/vmName.vmdk be used?
        deviceSpec.setFileOperation(VirtualDeviceSpec.FileOperation.create);
        if (StringUtils.isNotBlank(diskSpec.getName())) {
          // vmDsPath may be null only on the edit path, which never reaches this point.
          assert vmDsPath != null;
          String fileName = vmDsPath.toString(diskSpec.getName() + ".vmdk");
          backingInfo.setFileName(fileName);
        }
      } else {
        backingInfo.setFileName(vmdkFile);
      }
      hdd.setBacking(backingInfo);

      String storageProfileId = diskSpec.getStorageProfileId();
      if (storageProfileId != null) {
        deviceSpec.setProfile(new ProfileSpec[]{createProfileSpec(storageProfileId)});
      }
      return deviceSpec;
    }

    private VirtualDevice.FileBackingInfo createDefaultBacking(boolean thinProvisioned) {
      VirtualDisk.FlatVer2BackingInfo flatBackingInfo = new VirtualDisk.FlatVer2BackingInfo();
      // Persistent mode, with thin provisioning taken from the spec.
      flatBackingInfo.setDiskMode("persistent");
      flatBackingInfo.setThinProvisioned(thinProvisioned);
      // TODO: why is fileName blank?
      flatBackingInfo.setFileName("");
      return flatBackingInfo;
    }

    private VirtualDeviceSpec createHardDiskSpec(VirtualDisk hddDevice, DiskSpec diskSpec) {
      //Do a deep copy of the existing disk object.
      VirtualDisk newHdd = (VirtualDisk) diskHelper.copyForEdit(hddDevice);

      /*
       * Hack for a vmodl bug. Hack is needed to load the super
       * class's(OverheadMemory) fields. setCapacityInKB,
       * setCapacityInBytes, setStorageIOAllocation,
       * setVDiskId, setIofilter, setVFlashCacheConfigInfo
       * calls are made for loading the base class's fields.
       * These fields are not considered as part of
       * edit disk operation
       */
      newHdd.setCapacityInKB(hddDevice.getCapacityInKB());
      newHdd.setCapacityInBytes(hddDevice.getCapacityInBytes());
      newHdd.setStorageIOAllocation(hddDevice.getStorageIOAllocation());
      newHdd.setVDiskId(hddDevice.getVDiskId());
      newHdd.setIofilter(hddDevice.getIofilter());
      newHdd.setVFlashCacheConfigInfo(hddDevice.getVFlashCacheConfigInfo());

      VirtualDeviceSpec deviceSpec = diskHelper.createDeviceEditSpec(newHdd);
      // This backing object is the one held by hddDevice, not a copy, so setting its file name
      // below also changes the device in the existing device list before the same object is
      // attached to newHdd.
      VirtualDevice.BackingInfo backingInfo = hddDevice.getBacking();

      if (backingInfo instanceof VirtualDevice.FileBackingInfo) {
        VirtualDevice.FileBackingInfo fileBackingInfo = (VirtualDevice.FileBackingInfo) backingInfo;

        // set vmdkFile in backingInfo only when set in the update spec
        if (diskSpec.getVmdkFile() != null) {
          // TODO: As of now vmdkfile can only be passed as VmdkFileBackingSpec, what should be done if it 
          // is specified other backing types?
          fileBackingInfo.setFileName(diskSpec.getVmdkFile());
        }
        newHdd.setBacking(backingInfo);
      } else {
        // TODO: Package Private Classes
        // SeSparseBackingInfo 
        // RawDiskMappingVer1BackingInfo Checks for this.
        // Should always be of type VirtualDevice.FileBackingInfo, handle error conditions
      }
      String storageProfileId = diskSpec.getStorageProfileId();
      if (storageProfileId != null) {
        deviceSpec.setProfile(new ProfileSpec[]{createProfileSpec(storageProfileId)});
      }
      return deviceSpec;
    }

    /**
     * A null id gives null. An empty id gives an EmptyProfileSpec. Any other id gives a
     * DefinedProfileSpec for that id.
     */
    public ProfileSpec createProfileSpec(String profileId) {
      if (profileId == null) {
        return null;
      } else if ("".equals(profileId)) {
        return new EmptyProfileSpec();
      } else {
        return new DefinedProfileSpec(profileId, null, null);
      }
    }

    private VirtualDisk createVirtualDisk(int controllerKey, Long sizeInBytes, int deviceNumber) {
      VirtualDisk hdd = new VirtualDisk();

      //generate new negative key, not greater than the key seed
      hdd.setKey(getNewKey(this.keySeed, assignedKeys));
      hdd.setControllerKey(controllerKey);
      hdd.setUnitNumber(deviceNumber);
      if (sizeInBytes != null) {
        // The KB value uses integer division and truncates. For example, 10737418240 bytes gives
        // 10485760 KB, while 1500 bytes gives 1 KB.
        hdd.setCapacityInKB(sizeInBytes / 1024);
        hdd.setCapacityInBytes(sizeInBytes);
      }
      return hdd;
    }

    // TODO: move this out to DeviceHelper class, also can be wrapped around
    // getNextKey() and use the current way of storing state between calls.
    /**
     * Generate a negative key for a virtual hardware device (e.g. disk, NIC)
     * being added to the configuration. Starting from the key seed, the first
     * key not yet assigned is taken and recorded in the assigned keys.
     *
     * @param keySeed The key seed.
     * @param assignedKeys Set of assigned keys.
     * @return A new key.
     */
    private int getNewKey(int keySeed, Set<Integer> assignedKeys) {
      // For example, with -2000 and -2001 already assigned this returns -2002. Assigned keys are
      // tracked per creator, so two creators can hand out the same key.
      int newKey = keySeed;
      //TODO: exception?
      assert newKey < 0 : "newKey is non-negative";
      // Counting down from Integer.MIN_VALUE would wrap to a positive key. Only the assertion,
      // when enabled, detects that.
      while (assignedKeys.contains(newKey)) {
        newKey--;
      }
      assert newKey < 0 : "found newKey is non-negative";
      assignedKeys.add(newKey);
      return newKey;
    }

  }

  /**
   * Construct the device add config spec for disks for create spec. If creatSpec has no disks, then one disk with recommended size from
   * Guest OS ConfigOption is constructed. If ScsiAdapter or SataAdapter is specified, then disks will use that controller and New
   * Controller of that type will not be created. If ScsiAdapter or SataAdapter is not
   * specified and there are no free slots for the disks, then recommended gos controller type &
   * number is used to create controller and then disks are added to them.
   *
   * @param vmId the VM id.
   * @param datastoreName the datastore of the VM.
   * @param hardwareSpecList list of hardware devices already constructed.
   * @param vmSpec the VM create spec.
   * @param configOption config options for Guest OS.
   * @param vimGuestOsId vim string defining guest os.
   * @return the controller and disk device specs to add.
   */
  public List<VirtualDeviceSpec> createDiskDeviceAddConfigSpecForVmCreate(String vmId, String datastoreName,
          List<VirtualDeviceSpec> hardwareSpecList, VMTypes.CreateSpec vmSpec, ConfigOption configOption, String vimGuestOsId) {
    boolean addDefaultBlankDisk = false;
    List<DiskTypes.CreateSpec> diskSpecs = vmSpec.getDisks();
    // A null disk list means one default disk of the recommended size, while an empty list means
    // no disks.
    if (diskSpecs == null) {
      diskSpecs = new ArrayList<>();
      DiskTypes.CreateSpec diskSpec = new DiskTypes.CreateSpec();
      DiskTypes.VmdkCreateSpec vmdkSpec = new DiskTypes.VmdkCreateSpec();
      diskSpec.setNewVmdk(vmdkSpec);
      diskSpecs.add(diskSpec);
      addDefaultBlankDisk = true;
    }

    // This only fills capacities that are null and leaves explicit sizes as given. It throws
    // Unsupported when a capacity must be filled and the guest OS has no descriptor.
    setRecommendedDiskSizeInBytes(diskSpecs, configOption, vimGuestOsId);
    // If user didn't specify any disks and recommended disk size is 0 or unlimited, then
    // don't create a disk
    if (addDefaultBlankDisk && (diskSpecs.get(0).getNewVmdk().getCapacity() == null
            || diskSpecs.get(0).getNewVmdk().getCapacity() == 0)) {
      diskSpecs.clear();
    }
    if (diskSpecs.isEmpty()) {
      // This returns the shared immutable empty list, so callers must not add to it.
      return Collections.EMPTY_LIST;
    }
    DatastorePath vmDsPath = getDatastorePathForVmCreate(datastoreName);

    // The devices come from the specs built so far, so controllers made earlier in this VM create
    // count as available slots.
    VirtualDevice[] existingDeviceList = getDeviceFromDeviceSpec(hardwareSpecList);

    try {
      return createDiskDeviceAddConfigSpec(vmId, vmDsPath, existingDeviceList, diskSpecs, configOption, vimGuestOsId);
    } catch (UnableToAllocateResource e) {
      // Only a no_free_slot failure leads to adding controllers. Any other allocation failure is
      // rethrown unchanged.
      if (e.getMessages().get(0).getId().equals("com.vmware.api.vcenter.vm.device.disk.no_free_slot")) {
        logger.debug("Trying to add Guest OS recommended disk controllers.");
        // The number of disks is passed along as the number of devices the controllers must hold.
        List<VirtualDeviceSpec> controllerSpecs = createRecommendedDiskControllerAddSpec(
                diskSpecs, existingDeviceList, configOption, vimGuestOsId);
        if (controllerSpecs.isEmpty()) {
          throw e;
        } else if (vmSpec.getScsiAdapters() == null && controllerSpecs.get(0).getDevice() instanceof VirtualSCSIController
                || vmSpec.getSataAdapters() == null && controllerSpecs.get(0).getDevice() instanceof VirtualSATAController) {
          // recalculate existing devices and use them to construct hdd devices.
          List<VirtualDeviceSpec> newHardwareSpecList = new ArrayList<>(hardwareSpecList);
          newHardwareSpecList.addAll(controllerSpecs);
          // Rebuild the device list with the new controllers so the retry can place disks on them.
          // Each retry uses a fresh creator, so keys start again at the seed.
          existingDeviceList = getDeviceFromDeviceSpec(newHardwareSpecList);
          List<VirtualDeviceSpec> diskDeviceSpecs = createDiskDeviceAddConfigSpec(vmId, vmDsPath, existingDeviceList, diskSpecs, configOption, vimGuestOsId);
          // Controller specs come before the disk specs that refer to them in the returned list.
          controllerSpecs.addAll(diskDeviceSpecs);
          return controllerSpecs;
        }
      }
      throw e;
    }
  }

  public List<VirtualDeviceSpec> createDiskDeviceAddConfigSpecForDiskCreate(String vmId,
          String vmPathName, VirtualDevice[] existingDeviceList, List<DiskTypes.CreateSpec> diskSpecs, ConfigOption configOption,
          String vimGuestOsId) {
    DatastorePath vmDsPath = getDatastorePathForDiskCreate(vmPathName);
    return createDiskDeviceAddConfigSpec(vmId, vmDsPath, existingDeviceList, diskSpecs, configOption, vimGuestOsId);
  }

  /**
   * Construct the device add config spec.
   *
   * @param vmId the VM id.
   * @param vmDsPath the datastore path new disk files are placed in.
   * @param existingDeviceList list of devices already constructed.
   * @param diskSpecs the disks to add.
   * @param configOption config options for Guest OS.
   * @param vimGuestOsId vim string defining guest os.
   * @return the disk device specs to add.
   */
  public List<VirtualDeviceSpec> createDiskDeviceAddConfigSpec(String vmId,
          DatastorePath vmDsPath,
          VirtualDevice[] existingDeviceList,
          List<DiskTypes.CreateSpec> diskSpecs,
          ConfigOption configOption, String vimGuestOsId) {
    DiskTypes.HostBusAdapterType recommendedHostBusAdapterType = getRecommendedHostBusAdapterType(configOption, vimGuestOsId);
    List<DiskSpec> addDisks = new ArrayList<>();
    for (DiskTypes.CreateSpec diskCreateSpec : diskSpecs) {
      // This writes the recommended type into the caller's spec. The type may itself be null when
      // the config option is missing or the recommended controller is not IDE, SCSI or SATA.
      if (diskCreateSpec.getType() == null) {
        diskCreateSpec.setType(recommendedHostBusAdapterType);
      }
      DiskSpec diskSpec = new DiskSpec(diskCreateSpec);
      addDisks.add(diskSpec);
    }

    logger.debug("disks to add = {}", addDisks);
    VirtualDiskConfigCreator config = new VirtualDiskConfigCreator(
            this, vmId, vmDsPath, existingDeviceList,
            DISK_DEVICE_CREATE_KEY, Collections.emptyList(), addDisks);
    List<VirtualDeviceSpec> deviceSpecList = config.create();
    logger.trace("constructed add disk vim.deviceSpecList={}", deviceSpecList);
    return deviceSpecList;
  }

  public List<VirtualDeviceSpec> createDiskDeviceEditSpec(String vmId,
          VirtualDevice[] devices, List<String> diskIds, List<DiskTypes.UpdateSpec> diskSpecs) {
    List<DiskSpec> editDisks = new ArrayList<>();
    Iterator<DiskTypes.UpdateSpec> itr = diskSpecs == null ? null : diskSpecs.iterator();
    // Ids and update specs are paired by position. Fewer specs than ids throws
    // NoSuchElementException, and extra specs are ignored.
    for (String diskId : diskIds) {
      DiskTypes.UpdateSpec diskSpec = itr == null ? new DiskTypes.UpdateSpec() : itr.next();
      editDisks.add(new DiskSpec(diskId, diskSpec));
    }

    logger.debug("disks to update = {}", diskSpecs);
    VirtualDiskConfigCreator config = new VirtualDiskConfigCreator(
            this, vmId, null, devices,
            DISK_DEVICE_CREATE_KEY, editDisks, Collections.emptyList());
    List<VirtualDeviceSpec> deviceSpecList = config.create();
    logger.trace("constructed update disk vim.deviceSpecList={}", deviceSpecList);
    return deviceSpecList;
  }

  /**
   * Get the disk backing info (vmdk file name) from disk device
   *
   * @param disk The disk device
   * @return Disk backing info
   */
  private DiskTypes.BackingInfo getDiskBacking(VirtualDevice disk) {
    VirtualDevice.BackingInfo backing = disk.getBacking();
    // All three of these backing kinds carry a file name and are reported as VMDK_FILE. Any other
    // backing kind is reported as unknown with no file.
    if (backing instanceof VirtualDisk.FlatVer2BackingInfo
            || backing instanceof VirtualDisk.SeSparseBackingInfo
            || backing instanceof VirtualDisk.RawDiskMappingVer1BackingInfo) {
      VirtualDevice.FileBackingInfo backingInfo = (VirtualDevice.FileBackingInfo) backing;

      DiskTypes.BackingInfo diskBackingInfo = new DiskTypes.BackingInfo();
      diskBackingInfo.setType(DiskTypes.BackingType.VMDK_FILE);
      diskBackingInfo.setVmdkFile(backingInfo.getFileName());
      return diskBackingInfo;
    } else {
      logger.warn("Unexpected backing {}", backing);
      DiskTypes.BackingInfo diskBackingInfo = new DiskTypes.BackingInfo();
      diskBackingInfo.setType(DiskTypes.BackingType.valueOf(DiskTypes.BackingType.Values._UNKNOWN.name()));
      return diskBackingInfo;
    }
  }

  /**
   * Get the map of disk settings by disk device key. The map is keyed by disk
   * device key.
   *
   */
  public Map<String, DiskTypes.Info> getDisks(VirtualDevice[] devices) {
    List<VirtualDisk> diskDevices = new ArrayList<>();
    for (VirtualDevice device : devices) {
      if (device instanceof VirtualDisk) {
        diskDevices.add((VirtualDisk) device);
      }
    }
    return getDisks(diskDevices, devices);
  }

  private Map<String, DiskTypes.Info> getDisks(List<VirtualDisk> diskDevices, VirtualDevice[] devices) {
    HashMap<String, DiskTypes.Info> diskMap = new HashMap<>();
    for (VirtualDisk diskDevice : diskDevices) {
      DiskTypes.Info diskInfo = getDiskInfo(devices, diskDevice);
      // The map is keyed by the device key as a string, which is the same id findDiskById accepts.
      String key = String.valueOf(diskDevice.getKey());
      diskMap.put(key, diskInfo);
    }
    return diskMap;
  }

  /**
   * Get the disk settings from the disk device.
   *
   */
  private DiskTypes.Info getDiskInfo(VirtualDevice[] devices, VirtualDisk diskDevice) {
    DiskTypes.Info diskInfo = new DiskTypes.Info();
    diskInfo.setLabel(diskDevice.getDeviceInfo().getLabel());
    populateTypeAndAddress(diskInfo, devices, diskDevice);
    diskInfo.setBacking(getDiskBacking(diskDevice));
    // A capacity of 0 is reported as unset
    Long capacity = diskDevice.getCapacityInBytes() == 0L ? null : diskDevice.getCapacityInBytes();
    diskInfo.setCapacity(capacity);

    return diskInfo;
  }

  private void populateTypeAndAddress(DiskTypes.Info diskInfo, VirtualDevice[] devices, VirtualDevice diskDevice) {
    VirtualController controller = findController(devices, diskDevice.getControllerKey());
    if (controller == null) {
      logger.error("Cannot find controller of disk device {}", diskDevice);
      // fatal error since a disk always reside on a particular controller
      throw (NotFound) VapiErrorBuilder.build(NotFound.class,
              "com.vmware.api.vcenter.vm.device.disk.controller_not_found",
              new Object[]{String.valueOf(diskDevice.getKey())});
    }
    DiskTypes.HostBusAdapterType controllerType = getHostBusAdapterType(controller);
    switch (controllerType.getEnumValue()) {
      case IDE:
        diskInfo.setType(DiskTypes.HostBusAdapterType.IDE);
        IdeAddressInfo ideAddressInfo = new IdeAddressInfo();
        // Bus 0 reads as primary and unit 0 as master, the reverse of the mapping used when
        // creating a disk.
        ideAddressInfo.setPrimary(controller.getBusNumber() == 0);
        ideAddressInfo.setMaster(diskDevice.getUnitNumber() == 0);
        diskInfo.setIde(ideAddressInfo);
        break;
      case SCSI:
        diskInfo.setType(DiskTypes.HostBusAdapterType.SCSI);
        ScsiAddressInfo scsiAddressInfo = new ScsiAddressInfo();
        scsiAddressInfo.setBus(controller.getBusNumber());
        scsiAddressInfo.setUnit(diskDevice.getUnitNumber());
        diskInfo.setScsi(scsiAddressInfo);
        break;
      case SATA:
        diskInfo.setType(DiskTypes.HostBusAdapterType.SATA);
        SataAddressInfo sataAddressInfo = new SataAddressInfo();
        sataAddressInfo.setBus(controller.getBusNumber());
        sataAddressInfo.setUnit(diskDevice.getUnitNumber());
        diskInfo.setSata(sataAddressInfo);
        break;
      default:
        // For an unknown controller kind, the type and address stay unset.
        logger.warn("Unknown disk controller type encounted: {}", controller.getClass().getName());
    }
  }

  /**
   * Find the hard disk device with the given disk id. If the disk id is not found,
   * null is returned.
   *
   * @param devices The devices to search.
   * @param diskId The disk id.
   * @return The hard disk device.
   */
  public VirtualDisk findDiskById(VirtualDevice[] devices, String diskId) {
    return (VirtualDisk) findDevice(devices, diskId, VirtualDisk.class);
  }

  /**
   * Get the disk settings of the specified disk (by disk id).
   *
   */
  public DiskTypes.Info getDiskInfo(VirtualDevice[] devices, String diskId, String vmId) {
    VirtualDisk disk = findDiskById(devices, diskId);
    if (disk == null) {
      // The disk id may no longer be valid when get_info is invoked
      throw (NotFound) VapiErrorBuilder.build(NotFound.class,
              "com.vmware.api.vcenter.vm.device.not_found",
              new Object[]{diskId, vmId});
    }
    return getDiskInfo(devices, disk);
  }

  /**
   * Get disk summary associated with the VM.
   */
  public List<DiskTypes.Summary> listDisk(VirtualDevice[] devices) {
    List<DiskTypes.Summary> diskSummaryList = new ArrayList<>();
    for (VirtualDevice device : devices) {
      if (device instanceof VirtualDisk) {
        String key = String.valueOf(device.getKey());
        diskSummaryList.add(new DiskTypes.Summary.Builder(key).build());
      }
    }
    return diskSummaryList;
  }

  /**
   * Check whether the controller is of the given host bus adapter type.
   *
   */
  @Override
  public boolean isMatchingHostBusAdapterType(DiskTypes.HostBusAdapterType hbatype, VirtualController controller) {
    // && binds before ||. SCSI matches any VirtualSCSIController, while SATA matches only AHCI
    // controllers.
    return DiskTypes.HostBusAdapterType.IDE.equals(hbatype)
            && controller instanceof VirtualIDEController
            || DiskTypes.HostBusAdapterType.SCSI.equals(hbatype)
            && controller instanceof VirtualSCSIController
            || DiskTypes.HostBusAdapterType.SATA.equals(hbatype)
            && controller instanceof VirtualAHCIController;

  }

  @Override
  public int[] getPossibleUnitNumbers(VirtualController controller, long unitNumber) {
    DiskTypes.HostBusAdapterType controllerType = getHostBusAdapterType(controller);
    // This stays null for controllers of unknown type.
    int[] possibleUnitNumbers = null;
    if (DiskTypes.HostBusAdapterType.IDE.equals(controllerType)) {
      possibleUnitNumbers = getPossibleIDEUnitNumbers();
    } else if (DiskTypes.HostBusAdapterType.SCSI.equals(controllerType)) {
      possibleUnitNumbers = getPossibleScsiUnitNumbers();
    } else if (DiskTypes.HostBusAdapterType.SATA.equals(controllerType)) {
      possibleUnitNumbers = getPossibleSataUnitNumbers();
    }
    return possibleUnitNumbers;
  }

  /**
   * Use recommended disk size in Create Spec
   *
   * @param createSpecList The create spec list
   * @param configOption The config option holding the guest os descriptors
   * @param vimGuestOsId The vim string defining the guest OS
   */
  public void setRecommendedDiskSizeInBytes(List<DiskTypes.CreateSpec> createSpecList, ConfigOption configOption, String vimGuestOsId) {
    if (createSpecList == null || createSpecList.isEmpty()) {
      return;
    }

    // Get Guest OS recommended disk size
    // Recommended Disk Size can be set to Unlimited, in which case the recommendedDiskSizeMB value will be -1
    GuestOsDescriptor guestOsDescriptor = getGuestOsDescriptor(configOption, vimGuestOsId);
    // Example: a recommendation of 16384 MB gives 17179869184 bytes. An unlimited recommendation
    // of -1 gives -1048576, which is negative.
    long recommendedDiskSizeInBytes = 0;
    if (guestOsDescriptor != null) {
      // Unit conversion from MB to Bytes
      recommendedDiskSizeInBytes = guestOsDescriptor.getRecommendedDiskSizeMB() * 1024L * 1024L;
      logger.trace("Got Guest OS recommended disk size in byte {} for GuestOsId {}", recommendedDiskSizeInBytes, vimGuestOsId);
    }
    // A missing descriptor is rejected when a capacity must be filled. A negative value means
    // unlimited and leaves all capacities unset.
    if (recommendedDiskSizeInBytes < 0) {
      // recommended Disk Size is Unlimited.
      return;
    }

    for (DiskTypes.CreateSpec createSpec : createSpecList) {
      DiskTypes.VmdkCreateSpec vmdkCreateSpec = createSpec.getNewVmdk();
      if (vmdkCreateSpec != null && vmdkCreateSpec.getCapacity() == null) {
        if (guestOsDescriptor == null) {
          GuestOS guestOs = vmHelper.toGuestOsType(vimGuestOsId);
          throw (Unsupported) VapiErrorBuilder.build(Unsupported.class,
                  "com.vmware.api.vcenter.vm.device.disk.unsupported_gos_get_disk_size", new Object[]{guestOs.name()});
        }
        vmdkCreateSpec.setCapacity(recommendedDiskSizeInBytes);
      }
    }
  }

  /**
   * Get the HostBusAdapterType, Recommend Disk Controller Type can be IDE, SCSI.Type or SATA.type.
   *
   * @param configOption The config option holding the guest os descriptors
   * @param vimGuestOsId The vim string defining the guest OS
   * @return DiskTypes.HostBusAdapterType
   */
  private DiskTypes.HostBusAdapterType getRecommendedHostBusAdapterType(ConfigOption configOption, String vimGuestOsId) {
    TypeName controllerType = getRecommendedDiskControllerType(configOption, vimGuestOsId);
    if (isIdeType(controllerType)) {
      return DiskTypes.HostBusAdapterType.IDE;
    }
    ScsiTypes.Type scsiType = getScsiType(controllerType);
    if (scsiType != null) {
      return DiskTypes.HostBusAdapterType.SCSI;
    }
    SataTypes.Type sataType = getSataType(controllerType);
    if (sataType != null) {
      return DiskTypes.HostBusAdapterType.SATA;
    }
    return null;
  }

  /**
   * Construct the device add controller config spec from Guest OS Descriptor.
   *
   * @param diskSpecs the disks that need controllers.
   * @param existingDevices list of devices already constructed.
   * @param configOption config options for Guest OS.
   * @param vimGuestOsId vim string defining guest os.
   * @return the controller device specs to add.
   */
  private List<VirtualDeviceSpec> createRecommendedDiskControllerAddSpec(List<DiskTypes.CreateSpec> diskSpecs,
          VirtualDevice[] existingDevices, ConfigOption configOption, String vimGuestOsId) {
    TypeName controllerType = getRecommendedDiskControllerType(configOption, vimGuestOsId);
    int numOfDevices = diskSpecs.size();
    return createControllerAddSpec(controllerType, numOfDevices,
            existingDevices, configOption, scsiHelper, sataHelper);
  }

  /**
   * Get the Recommended Controller Type. For eg, BUS_LOGIC, PVSCSI, LSI_LOGIC_SAS, VIRTUAL_IDE, VIRTUAL_AHCI, etc from Guest OS
   * Descriptor
   *
   * @param configOption The config option holding the guest os descriptors
   * @param vimGuestOsId The vim string defining the guest OS
   * @return the recommended controller type, or null without config option or guest os id
   */
  private TypeName getRecommendedDiskControllerType(ConfigOption configOption, String vimGuestOsId) {
    // Both a null config option and an empty guest OS id give null, which callers turn into a null
    // adapter type.
    if (configOption == null || vimGuestOsId.isEmpty()) {
      return null;
    }

    // Get Recommended Disk Controller Type based on the GOS descriptor
    TypeName recommendedDiskControllerType = null;
    // The first descriptor with a matching id wins.
    for (GuestOsDescriptor guestOsDescriptor : configOption.getGuestOSDescriptor()) {
      if (vimGuestOsId.equals(guestOsDescriptor.getId())) {
        recommendedDiskControllerType = guestOsDescriptor.getRecommendedDiskController();
        logger.trace("Got Guest OS recommended disk controller type {} for GuestOsId {}", recommendedDiskControllerType,
                vimGuestOsId);
        break;
      }
    }
    // Reached both when no descriptor matches and when the matching one has no recommended
    // controller.
    if (recommendedDiskControllerType == null) {
      GuestOS guestOs = vmHelper.toGuestOsType(vimGuestOsId);
      throw (Unsupported) VapiErrorBuilder.build(Unsupported.class,
              "com.vmware.api.vcenter.vm.device.disk.unsupported_gos_get_host_bus_adapter_type", new Object[]{guestOs.name()});
    }
    return recommendedDiskControllerType;
  }

  /**
   * Finds a virtual device in the given list of virtual devices that follows the current deviceSpec.
   *
   */
  public VirtualDevice findStorageDevice(VirtualDevice[] devices, VirtualDeviceSpec deviceSpec) {
    return findStorageDevice(devices, deviceSpec, this);
  }

  public static DatastorePath getDatastorePathForVmCreate(String datastoreName) {
    // The path component is empty, so new disk names are joined directly onto the datastore.
    return new DatastorePath(datastoreName, "");
  }

  public static DatastorePath getDatastorePathForDiskCreate(String vmPathName) {
    try {
      // New disks go in the same directory as the given path.
      return DatastorePath.parse(vmPathName).dirname();
    } catch (DatastorePath.MalformedDatastorePath e) {
      // A path that cannot be parsed is reported as a generic error naming the path.
      throw VapiErrorBuilder.build(com.vmware.vapi.std.errors.Error.class,
              "com.vmware.api.vcenter.vm.device.disk.malformed_vm_path_name", new Object[]{vmPathName});
    }
  }

}
