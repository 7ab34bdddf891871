/* Stand-in for the management server (the program that commands other machines is not rebuilt):
 * what it does to virtual machines. */
package standin.mgmt;

import com.vmware.vim.binding.vim.ComputePolicyStatus;
import com.vmware.vim.binding.vim.VirtualMachine;
import com.vmware.vim.binding.vim.VirtualMachine.PowerState;
import com.vmware.vim.binding.vim.fault.AlreadyUpgraded;
import com.vmware.vim.binding.vim.fault.CpuHotPlugNotSupported;
import com.vmware.vim.binding.vim.fault.InvalidPowerState;
import com.vmware.vim.binding.vim.fault.MemoryHotPlugNotSupported;
import com.vmware.vim.binding.vim.fault.NotFound;
import com.vmware.vim.binding.vim.fault.ToolsUnavailable;
import com.vmware.vim.binding.vim.vm.ConfigInfo;
import com.vmware.vim.binding.vim.vm.ConfigSpec;
import com.vmware.vim.binding.vim.vm.GuestInfo;
import com.vmware.vim.binding.vim.vm.ProfileSpec;
import com.vmware.vim.binding.vim.vm.RuntimeInfo;
import com.vmware.vim.binding.vim.vm.VirtualHardware;
import com.vmware.vim.binding.vim.vm.device.VirtualDevice;
import com.vmware.vim.binding.vim.vm.device.VirtualDeviceSpec;
import com.vmware.vim.binding.vim.vm.device.VirtualDisk;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.binding.vmodl.fault.InvalidArgument;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * Power operations run as tasks that fail InvalidPowerState from a wrong state; guest operations
 * need the VM on and its tools running; reconfigure applies a config spec, giving added devices
 * the next free key and unit number.
 */
final class VmHandlers {

   private VmHandlers() {
   }

   static void register(Dispatcher d) {
      // Power-on here ignores the optional host argument that the real call accepts.
      d.on("VirtualMachine", "powerOn", c -> power(c, PowerState.poweredOn,
            EnumSet.of(PowerState.poweredOff, PowerState.suspended)));
      d.on("VirtualMachine", "powerOff", c -> power(c, PowerState.poweredOff,
            EnumSet.of(PowerState.poweredOn, PowerState.suspended)));
      d.on("VirtualMachine", "suspend", c -> power(c, PowerState.suspended,
            EnumSet.of(PowerState.poweredOn)));
      d.on("VirtualMachine", "reset", c -> power(c, PowerState.poweredOn,
            EnumSet.of(PowerState.poweredOn)));
      // The guest operations change the power state at once in this stub; the real server only
      // asks the guest operating system to act and returns before it has done so.
      d.on("VirtualMachine", "shutdownGuest", c -> guest(c, PowerState.poweredOff));
      d.on("VirtualMachine", "rebootGuest", c -> guest(c, PowerState.poweredOn));
      d.on("VirtualMachine", "standbyGuest", c -> guest(c, PowerState.suspended));
      d.on("VirtualMachine", "reconfigure", c -> c.ms.tasks.start(c, () -> {
         reconfigure(c.ms, existing(c), (ConfigSpec) c.arg(0));
         return null;
      }));
      d.on("VirtualMachine", "upgradeVirtualHardware", c -> c.ms.tasks.start(c, () -> {
         upgradeHardware(c.ms, existing(c), (String) c.arg(0));
         return null;
      }));
      // The installer options argument is ignored in this stub, and the tools count as current as
      // soon as the task's work runs.
      d.on("VirtualMachine", "upgradeTools", c -> c.ms.tasks.start(c, () -> {
         GuestInfo guest = (GuestInfo) existing(c).props.get("guest");
         if (guest == null || !TOOLS_RUNNING.equals(guest.toolsRunningStatus)) {
            throw new ToolsUnavailable();
         }
         guest.toolsVersionStatus2 = "guestToolsCurrent";
         return null;
      }));
      d.on("VirtualMachine", "mountToolsInstaller", c -> toolsInstaller(c, true));
      d.on("VirtualMachine", "unmountToolsInstaller", c -> toolsInstaller(c, false));
      // The ticket type argument is ignored in this stub: every type gets a new random ticket that
      // names only the VM's host.
      d.on("VirtualMachine", "acquireTicket", c -> {
         if (((RuntimeInfo) c.target.props.get("runtime")).powerState != PowerState.poweredOn) {
            throw invalidPowerState(((RuntimeInfo) c.target.props.get("runtime")).powerState, PowerState.poweredOn);
         }
         VirtualMachine.Ticket ticket = new VirtualMachine.Ticket();
         ticket.ticket = UUID.randomUUID().toString();
         ManagedObjectReference host = (ManagedObjectReference) c.ms.inventory.read(c.target, "runtime.host");
         ticket.host = (String) c.ms.inventory.get(host.getValue()).props.get("name");
         return ticket;
      });
      d.on("VirtualMachine", "queryPolicyStatus", c -> {
         Object status = c.ms.inventory.property(c.target.props.getOrDefault("computePolicies", new HashMap<>()),
               (String) c.arg(0));
         if (status == null) {
            throw new NotFound();
         }
         ComputePolicyStatus result = new ComputePolicyStatus();
         result.complianceStatus = (String) status;
         return result;
      });
   }

