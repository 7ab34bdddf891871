/* Stand-in for the management server (the program that commands other machines is not rebuilt):
 * what it does to the inventory's shape: datacenters, VMs and hosts created and destroyed, hosts
 * connected and disconnected, and the lookups around them. */
package standin.mgmt;

import com.vmware.vim.binding.vim.CustomizationSpecInfo;
import com.vmware.vim.binding.vim.CustomizationSpecItem;
import com.vmware.vim.binding.vim.HostSystem;
import com.vmware.vim.binding.vim.TaskFilterSpec;
import com.vmware.vim.binding.vim.TaskInfo;
import com.vmware.vim.binding.vim.VirtualMachine.PowerState;
import com.vmware.vim.binding.vim.dvs.PortConnection;
import com.vmware.vim.binding.vim.fault.AlreadyConnected;
import com.vmware.vim.binding.vim.fault.DuplicateName;
import com.vmware.vim.binding.vim.fault.InvalidLogin;
import com.vmware.vim.binding.vim.fault.InvalidName;
import com.vmware.vim.binding.vim.fault.InvalidPowerState;
import com.vmware.vim.binding.vim.fault.InvalidState;
import com.vmware.vim.binding.vim.fault.NotFound;
import com.vmware.vim.binding.vim.fault.SSLVerifyFault;
import com.vmware.vim.binding.vim.host.ConnectInfo;
import com.vmware.vim.binding.vim.host.ConnectSpec;
import com.vmware.vim.binding.vim.option.OptionValue;
import com.vmware.vim.binding.vim.vm.BootOptions;
import com.vmware.vim.binding.vim.vm.Capability;
import com.vmware.vim.binding.vim.vm.ConfigInfo;
import com.vmware.vim.binding.vim.vm.ConfigSpec;
import com.vmware.vim.binding.vim.vm.GuestInfo;
import com.vmware.vim.binding.vim.vm.RuntimeInfo;
import com.vmware.vim.binding.vim.vm.ToolsConfigInfo;
import com.vmware.vim.binding.vim.vm.VirtualHardware;
import com.vmware.vim.binding.vim.vm.customization.Specification;
import com.vmware.vim.binding.vim.vm.device.VirtualDevice;
import com.vmware.vim.binding.vim.vm.device.VirtualEthernetCard;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.binding.vmodl.TypeName;
import com.vmware.vim.binding.vmodl.fault.NotSupported;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * References between objects are kept both ways (a folder's {@code childEntity} and the child's
 * {@code parent}, a pool's {@code vm} and the VM's {@code resourcePool}, ...): what is created is
 * linked into its parents' lists, and what is destroyed, with everything under it, is unlinked
 * from every list that names it. A host added by name gets a thumbprint derived from that name,
 * which the caller must present.
 */
final class InventoryHandlers {

   private InventoryHandlers() {
   }

