/* Stand-in for the management server (the program that commands other machines is not rebuilt):
 * what it does to virtual machines. */
package standin.mgmt;

import com.vmware.vim.binding.vim.VirtualMachine.PowerState;
import com.vmware.vim.binding.vim.fault.CpuHotPlugNotSupported;
import com.vmware.vim.binding.vim.fault.InvalidPowerState;
import com.vmware.vim.binding.vim.fault.MemoryHotPlugNotSupported;
import com.vmware.vim.binding.vim.fault.ToolsUnavailable;
import com.vmware.vim.binding.vim.vm.ConfigInfo;
import com.vmware.vim.binding.vim.vm.ConfigSpec;
import com.vmware.vim.binding.vim.vm.GuestInfo;
import com.vmware.vim.binding.vim.vm.RuntimeInfo;
import com.vmware.vim.binding.vim.vm.VirtualHardware;
import com.vmware.vim.binding.vim.vm.device.VirtualDevice;
import com.vmware.vim.binding.vim.vm.device.VirtualDeviceSpec;
import com.vmware.vim.binding.vim.vm.device.VirtualDisk;
import com.vmware.vim.binding.vmodl.fault.InvalidArgument;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Power operations run as tasks that fail InvalidPowerState from a wrong state; guest operations
 * need the VM on and its tools running; reconfigure applies a config spec, giving added devices
 * the next free key and unit number.
 */
final class VmHandlers {

   private VmHandlers() {
   }

   static void register(Dispatcher d) {
      d.on("VirtualMachine", "powerOn", c -> power(c, PowerState.poweredOn,
            EnumSet.of(PowerState.poweredOff, PowerState.suspended)));
      d.on("VirtualMachine", "powerOff", c -> power(c, PowerState.poweredOff,
            EnumSet.of(PowerState.poweredOn, PowerState.suspended)));
      d.on("VirtualMachine", "suspend", c -> power(c, PowerState.suspended,
            EnumSet.of(PowerState.poweredOn)));
      d.on("VirtualMachine", "reset", c -> power(c, PowerState.poweredOn,
            EnumSet.of(PowerState.poweredOn)));
      d.on("VirtualMachine", "shutdownGuest", c -> guest(c, PowerState.poweredOff));
      d.on("VirtualMachine", "rebootGuest", c -> guest(c, PowerState.poweredOn));
      d.on("VirtualMachine", "standbyGuest", c -> guest(c, PowerState.suspended));
      d.on("VirtualMachine", "reconfigure", c -> c.ms.tasks.start(() -> {
         reconfigure(c.ms.inventory, existing(c), (ConfigSpec) c.arg(0));
         return null;
      }));
   }

   /** The call's VM, still in the inventory when a task gets to run. */
   private static Inventory.MObj existing(Dispatcher.Call c) {
      if (c.ms.inventory.get(c.target.id) == null) {
         throw ManagementServer.notFound(c.target.ref());
      }
      return c.target;
   }

   private static Object guest(Dispatcher.Call c, PowerState to) {
      RuntimeInfo runtime = (RuntimeInfo) c.target.props.get("runtime");
      GuestInfo guest = (GuestInfo) c.target.props.get("guest");
      if (runtime.powerState != PowerState.poweredOn) {
         InvalidPowerState fault = new InvalidPowerState();
         fault.setExistingState(runtime.powerState);
         fault.setRequestedState(to);
         throw fault;
      }
      if (guest == null || !TOOLS_RUNNING.equals(guest.toolsRunningStatus)) {
         throw new ToolsUnavailable();
      }
      runtime.powerState = to;
      if (to != PowerState.poweredOn) {
         guest.toolsRunningStatus = "guestToolsNotRunning";
         guest.guestState = "notRunning";
         c.ms.inventory.touch(c.target, "guest");
      }
      c.ms.inventory.touch(c.target, "runtime");
      return null;
   }

   private static final String TOOLS_RUNNING = "guestToolsRunning";