   /** Hardware versions are "vmx-N"; a VM moves only up, to the newest when none is named. */
   private static void upgradeHardware(ManagementServer ms, Inventory.MObj vm, String version) {
      ConfigInfo config = (ConfigInfo) vm.props.get("config");
      if (((RuntimeInfo) vm.props.get("runtime")).powerState != PowerState.poweredOff) {
         throw invalidPowerState(((RuntimeInfo) vm.props.get("runtime")).powerState, PowerState.poweredOff);
      }
      String target = version != null ? version : NEWEST_HARDWARE;
      if (!target.matches("vmx-\\d+") || hardwareNumber(target) > hardwareNumber(NEWEST_HARDWARE)) {
         throw invalidArgument("version");
      }
      if (hardwareNumber(target) <= hardwareNumber(config.version)) {
         throw new AlreadyUpgraded();
      }
      config.version = target;
   }

   /**
    * The newest hardware version is fixed at vmx-19 in this stub; the real server takes the newest
    * version the VM's host supports.
    */
   static final String NEWEST_HARDWARE = "vmx-19";

   private static int hardwareNumber(String version) {
      return Integer.parseInt(version.substring("vmx-".length()));
   }

   private static Object toolsInstaller(Dispatcher.Call c, boolean mount) {
      RuntimeInfo runtime = (RuntimeInfo) c.target.props.get("runtime");
      if (mount && runtime.powerState != PowerState.poweredOn) {
         throw invalidPowerState(runtime.powerState, PowerState.poweredOn);
      }
      runtime.toolsInstallerMounted = mount;
      return null;
   }

   private static Object guest(Dispatcher.Call c, PowerState to) {
      RuntimeInfo runtime = (RuntimeInfo) c.target.props.get("runtime");
      GuestInfo guest = (GuestInfo) c.target.props.get("guest");
      if (runtime.powerState != PowerState.poweredOn) {
         throw invalidPowerState(runtime.powerState, to);
      }
      if (guest == null || !TOOLS_RUNNING.equals(guest.toolsRunningStatus)) {
         throw new ToolsUnavailable();
      }
      runtime.powerState = to;
      if (to != PowerState.poweredOn) {
         guest.toolsRunningStatus = "guestToolsNotRunning";
         guest.guestState = "notRunning";
      }
      return null;
   }

   private static final String TOOLS_RUNNING = "guestToolsRunning";