   static void register(Dispatcher d) {
      d.on("Folder", "createDatacenter", c -> createDatacenter(c.ms, c.target, (String) c.arg(0)));
      d.on("ManagedEntity", "destroy", c -> c.ms.tasks.start(c, () -> {
         destroy(c.ms, c.target);
         return null;
      }));
      d.on("Folder", "createVm", c -> c.ms.tasks.start(c, () -> createVm(c.ms, c.target, (ConfigSpec) c.arg(0),
            (ManagedObjectReference) c.arg(1), (ManagedObjectReference) c.arg(2))));
      d.on("Datacenter", "queryConnectionInfo", c -> {
         checkHost(c.ms, (String) c.arg(0), (String) c.arg(2), (String) c.arg(3), (String) c.arg(4));
         // Returns an empty ConnectInfo once checkHost passes; the real server fills this reply
         // with the host's details, such as its name and its VMs.
         return new ConnectInfo();
      });
      d.on("Folder", "addStandaloneHost", c -> c.ms.tasks.start(c, () -> {
         ConnectSpec spec = (ConnectSpec) c.arg(0);
         checkHost(c.ms, spec.hostName, spec.userName, spec.password, spec.sslThumbprint);
         // Only the connect spec and the addConnected flag in argument 2 are used; argument 1, the
         // compute resource spec, and argument 3, the license key, are ignored, while the real
         // server applies them.
         return addHost(c.ms, c.target, spec.hostName, (Boolean) c.arg(2));
      }));
      d.on("HostSystem", "disconnect", c -> c.ms.tasks.start(c, () -> connect(c.ms, c.target, false)));
      d.on("HostSystem", "reconnect", c -> c.ms.tasks.start(c, () -> connect(c.ms, c.target, true)));
      d.on("SearchIndex", "findByUuid", c -> findByUuid(c.ms, (ManagedObjectReference) c.arg(0),
            (String) c.arg(1), Boolean.TRUE.equals(c.arg(3))));
      d.on("CustomizationSpecManager", "get", c -> {
         for (Object o : (Object[]) c.target.props.get("info")) {
            CustomizationSpecInfo info = (CustomizationSpecInfo) o;
            if (info.getName().equals(c.arg(0))) {
               CustomizationSpecItem item = new CustomizationSpecItem();
               item.info = info;
               // The item carries an empty Specification; the real server returns the stored
               // customization specification alongside its info.
               item.spec = new Specification();
               return item;
            }
         }
         throw new NotFound();
      });
      d.on("OptionManager", "queryView", c -> {
         List<OptionValue> values = new ArrayList<>();
         for (Object o : (Object[]) c.target.props.get("setting")) {
            OptionValue v = (OptionValue) o;
            // Any given name is matched as a prefix; the real server treats only a name ending in
            // a dot as a subtree and otherwise looks up that exact option.
            if (c.arg(0) == null || v.key.startsWith((String) c.arg(0))) {
               values.add(v);
            }
         }
         return values.toArray(new OptionValue[0]);
      });
      d.on("AuthorizationManager", "hasPrivilegeOnEntity", c -> {
         Sessions.Session session = c.ms.sessions.find((String) c.arg(1));
         String[] privileges = (String[]) c.arg(2);
         boolean[] result = new boolean[privileges.length];
         // The entity in argument 0 is ignored, so a user either holds a privilege everywhere or
         // nowhere; the real server checks the permissions set on that entity and its parents.
         for (int i = 0; i < privileges.length; i++) {
            result[i] = session != null && c.ms.inventory.hasPrivilege(session.userName, privileges[i]);
         }
         return result;
      });
      d.on("EnvironmentBrowser", "queryConfigOption", c -> c.target.props.get("configOption"));
      d.on("SessionManager", "acquireCloneTicket", c -> UUID.randomUUID().toString());
      d.on("TaskManager", "createCollector", c -> {
         Inventory.MObj collector = c.ms.inventory.add("TaskHistoryCollector", "session[" + c.session.key + "]collector-");
         collector.props.put("filter", c.arg(0));
         return collector.ref();
      });
      d.on("TaskHistoryCollector", "getLatestPage", c -> {
         // Tasks are selected only by the filter's activation ids, and every match comes back in
         // one page; the real collector also honours the filter's other members and returns a
         // limited page.
         List<String> wanted = Arrays.asList(((TaskFilterSpec) c.target.props.get("filter")).activationId);
         List<TaskInfo> page = new ArrayList<>();
         for (Inventory.MObj task : c.ms.inventory.all()) {
            if (task.type.equals("Task") && wanted.contains(task.props.get("activationId"))) {
               page.add((TaskInfo) task.props.get("info"));
            }
         }
         return page.toArray(new TaskInfo[0]);
      });
      d.on("TaskHistoryCollector", "destroyCollector", c -> {
         c.ms.inventory.remove(c.target);
         return null;
      });
   }

   private static Object createDatacenter(ManagementServer ms, Inventory.MObj folder, String name) {
      if (!childTypes(folder).contains("Datacenter")) {
         throw new NotSupported();
      }
      if (name.isEmpty()) {
         InvalidName fault = new InvalidName();
         fault.setName(name);
         throw fault;
      }
      checkUniqueName(ms, folder, name);
      Inventory inv = ms.inventory;
      Inventory.MObj dc = inv.add("Datacenter", "datacenter-");
      dc.props.put("name", name);
      dc.props.put("parent", folder.ref());
      String[][] folders = { { "vmFolder", "vm", "group-v", "VirtualMachine" },
         { "hostFolder", "host", "group-h", "ComputeResource" },
         { "datastoreFolder", "datastore", "group-s", "Datastore" },
         { "networkFolder", "network", "group-n", "Network" } };
      for (String[] f : folders) {
         Inventory.MObj child = inv.add("Folder", f[2]);
         child.props.put("name", f[1]);
         child.props.put("parent", dc.ref());
         child.props.put("childType", new TypeName[] { new TypeName("Folder"), new TypeName(f[3]) });
         child.props.put("childEntity", new ManagedObjectReference[0]);
         dc.props.put(f[0], child.ref());
      }
      link(inv, folder, "childEntity", dc);
      return dc.ref();
   }