   static void reconfigure(Inventory inventory, Inventory.MObj vm, ConfigSpec spec) {
      ConfigInfo config = (ConfigInfo) vm.props.get("config");
      boolean on = ((RuntimeInfo) vm.props.get("runtime")).powerState == PowerState.poweredOn;
      VirtualHardware hw = config.hardware;
      if (spec.numCPUs != null) {
         if (spec.numCPUs < 1) {
            throw invalidArgument("configSpec.numCPUs");
         }
         if (on && (spec.numCPUs > hw.numCPU && !Boolean.TRUE.equals(config.cpuHotAddEnabled)
               || spec.numCPUs < hw.numCPU && !Boolean.TRUE.equals(config.cpuHotRemoveEnabled))) {
            throw new CpuHotPlugNotSupported();
         }
      }
      if (spec.memoryMB != null) {
         if (spec.memoryMB < 4 || spec.memoryMB % 4 != 0) {
            throw invalidArgument("configSpec.memoryMB");
         }
         if (on && spec.memoryMB != hw.memoryMB
               && (spec.memoryMB < hw.memoryMB || !Boolean.TRUE.equals(config.memoryHotAddEnabled))) {
            throw new MemoryHotPlugNotSupported();
         }
      }
      List<VirtualDevice> devices = new ArrayList<>(Arrays.asList(
            hw.device == null ? new VirtualDevice[0] : hw.device));
      if (spec.deviceChange != null) {
         changeDevices(vm, config.name, devices, spec.deviceChange);
      }
      if (spec.numCPUs != null) {
         hw.numCPU = spec.numCPUs;
      }
      if (spec.numCoresPerSocket != null) {
         hw.numCoresPerSocket = spec.numCoresPerSocket;
      }
      if (spec.memoryMB != null) {
         hw.memoryMB = spec.memoryMB.intValue();
      }
      hw.device = devices.toArray(new VirtualDevice[0]);
      config.name = spec.name != null ? spec.name : config.name;
      config.guestId = spec.guestId != null ? spec.guestId : config.guestId;
      config.firmware = spec.firmware != null ? spec.firmware : config.firmware;
      config.version = spec.version != null ? spec.version : config.version;
      config.bootOptions = spec.bootOptions != null ? spec.bootOptions : config.bootOptions;
      config.tools = spec.tools != null ? spec.tools : config.tools;
      config.files = spec.files != null ? spec.files : config.files;
      config.cpuHotAddEnabled = spec.cpuHotAddEnabled != null ? spec.cpuHotAddEnabled : config.cpuHotAddEnabled;
      config.cpuHotRemoveEnabled = spec.cpuHotRemoveEnabled != null
            ? spec.cpuHotRemoveEnabled : config.cpuHotRemoveEnabled;
      config.memoryHotAddEnabled = spec.memoryHotAddEnabled != null
            ? spec.memoryHotAddEnabled : config.memoryHotAddEnabled;
      config.scheduledHardwareUpgradeInfo = spec.scheduledHardwareUpgradeInfo != null
            ? spec.scheduledHardwareUpgradeInfo : config.scheduledHardwareUpgradeInfo;
      if (spec.name != null) {
         inventory.set(vm, "name", spec.name);
      }
      inventory.touch(vm, "config");
   }

   /**
    * Adds, edits and removes devices. An added device gets the next free key (a negative key in
    * the spec is a placeholder that other added devices may name as their controller) and, on a
    * controller, the first free unit number; a new disk file is named after the VM.
    */
   private static void changeDevices(Inventory.MObj vm, String vmName, List<VirtualDevice> devices,
         VirtualDeviceSpec[] changes) {
      Map<Integer, Integer> placeholders = new HashMap<>();
      for (VirtualDeviceSpec change : changes) {
         VirtualDevice device = change.device;
         if (device == null || change.operation == null) {
            throw invalidArgument("configSpec.deviceChange");
         }
         VirtualDevice current = byKey(devices, device.key);
         switch (change.operation) {
            case add:
               int key = nextKey(devices);
               placeholders.put(device.key, key);
               device.key = key;
               if (device.controllerKey != null && placeholders.containsKey(device.controllerKey)) {
                  device.controllerKey = placeholders.get(device.controllerKey);
               }
               if (device.controllerKey != null && byKey(devices, device.controllerKey) == null) {
                  throw invalidArgument("configSpec.deviceChange.device.controllerKey");
               }
               if (device.controllerKey != null && device.unitNumber == null) {
                  device.unitNumber = freeUnit(devices, device.controllerKey);
               }
               if (device instanceof VirtualDisk && change.fileOperation == VirtualDeviceSpec.FileOperation.create
                     && device.backing instanceof VirtualDevice.FileBackingInfo) {
                  VirtualDevice.FileBackingInfo file = (VirtualDevice.FileBackingInfo) device.backing;
                  if (file.fileName == null || file.fileName.endsWith("]") || file.fileName.endsWith("] ")) {
                     file.fileName = (file.fileName == null ? "" : file.fileName.trim() + " ")
                           + vmName + "/" + vmName + "_" + key + ".vmdk";
                  }
               }
               devices.add(device);
               break;
            case edit:
               if (current == null) {
                  throw invalidArgument("configSpec.deviceChange.device.key");
               }
               devices.set(devices.indexOf(current), device);
               break;
            default:
               if (current == null) {
                  throw invalidArgument("configSpec.deviceChange.device.key");
               }
               devices.remove(current);
               break;
         }
      }
   }

   private static VirtualDevice byKey(List<VirtualDevice> devices, int key) {
      for (VirtualDevice d : devices) {
         if (d.key == key) {
            return d;
         }
      }
      return null;
   }

   private static int nextKey(List<VirtualDevice> devices) {
      int max = 0;
      for (VirtualDevice d : devices) {
         max = Math.max(max, d.key);
      }
      return max + 1;
   }

   private static int freeUnit(List<VirtualDevice> devices, int controllerKey) {
      int unit = 0;
      while (true) {
         boolean used = false;
         for (VirtualDevice d : devices) {
            used |= d.controllerKey != null && d.controllerKey == controllerKey
                  && d.unitNumber != null && d.unitNumber == unit;
         }
         if (!used) {
            return unit;
         }
         unit++;
      }
   }

   static InvalidArgument invalidArgument(String property) {
      InvalidArgument fault = new InvalidArgument();
      fault.setInvalidProperty(property);
      return fault;
   }

   private static Object power(Dispatcher.Call c, PowerState to, Set<PowerState> from) {
      Inventory.MObj vm = c.target;
      return c.ms.tasks.start(() -> {
         existing(c);
         RuntimeInfo runtime = (RuntimeInfo) vm.props.get("runtime");
         if (!from.contains(runtime.powerState)) {
            InvalidPowerState fault = new InvalidPowerState();
            fault.setRequestedState(to);
            fault.setExistingState(runtime.powerState);
            throw fault;
         }
         runtime.powerState = to;
         c.ms.inventory.touch(vm, "runtime");
         return null;
      });
   }
}
