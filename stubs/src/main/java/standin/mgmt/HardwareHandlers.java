/* Stand-in for the management server (the program that commands other machines is not rebuilt):
 * what a reconfigure does to a virtual machine's hardware and devices. */
package standin.mgmt;

import com.vmware.vim.binding.vim.Description;
import com.vmware.vim.binding.vim.VirtualMachine.PowerState;
import com.vmware.vim.binding.vim.fault.InvalidPowerState;
import com.vmware.vim.binding.vim.fault.ResourceInUse;
import com.vmware.vim.binding.vim.vm.BootOptions;
import com.vmware.vim.binding.vim.vm.ConfigInfo;
import com.vmware.vim.binding.vim.vm.ConfigSpec;
import com.vmware.vim.binding.vim.vm.RuntimeInfo;
import com.vmware.vim.binding.vim.vm.ScheduledHardwareUpgradeInfo;
import com.vmware.vim.binding.vim.vm.device.VirtualCdrom;
import com.vmware.vim.binding.vim.vm.device.VirtualController;
import com.vmware.vim.binding.vim.vm.device.VirtualDevice;
import com.vmware.vim.binding.vim.vm.device.VirtualDeviceSpec;
import com.vmware.vim.binding.vim.vm.device.VirtualDisk;
import com.vmware.vim.binding.vim.vm.device.VirtualEthernetCard;
import com.vmware.vim.binding.vim.vm.device.VirtualFloppy;
import com.vmware.vim.binding.vim.vm.device.VirtualIDEController;
import com.vmware.vim.binding.vim.vm.device.VirtualNVMEController;
import com.vmware.vim.binding.vim.vm.device.VirtualParallelPort;
import com.vmware.vim.binding.vim.vm.device.VirtualSATAController;
import com.vmware.vim.binding.vim.vm.device.VirtualSCSIController;
import com.vmware.vim.binding.vim.vm.device.VirtualSerialPort;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Reconfigure as the server does it around {@link VmHandlers#reconfigure}: added devices get a
 * label, a connection state, a MAC address and a bus of their own, edited ones keep what the edit
 * leaves unset, controllers and hot-plug switches change only while the VM is off, a controller goes
 * only without devices on it, boot and tools settings are merged into the current ones, a value
 * outside its enumeration is refused, and a scheduled hardware upgrade is pending.
 */
final class HardwareHandlers {
   /** The next generated MAC address, below those of the inventory file. */
   private static final AtomicInteger MAC_COUNTER = new AtomicInteger(0x8f0000);

   private HardwareHandlers() {
   }

   /** Registers after {@link VmHandlers}, whose reconfigure it wraps. */
   static void register(Dispatcher d) {
      d.on("VirtualMachine", "reconfigure", c -> c.ms.tasks.start(c, () -> {
         Inventory.MObj vm = VmHandlers.existing(c);
         ConfigSpec spec = (ConfigSpec) c.arg(0);
         prepare(c.ms.inventory, vm, spec);
         VmHandlers.reconfigure(c.ms, vm, spec);
         return null;
      }));
   }

   private static PowerState powerState(Inventory.MObj vm) {
      return ((RuntimeInfo) vm.props.get("runtime")).powerState;
   }

   private static InvalidPowerState notOff(Inventory.MObj vm) {
      return VmHandlers.invalidPowerState(powerState(vm), PowerState.poweredOff);
   }

   static void prepare(Inventory inventory, Inventory.MObj vm, ConfigSpec spec) {
      ConfigInfo config = (ConfigInfo) vm.props.get("config");
      boolean on = powerState(vm) == PowerState.poweredOn;
      if (on && (changes(spec.cpuHotAddEnabled, config.cpuHotAddEnabled)
            || changes(spec.cpuHotRemoveEnabled, config.cpuHotRemoveEnabled)
            || changes(spec.memoryHotAddEnabled, config.memoryHotAddEnabled))) {
         throw notOff(vm);
      }
      VirtualDevice[] devices = config.hardware.device == null ? new VirtualDevice[0] : config.hardware.device;
      int added = 0;
      for (VirtualDeviceSpec change : spec.deviceChange == null ? new VirtualDeviceSpec[0] : spec.deviceChange) {
         VirtualDevice device = change.device;
         if (device == null || change.operation == null) {
            continue;
         }
         if (on && device instanceof VirtualController && change.operation != VirtualDeviceSpec.Operation.add) {
            throw notOff(vm);
         }
         if (device instanceof VirtualController && change.operation == VirtualDeviceSpec.Operation.remove) {
            inUse(device, devices, spec.deviceChange);
         }
         if (device.backing instanceof VirtualEthernetCard.NetworkBackingInfo) {
            network(inventory, (VirtualEthernetCard.NetworkBackingInfo) device.backing);
         }
         if (change.operation == VirtualDeviceSpec.Operation.add) {
            completeNew(device, on);
            checkBus(device, devices, spec.deviceChange);
            VirtualDevice.BackingInfo backing = device.backing;
            if (change.fileOperation == null && device instanceof VirtualDisk
                  && backing instanceof VirtualDevice.FileBackingInfo) {
               // If no disk in the inventory uses this file, the new disk keeps the capacity it
               // came with; the real server takes the size from the disk file on the datastore.
               existingFile(inventory, (VirtualDisk) device, ((VirtualDevice.FileBackingInfo) backing).fileName);
            }
            if (change.fileOperation == VirtualDeviceSpec.FileOperation.create
                  && backing instanceof VirtualDevice.FileBackingInfo
                  && "".equals(((VirtualDevice.FileBackingInfo) backing).fileName)) {
               // a blank name: a new file in the VM's own folder, named when the device has its key
               String vmx = config.files.vmPathName;
               ((VirtualDevice.FileBackingInfo) backing).fileName = vmx.substring(0, vmx.indexOf(']') + 1);
            }
         }
         if (change.operation == VirtualDeviceSpec.Operation.add && device.deviceInfo == null) {
            device.deviceInfo = label(device, devices, spec.deviceChange, added++);
         } else if (change.operation == VirtualDeviceSpec.Operation.edit) {
            for (VirtualDevice d : devices) {
               if (d.key == device.key && d.getClass() == device.getClass()) {
                  if (device instanceof VirtualDisk && ((VirtualDisk) device).capacityInBytes == null) {
                     VirtualDisk disk = (VirtualDisk) device;
                     disk.capacityInKB = disk.capacityInKB == 0 ? ((VirtualDisk) d).capacityInKB : disk.capacityInKB;
                     disk.capacityInBytes = disk.capacityInKB * 1024;
                  }
                  merged(device, d);
               }
            }
         }
      }
      for (VirtualDeviceSpec change : spec.deviceChange == null ? new VirtualDeviceSpec[0] : spec.deviceChange) {
         if (change.device instanceof VirtualDisk) {
            VirtualDisk disk = (VirtualDisk) change.device;
            disk.capacityInKB = disk.capacityInBytes != null ? disk.capacityInBytes / 1024 : disk.capacityInKB;
            disk.capacityInBytes = disk.capacityInKB * 1024;
         }
      }
      if (spec.bootOptions != null && spec.bootOptions.bootOrder != null) {
         for (BootOptions.BootableDevice boot : spec.bootOptions.bootOrder) {
            if (boot instanceof BootOptions.BootableDiskDevice && !hasKey(devices, ((BootOptions.BootableDiskDevice) boot).deviceKey)
                  || boot instanceof BootOptions.BootableEthernetDevice
                  && !hasKey(devices, ((BootOptions.BootableEthernetDevice) boot).deviceKey)) {
               throw VmHandlers.invalidArgument("configSpec.bootOptions.bootOrder");
            }
         }
      }
      spec.bootOptions = merged(spec.bootOptions, config.bootOptions);
      spec.tools = merged(spec.tools, config.tools);
      ScheduledHardwareUpgradeInfo upgrade = spec.scheduledHardwareUpgradeInfo;
      if (upgrade != null) {
         // The upgrade policy is the only enumerated value in the spec that this stub checks; a
         // real server also refuses out-of-range values for the spec's other enumerated settings.
         enumerated(upgrade.upgradePolicy, ScheduledHardwareUpgradeInfo.HardwareUpgradePolicy.values(),
               "configSpec.scheduledHardwareUpgradeInfo.upgradePolicy");
         upgrade.scheduledHardwareUpgradeStatus =
               upgrade.upgradePolicy == null || "never".equals(upgrade.upgradePolicy) ? "none" : "pending";
      }
   }

   /**
    * What the server fills in on a new device: a connection state where the device can connect
    * (connected as it starts when the VM is on), a generated MAC address, the SCSI controller's own
    * unit.
    */
   private static void completeNew(VirtualDevice device, boolean on) {
      if (device.connectable == null && (device instanceof VirtualCdrom || device instanceof VirtualFloppy
            || device instanceof VirtualEthernetCard || device instanceof VirtualSerialPort
            || device instanceof VirtualParallelPort)) {
         device.connectable = new VirtualDevice.ConnectInfo();
      }
      if (device.connectable != null) {
         device.connectable.connected = on && device.connectable.startConnected;
      }
      if (device instanceof VirtualEthernetCard && ((VirtualEthernetCard) device).macAddress == null) {
         VirtualEthernetCard nic = (VirtualEthernetCard) device;
         nic.addressType = nic.addressType == null ? "generated" : nic.addressType;
         nic.macAddress = String.format("00:50:56:%02x:%02x:%02x", MAC_COUNTER.get() >> 16 & 0xff,
               MAC_COUNTER.get() >> 8 & 0xff, MAC_COUNTER.getAndIncrement() & 0xff);
      }
      if (device instanceof VirtualSCSIController && ((VirtualSCSIController) device).scsiCtlrUnitNumber == null) {
         ((VirtualSCSIController) device).scsiCtlrUnitNumber = 7;
      }
   }

   private static boolean hasKey(VirtualDevice[] devices, int key) {
      for (VirtualDevice d : devices) {
         if (d.key == key) {
            return true;
         }
      }
      return false;
   }

   /** A standard port group is named by its network's name; the server finds the network. */
   private static void network(Inventory inventory, VirtualEthernetCard.NetworkBackingInfo backing) {
      for (Inventory.MObj obj : inventory.all()) {
         if (backing.network == null && obj.type.equals("Network") && obj.props.get("name").equals(backing.deviceName)) {
            backing.network = obj.ref();
         }
      }
      if (backing.network == null) {
         throw VmHandlers.invalidArgument("configSpec.deviceChange.device.backing.deviceName");
      }
   }

   /** A disk of an existing file has the size of that file, as another disk of it tells. */
   private static void existingFile(Inventory inventory, VirtualDisk disk, String fileName) {
      for (Inventory.MObj obj : inventory.all()) {
         Object config = obj.props.get("config");
         VirtualDevice[] devices = config instanceof ConfigInfo && ((ConfigInfo) config).hardware != null
               ? ((ConfigInfo) config).hardware.device : null;
         for (VirtualDevice d : devices == null ? new VirtualDevice[0] : devices) {
            if (d instanceof VirtualDisk && d.backing instanceof VirtualDevice.FileBackingInfo
                  && fileName.equals(((VirtualDevice.FileBackingInfo) d.backing).fileName)) {
               disk.capacityInKB = ((VirtualDisk) d).capacityInKB;
               disk.capacityInBytes = null;
            }
         }
      }
   }

   /** A controller is removed only with the devices on it. */
   private static void inUse(VirtualDevice controller, VirtualDevice[] devices, VirtualDeviceSpec[] changes) {
      for (VirtualDevice d : devices) {
         boolean removed = false;
         for (VirtualDeviceSpec change : changes) {
            removed |= change.operation == VirtualDeviceSpec.Operation.remove && change.device != null
                  && change.device.key == d.key;
         }
         if (!removed && d.controllerKey != null && d.controllerKey == controller.key) {
            ResourceInUse fault = new ResourceInUse();
            fault.setName(controller.deviceInfo == null ? String.valueOf(controller.key) : controller.deviceInfo.getLabel());
            throw fault;
         }
      }
   }

   /** A new controller needs a bus number no other controller of its kind has. */
   private static void checkBus(VirtualDevice device, VirtualDevice[] devices, VirtualDeviceSpec[] changes) {
      if (!(device instanceof VirtualController)) {
         return;
      }
      List<VirtualDevice> others = new ArrayList<>(Arrays.asList(devices));
      for (VirtualDeviceSpec change : changes) {
         if (change.device != device && change.operation == VirtualDeviceSpec.Operation.add) {
            others.add(change.device);
         }
      }
      for (VirtualDevice other : others) {
         if (other instanceof VirtualController && bus(other) == bus(device)
               && ((VirtualController) other).busNumber == ((VirtualController) device).busNumber) {
            throw VmHandlers.invalidArgument("configSpec.deviceChange.device.busNumber");
         }
      }
   }

   private static Class<?> bus(VirtualDevice controller) {
      for (Class<?> kind : new Class<?>[] { VirtualSCSIController.class, VirtualSATAController.class,
            VirtualNVMEController.class, VirtualIDEController.class }) {
         if (kind.isInstance(controller)) {
            return kind;
         }
      }
      return controller.getClass();
   }

   /** A value set from an enumeration is one of its values, or the server refuses the call. */
   private static void enumerated(String value, Enum<?>[] values, String property) {
      if (value != null && Arrays.stream(values).noneMatch(v -> v.name().equals(value))) {
         throw VmHandlers.invalidArgument(property);
      }
   }

   private static boolean changes(Boolean wanted, Boolean current) {
      return wanted != null && !wanted.equals(Boolean.TRUE.equals(current));
   }

   /** Unset members of a settings object take the current values, as the server keeps them. */
   private static <T> T merged(T wanted, T current) {
      if (wanted == null || current == null) {
         return wanted;
      }
      for (Field f : wanted.getClass().getFields()) {
         try {
            if (!Modifier.isStatic(f.getModifiers()) && !f.getType().isPrimitive() && f.get(wanted) == null) {
               f.set(wanted, f.get(current));
            }
         } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
         }
      }
      return wanted;
   }

   /** The label the server gives a new device: its kind and the next number of that kind. */
   private static Description label(VirtualDevice device, VirtualDevice[] devices,
         VirtualDeviceSpec[] changes, int addedBefore) {
      String kind = kind(device);
      int count = 0;
      for (VirtualDevice d : devices) {
         count += kind.equals(kind(d)) ? 1 : 0;
      }
      for (int i = 0; i < addedBefore; i++) {
         count += changes[i].device != null && kind.equals(kind(changes[i].device)) ? 1 : 0;
      }
      Description info = new Description();
      boolean controller = device instanceof VirtualController;
      info.setLabel(kind + " " + (controller ? ((VirtualController) device).busNumber : count + 1));
      info.setSummary(device instanceof VirtualDisk
            ? ((VirtualDisk) device).getCapacityInKB() + " KB" : kind);
      return info;
   }

   private static String kind(VirtualDevice d) {
      if (d instanceof VirtualDisk) {
         return "Hard disk";
      } else if (d instanceof VirtualCdrom) {
         return "CD/DVD drive";
      } else if (d instanceof VirtualFloppy) {
         return "Floppy drive";
      } else if (d instanceof VirtualEthernetCard) {
         return "Network adapter";
      } else if (d instanceof VirtualSerialPort) {
         return "Serial port";
      } else if (d instanceof VirtualParallelPort) {
         return "Parallel port";
      } else if (d instanceof VirtualSCSIController) {
         return "SCSI controller";
      } else if (d instanceof VirtualSATAController) {
         return "SATA controller";
      } else if (d instanceof VirtualNVMEController) {
         return "NVME controller";
      } else if (d instanceof VirtualIDEController) {
         return "IDE";
      }
      return d.getClass().getSimpleName();
   }
}