   /** Destroys an entity and everything under it; a VM must be powered off first. */
   static void destroy(ManagementServer ms, Inventory.MObj entity) {
      Inventory inv = ms.inventory;
      if (inv.get(entity.id) == null) {
         throw ManagementServer.notFound(entity.ref());
      }
      Set<Inventory.MObj> doomed = new LinkedHashSet<>();
      doomed.add(entity);
      boolean grew = true;
      while (grew) {
         grew = false;
         for (Inventory.MObj o : inv.all()) {
            Object parent = o.props.get("parent");
            if (!doomed.contains(o) && parent instanceof ManagedObjectReference
                  && doomed.contains(inv.get(((ManagedObjectReference) parent).getValue()))) {
               grew |= doomed.add(o);
            }
         }
      }
      for (Inventory.MObj o : doomed) {
         RuntimeInfo runtime = o.type.equals("VirtualMachine") ? (RuntimeInfo) o.props.get("runtime") : null;
         if (runtime != null && runtime.powerState != PowerState.poweredOff) {
            InvalidPowerState fault = new InvalidPowerState();
            fault.setExistingState(runtime.powerState);
            fault.setRequestedState(PowerState.poweredOff);
            throw fault;
         }
      }
      for (Inventory.MObj o : doomed) {
         inv.remove(o);
         PolicyHandlers.associations(ms).keySet().removeIf(k -> k.equals(o.id) || k.startsWith(o.id + ":"));
         for (Inventory.MObj other : inv.all()) {
            for (Map.Entry<String, Object> p : other.props.entrySet()) {
               if (p.getValue() instanceof ManagedObjectReference[]) {
                  unlink(inv, other, p.getKey(), o);
               }
            }
         }
      }
   }

   private static Object createVm(ManagementServer ms, Inventory.MObj folder, ConfigSpec spec,
         ManagedObjectReference poolRef, ManagedObjectReference hostRef) {
      Inventory inv = ms.inventory;
      if (spec.name == null) {
         throw VmHandlers.invalidArgument("config.name");
      }
      checkUniqueName(ms, folder, spec.name);
      Inventory.MObj pool = existing(inv, poolRef);
      Inventory.MObj compute = existing(inv, (ManagedObjectReference) pool.props.get("owner"));
      Inventory.MObj host = hostRef != null ? existing(inv, hostRef) : null;
      ManagedObjectReference[] poolHosts = host != null ? null : (ManagedObjectReference[]) compute.props.get("host");
      if (poolHosts != null && poolHosts.length > 0) {
         host = existing(inv, poolHosts[0]); // placed on the first host of the pool's compute resource
      }
      Inventory.MObj datastore = datastoreOf(inv, spec.files == null ? null : spec.files.vmPathName);
      Inventory.MObj vm = inv.add("VirtualMachine", "vm-");
      vm.props.put("name", spec.name);
      vm.props.put("parent", folder.ref());
      vm.props.put("resourcePool", pool.ref());
      vm.props.put("environmentBrowser", compute.props.get("environmentBrowser"));
      Capability capability = new Capability();
      capability.toolsAutoUpdateSupported = true;
      vm.props.put("capability", capability);
      RuntimeInfo runtime = new RuntimeInfo();
      runtime.powerState = PowerState.poweredOff;
      runtime.toolsInstallerMounted = false;
      vm.props.put("runtime", runtime);
      if (host != null) {
         inv.setExtra(runtime, "host", host.ref());
      }
      ConfigInfo config = new ConfigInfo();
      config.name = spec.name;
      config.version = spec.version != null ? spec.version : VmHandlers.NEWEST_HARDWARE;
      config.hardware = new VirtualHardware();
      config.hardware.numCPU = 1;
      config.hardware.numCoresPerSocket = 1;
      config.hardware.memoryMB = 4;
      config.hardware.device = new VirtualDevice[0];
      // what the server sets where the spec says nothing
      config.firmware = "bios";
      config.files = spec.files;
      config.cpuHotAddEnabled = false;
      config.cpuHotRemoveEnabled = false;
      config.memoryHotAddEnabled = false;
      config.bootOptions = new BootOptions();
      config.bootOptions.bootDelay = 0L;
      config.bootOptions.enterBIOSSetup = false;
      config.bootOptions.bootRetryEnabled = false;
      config.bootOptions.bootRetryDelay = 10000L;
      config.tools = new ToolsConfigInfo();
      config.tools.toolsUpgradePolicy = "manual";
      config.tools.lastInstallInfo = new ToolsConfigInfo.ToolsLastInstallInfo();
      vm.props.put("config", config);
      GuestInfo guest = new GuestInfo();
      guest.guestState = "notRunning";
      guest.toolsRunningStatus = "guestToolsNotRunning";
      vm.props.put("guest", guest);
      try {
         HardwareHandlers.prepare(inv, vm, spec);
         VmHandlers.reconfigure(ms, vm, spec);
      } catch (RuntimeException e) {
         inv.remove(vm);
         throw e;
      }
      vm.props.put("datastore", new ManagedObjectReference[] { datastore.ref() });
      link(inv, folder, "childEntity", vm);
      link(inv, pool, "vm", vm);
      link(inv, datastore, "vm", vm);
      if (host != null) {
         link(inv, host, "vm", vm);
      }
      return vm.ref();
   }

