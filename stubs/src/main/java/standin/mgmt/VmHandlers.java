/* Stand-in for the management server (the program that commands other machines is not rebuilt):
 * what it does to virtual machines. */
package standin.mgmt;

import com.vmware.vim.binding.vim.VirtualMachine.PowerState;
import com.vmware.vim.binding.vim.fault.InvalidPowerState;
import com.vmware.vim.binding.vim.vm.RuntimeInfo;

import java.util.EnumSet;
import java.util.Set;

/** Power operations: each runs as a task that fails InvalidPowerState from a wrong state. */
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
   }

   private static Object power(Dispatcher.Call c, PowerState to, Set<PowerState> from) {
      Inventory.MObj vm = c.target;
      return c.ms.tasks.start(() -> {
         if (c.ms.inventory.get(vm.id) == null) {
            throw ManagementServer.notFound(vm.ref());
         }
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