   static void reconfigure(ManagementServer ms, Inventory.MObj vm, ConfigSpec spec) {
      ConfigInfo config = (ConfigInfo) vm.props.get("config");
      boolean on = ((RuntimeInfo) vm.props.get("runtime")).powerState == PowerState.poweredOn;
      VirtualHardware hw = config.hardware;
      PolicyHandlers.checkProfiles(ms, spec);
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
      Map<Integer, ProfileSpec[]> diskProfiles = new HashMap<>();
      if (spec.deviceChange != null) {
         changeDevices(config.name, devices, spec.deviceChange, diskProfiles);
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
         ms.inventory.set(vm, "name", spec.name);
      }
      InventoryHandlers.networks(ms.inventory, vm);
      PolicyHandlers.reconfigured(ms, vm.id, spec.vmProfile, diskProfiles);
   }

   /**
    * Adds, edits and removes devices. An added device gets the next free key (a negative key in
    * the spec is a placeholder that other added devices may name as their controller) and, on a
    * controller, the first free unit number; a new disk file is named after the VM. The storage
    * policies given to disks are collected by their (final) keys.
    */
   private static void changeDevices(String vmName, List<VirtualDevice> devices,
         VirtualDeviceSpec[] changes, Map<Integer, ProfileSpec[]> diskProfiles) {
      Map<Integer, Integer> placeholders = new HashMap<>();
      int next = nextKey(devices);
      for (VirtualDeviceSpec change : changes) {
         // every added device's key first: a device may name a controller added after it
         if (change.device != null && change.operation == VirtualDeviceSpec.Operation.add) {
            placeholders.put(change.device.key, next++);
         }
      }
      for (VirtualDeviceSpec change : changes) {
         VirtualDevice device = change.device;
         if (device == null || change.operation == null) {
            throw invalidArgument("configSpec.deviceChange");
         }
         VirtualDevice current = byKey(devices, device.key);
         if (change.profile != null && device instanceof VirtualDisk
               && change.operation != VirtualDeviceSpec.Operation.remove) {
            diskProfiles.put(device.key, change.profile);
         }
         switch (change.operation) {
            case add:
               int key = placeholders.get(device.key);
               if (diskProfiles.containsKey(device.key)) {
                  diskProfiles.put(key, diskProfiles.remove(device.key));
               }
               device.key = key;
               if (device.controllerKey != null && placeholders.containsKey(device.controllerKey)) {
                  device.controllerKey = placeholders.get(device.controllerKey);
               }
               if (device.controllerKey != null && byKey(devices, device.controllerKey) == null
                     && !placeholders.containsValue(device.controllerKey)) {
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

   static InvalidPowerState invalidPowerState(PowerState existing, PowerState requested) {
      InvalidPowerState fault = new InvalidPowerState();
      fault.setExistingState(existing);
      fault.setRequestedState(requested);
      return fault;
   }

   /** The call's VM, still in the inventory when a task gets to run. */
   static Inventory.MObj existing(Dispatcher.Call c) {
      if (c.ms.inventory.get(c.target.id) == null) {
         throw ManagementServer.notFound(c.target.ref());
      }
      return c.target;
   }

   static InvalidArgument invalidArgument(String property) {
      InvalidArgument fault = new InvalidArgument();
      fault.setInvalidProperty(property);
      return fault;
   }

   private static Object power(Dispatcher.Call c, PowerState to, Set<PowerState> from) {
      Inventory.MObj vm = c.target;
      return c.ms.tasks.start(c, () -> {
         existing(c);
         RuntimeInfo runtime = (RuntimeInfo) vm.props.get("runtime");
         if (!from.contains(runtime.powerState)) {
            throw invalidPowerState(runtime.powerState, to);
         }
         runtime.powerState = to;
         GuestInfo guest = (GuestInfo) vm.props.get("guest");
         if (guest != null) {
            // the guest runs, with its tools when they are installed
            boolean running = to == PowerState.poweredOn;
            guest.guestState = running ? "running" : "notRunning";
            guest.toolsRunningStatus = running && guest.toolsVersion != null ? TOOLS_RUNNING : "guestToolsNotRunning";
         }
         return null;
      });
   }
}