   /**
    * Keeps a VM's {@code network} the networks its NICs are on (named, or the port group or opaque
    * network of the backing's key or id), and the VM in each of those networks' {@code vm}.
    */
   static void networks(Inventory inv, Inventory.MObj vm) {
      List<ManagedObjectReference> networks = new ArrayList<>();
      for (VirtualDevice device : ((ConfigInfo) vm.props.get("config")).hardware.device) {
         for (Inventory.MObj network : inv.all()) {
            if (device instanceof VirtualEthernetCard && backs(inv, device.backing, network)
                  && !networks.contains(network.ref())) {
               networks.add(network.ref());
            }
         }
      }
      List<Object> before = Arrays.asList((Object[]) vm.props.getOrDefault("network", new Object[0]));
      for (Object old : before) {
         Inventory.MObj network = inv.get(((ManagedObjectReference) old).getValue());
         if (network != null && !networks.contains(old)) {
            unlink(inv, network, "vm", vm);
         }
      }
      for (ManagedObjectReference network : networks) {
         if (!before.contains(network)) {
            link(inv, existing(inv, network), "vm", vm);
         }
      }
      inv.set(vm, "network", networks.toArray(new ManagedObjectReference[0]));
   }

   private static boolean backs(Inventory inv, VirtualDevice.BackingInfo backing, Inventory.MObj network) {
      if (backing instanceof VirtualEthernetCard.NetworkBackingInfo) {
         return network.ref().equals(((VirtualEthernetCard.NetworkBackingInfo) backing).network);
      } else if (backing instanceof VirtualEthernetCard.DistributedVirtualPortBackingInfo) {
         PortConnection port = ((VirtualEthernetCard.DistributedVirtualPortBackingInfo) backing).port;
         return network.type.equals("DistributedVirtualPortgroup") && port != null
               && port.portgroupKey.equals(inv.read(network, "config.key"));
      }
      return backing instanceof VirtualEthernetCard.OpaqueNetworkBackingInfo && network.type.equals("OpaqueNetwork")
            && ((VirtualEthernetCard.OpaqueNetworkBackingInfo) backing).opaqueNetworkId
                  .equals(inv.read(network, "summary.opaqueNetworkId"));
   }

   /** The datastore a path such as "[datastore1] dir/file.vmx" names. */
   private static Inventory.MObj datastoreOf(Inventory inv, String path) {
      if (path != null && path.startsWith("[") && path.indexOf(']') > 0) {
         String name = path.substring(1, path.indexOf(']'));
         for (Inventory.MObj o : inv.all()) {
            if (o.type.equals("Datastore") && name.equals(o.props.get("name"))) {
               return o;
            }
         }
      }
      throw VmHandlers.invalidArgument("config.files.vmPathName");
   }

   /** A host may be added when it is not managed yet, its credentials are given and its thumbprint matches. */
   private static void checkHost(ManagementServer ms, String hostName, String user, String password,
         String thumbprint) {
      for (Inventory.MObj o : ms.inventory.all()) {
         if (o.type.equals("HostSystem") && o.props.get("name").equals(hostName)) {
            throw new AlreadyConnected();
         }
      }
      // Credentials are only checked to be non-empty; the real server signs in to the host with
      // them and fails InvalidLogin when they are wrong.
      if (user == null || user.isEmpty() || password == null || password.isEmpty()) {
         throw new InvalidLogin();
      }
      String expected = thumbprint(hostName);
      if (!expected.equalsIgnoreCase(thumbprint)) {
         SSLVerifyFault fault = new SSLVerifyFault();
         fault.setThumbprint(expected);
         throw fault;
      }
   }

   /**
    * The expected thumbprint is a SHA-1 of the host name in colon-separated uppercase hex, not of
    * a certificate the host presents as with the real server, so a client must send this derived
    * value.
    */
   private static String thumbprint(String hostName) {
      try {
         byte[] digest = MessageDigest.getInstance("SHA-1").digest(hostName.getBytes(StandardCharsets.UTF_8));
         StringBuilder sb = new StringBuilder();
         for (byte b : digest) {
            sb.append(sb.length() == 0 ? "" : ":").append(String.format("%02X", b));
         }
         return sb.toString();
      } catch (NoSuchAlgorithmException e) {
         throw new IllegalStateException(e);
      }
   }

   /** A standalone host: a compute resource with its root pool and the host under it. */
   private static Object addHost(ManagementServer ms, Inventory.MObj folder, String hostName, Boolean connected) {
      Inventory inv = ms.inventory;
      Inventory.MObj compute = inv.add("ComputeResource", "domain-s");
      Inventory.MObj pool = inv.add("ResourcePool", "resgroup-");
      Inventory.MObj host = inv.add("HostSystem", "host-");
      compute.props.put("name", hostName);
      compute.props.put("parent", folder.ref());
      compute.props.put("host", new ManagedObjectReference[] { host.ref() });
      compute.props.put("resourcePool", pool.ref());
      pool.props.put("name", "Resources");
      pool.props.put("parent", compute.ref());
      pool.props.put("owner", compute.ref());
      pool.props.put("vm", new ManagedObjectReference[0]);
      host.props.put("name", hostName);
      host.props.put("parent", compute.ref());
      com.vmware.vim.binding.vim.host.RuntimeInfo runtime = new com.vmware.vim.binding.vim.host.RuntimeInfo();
      runtime.connectionState = Boolean.FALSE.equals(connected)
            ? HostSystem.ConnectionState.disconnected : HostSystem.ConnectionState.connected;
      runtime.powerState = HostSystem.PowerState.poweredOn;
      host.props.put("runtime", runtime);
      host.props.put("vm", new ManagedObjectReference[0]);
      link(inv, folder, "childEntity", compute);
      return compute.ref();
   }

   private static Object connect(ManagementServer ms, Inventory.MObj host, boolean connected) {
      com.vmware.vim.binding.vim.host.RuntimeInfo runtime =
            (com.vmware.vim.binding.vim.host.RuntimeInfo) host.props.get("runtime");
      HostSystem.ConnectionState wanted = connected
            ? HostSystem.ConnectionState.connected : HostSystem.ConnectionState.disconnected;
      if (!connected && runtime.connectionState == wanted) {
         throw new InvalidState();
      }
      runtime.connectionState = wanted;
      return null;
   }

   private static Object findByUuid(ManagementServer ms, ManagedObjectReference dc, String uuid, boolean instanceUuid) {
      // The vmSearch argument in position 2 is ignored and only VMs are searched; on the real
      // server a false vmSearch looks up hosts instead.
      for (Inventory.MObj o : ms.inventory.all()) {
         if (o.type.equals("VirtualMachine") && o.props.get("config") != null
               && uuid.equalsIgnoreCase(String.valueOf(ms.inventory.read(o, instanceUuid ? "config.instanceUuid" : "config.uuid")))
               && (dc == null || dc.equals(ms.inventory.datacenterOf(o)))) {
            return o.ref();
         }
      }
      return null;
   }

   private static Inventory.MObj existing(Inventory inv, ManagedObjectReference ref) {
      Inventory.MObj obj = inv.get(ref.getValue());
      if (obj == null) {
         throw ManagementServer.notFound(ref);
      }
      return obj;
   }

   private static List<String> childTypes(Inventory.MObj folder) {
      List<String> types = new ArrayList<>();
      for (Object t : (Object[]) folder.props.getOrDefault("childType", new Object[0])) {
         types.add(String.valueOf(t));
      }
      return types;
   }

   private static void checkUniqueName(ManagementServer ms, Inventory.MObj folder, String name) {
      for (Object ref : (Object[]) folder.props.getOrDefault("childEntity", new Object[0])) {
         Inventory.MObj child = ms.inventory.get(((ManagedObjectReference) ref).getValue());
         if (child != null && name.equals(child.props.get("name"))) {
            DuplicateName fault = new DuplicateName();
            fault.setName(name);
            throw fault;
         }
      }
   }

   /** Adds a reference to an object's list property. */
   private static void link(Inventory inv, Inventory.MObj owner, String prop, Inventory.MObj added) {
      List<Object> refs = new ArrayList<>(Arrays.asList((Object[]) owner.props.getOrDefault(prop, new Object[0])));
      refs.add(added.ref());
      inv.set(owner, prop, refs.toArray(new ManagedObjectReference[0]));
   }

   private static void unlink(Inventory inv, Inventory.MObj owner, String prop, Inventory.MObj removed) {
      List<Object> refs = new ArrayList<>(Arrays.asList((Object[]) owner.props.get(prop)));
      if (refs.remove(removed.ref())) {
         inv.set(owner, prop, refs.toArray(new ManagedObjectReference[0]));
      }
   }
}
