/* Stand-in for the management server (the program that commands other machines is not rebuilt):
 * its policy API at /pbm: the storage policies, the datastores that satisfy them, what uses them
 * and whether those users comply. */
package standin.mgmt;

import com.vmware.vim.binding.pbm.ServerObjectRef;
import com.vmware.vim.binding.pbm.ServiceInstanceContent;
import com.vmware.vim.binding.pbm.compliance.ComplianceResult;
import com.vmware.vim.binding.pbm.compliance.ComplianceResult.ComplianceStatus;
import com.vmware.vim.binding.pbm.compliance.RollupComplianceResult;
import com.vmware.vim.binding.pbm.fault.NonExistentHubs;
import com.vmware.vim.binding.pbm.placement.PlacementHub;
import com.vmware.vim.binding.pbm.profile.DefaultProfileInfo;
import com.vmware.vim.binding.pbm.profile.Profile;
import com.vmware.vim.binding.pbm.profile.ProfileId;
import com.vmware.vim.binding.pbm.profile.ResourceType;
import com.vmware.vim.binding.vim.fault.NotFound;
import com.vmware.vim.binding.vim.vm.ConfigInfo;
import com.vmware.vim.binding.vim.vm.ConfigSpec;
import com.vmware.vim.binding.vim.vm.DefaultProfileSpec;
import com.vmware.vim.binding.vim.vm.DefinedProfileSpec;
import com.vmware.vim.binding.vim.vm.ProfileSpec;
import com.vmware.vim.binding.vim.vm.device.VirtualDevice;
import com.vmware.vim.binding.vim.vm.device.VirtualDeviceSpec;
import com.vmware.vim.binding.vim.vm.device.VirtualDisk;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.binding.vmodl.fault.InvalidArgument;
import com.vmware.vim.binding.vmodl.fault.SystemError;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.GregorianCalendar;
import java.util.List;

/**
 * The policies are the {@code profiles} of the profile manager object (each a {@code Profile} with
 * the extra members {@code resourceType}, {@code category}, {@code datastores}, the datastores
 * that satisfy it, and {@code defaultFor}, the datastores whose default it is). Its
 * {@code associations} are the policy assignments, one {@code ComplianceResult} per VM home
 * ({@code virtualMachine}, key the VM id) or disk ({@code virtualDiskId}, key "vm id:disk key")
 * with the entity's last compliance check. An entity complies when the datastore it lives on
 * satisfies its policy. The /pbm servlet serves the object {@link #ROOT_ID} as its
 * {@code ServiceInstance}.
 */
final class PbmHandlers {
   static final String ROOT_ID = "PbmServiceInstance";
   private static final String VM = ServerObjectRef.ObjectType.virtualMachine.toString();
   private static final String DISK = ServerObjectRef.ObjectType.virtualDiskId.toString();

   private PbmHandlers() {
   }

   static void register(Dispatcher d) {
      d.on("ProfileManager", "queryProfile", PbmHandlers::queryProfile);
      d.on("ProfileManager", "retrieveContent", c -> {
         List<Profile> found = new ArrayList<>();
         for (ProfileId id : (ProfileId[]) c.arg(0)) {
            found.add(existingProfile(c.ms.inventory, id));
         }
         return found.toArray(new Profile[0]);
      });
      d.on("ProfileManager", "queryAssociatedEntity", PbmHandlers::queryAssociatedEntity);
      d.on("ProfileManager", "queryDefaultRequirementProfiles", PbmHandlers::queryDefaults);
      d.on("PlacementSolver", "queryMatchingHub", PbmHandlers::queryMatchingHub);
      d.on("ComplianceManager", "checkCompliance", PbmHandlers::checkCompliance);
      d.on("ComplianceManager", "checkRollupCompliance", c -> rollups(c, true));
      d.on("ComplianceManager", "fetchRollupComplianceResult", c -> rollups(c, false));
      d.on("ComplianceManager", "queryByRollupComplianceStatus", PbmHandlers::queryByRollupStatus);
   }

   private static Object queryProfile(Dispatcher.Call c) {
      ResourceType type = (ResourceType) c.arg(0);
      String category = (String) c.arg(1);
      List<ProfileId> ids = new ArrayList<>();
      for (Profile p : profiles(c.ms.inventory)) {
         if ((type == null || type.resourceType.equals(extra(c.ms.inventory, p, "resourceType")))
               && (category == null || category.equals(extra(c.ms.inventory, p, "category")))) {
            ids.add(p.profileId);
         }
      }
      return ids.toArray(new ProfileId[0]);
   }

   /** The VM homes and disks that use a policy; none for a policy that does not exist. */
   private static Object queryAssociatedEntity(Dispatcher.Call c) {
      ProfileId id = (ProfileId) c.arg(0);
      String entityType = (String) c.arg(1);
      List<ServerObjectRef> used = new ArrayList<>();
      for (ComplianceResult a : associations(c.ms.inventory)) {
         if (a.profile.uniqueId.equals(id.uniqueId)
               && (entityType == null || entityType.equals(a.entity.objectType))) {
            used.add(a.entity);
         }
      }
      return used.toArray(new ServerObjectRef[0]);
   }

   private static Object queryDefaults(Dispatcher.Call c) {
      Inventory inv = c.ms.inventory;
      List<DefaultProfileInfo> infos = new ArrayList<>();
      for (PlacementHub hub : (PlacementHub[]) c.arg(0)) {
         Inventory.MObj ds = inv.get(hub.hubId);
         if (!"Datastore".equals(hub.hubType) || ds == null || !ds.type.equals("Datastore")) {
            throw new NonExistentHubs();
         }
         DefaultProfileInfo info = new DefaultProfileInfo();
         info.defaultProfile = defaultProfile(inv, ds.ref());
         infos.add(info);
      }
      return infos.toArray(new DefaultProfileInfo[0]);
   }

   /** The datastores that satisfy a policy, of those searched (all when none are named). */
   private static Object queryMatchingHub(Dispatcher.Call c) {
      PlacementHub[] search = (PlacementHub[]) c.arg(0);
      Profile profile = existingProfile(c.ms.inventory, (ProfileId) c.arg(1));
      List<PlacementHub> hubs = new ArrayList<>();
      for (ManagedObjectReference ds : datastores(c.ms.inventory, profile, "datastores")) {
         boolean searched = search == null;
         for (int i = 0; search != null && i < search.length; i++) {
            searched |= search[i].hubId.equals(ds.getValue());
         }
         if (searched && c.ms.inventory.get(ds.getValue()) != null) {
            hubs.add(new PlacementHub(ds.getType(), ds.getValue()));
         }
      }
      return hubs.toArray(new PlacementHub[0]);
   }

   /** Checks the named VM homes and disks against their policies; those without one are left out. */
   private static Object checkCompliance(Dispatcher.Call c) {
      Inventory inv = c.ms.inventory;
      List<ComplianceResult> results = new ArrayList<>();
      List<ComplianceResult> all = associations(inv);
      for (ServerObjectRef entity : (ServerObjectRef[]) c.arg(0)) {
         vm(inv, entity.key.split(":")[0]);
         for (ComplianceResult a : all) {
            if (a.entity.equals(entity)) {
               check(inv, a);
               results.add(a);
            }
         }
      }
      inv.touch(profileManager(inv), "associations");
      return results.toArray(new ComplianceResult[0]);
   }

   /** The rollup of each named VM: its last results or, with {@code check}, fresh ones. */
   private static Object rollups(Dispatcher.Call c, boolean check) {
      Inventory inv = c.ms.inventory;
      List<RollupComplianceResult> rollups = new ArrayList<>();
      for (ServerObjectRef entity : (ServerObjectRef[]) c.arg(0)) {
         rollups.add(rollup(inv, vm(inv, entity.key), check));
      }
      return rollups.toArray(new RollupComplianceResult[0]);
   }

   private static Object queryByRollupStatus(Dispatcher.Call c) {
      Inventory inv = c.ms.inventory;
      List<ServerObjectRef> vms = new ArrayList<>();
      for (Inventory.MObj o : inv.all()) {
         if (o.type.equals("VirtualMachine")) {
            RollupComplianceResult r = rollup(inv, o, false);
            if (r.overallComplianceStatus.equals(c.arg(0))) {
               vms.add(r.entity);
            }
         }
      }
      return vms.toArray(new ServerObjectRef[0]);
   }

   private static RollupComplianceResult rollup(Inventory inv, Inventory.MObj vm, boolean check) {
      List<ComplianceResult> results = new ArrayList<>();
      for (ComplianceResult a : associations(inv)) {
         if (a.entity.key.split(":")[0].equals(vm.id)) {
            if (check) {
               check(inv, a);
            }
            results.add(a);
         }
      }
      if (check) {
         inv.touch(profileManager(inv), "associations");
      }
      RollupComplianceResult rollup = new RollupComplianceResult();
      rollup.entity = ref(VM, vm.id);
      rollup.result = results.toArray(new ComplianceResult[0]);
      rollup.overallComplianceStatus = overall(results);
      return rollup;
   }

   /** The worst status of a VM's results; not applicable when no policy is assigned. */
   private static String overall(List<ComplianceResult> results) {
      if (results.isEmpty()) {
         return ComplianceStatus.notApplicable.toString();
      }
      ComplianceStatus worst = ComplianceStatus.compliant;
      List<ComplianceStatus> order = Arrays.asList(ComplianceStatus.compliant, ComplianceStatus.unknown,
            ComplianceStatus.outOfDate, ComplianceStatus.nonCompliant);
      for (ComplianceResult r : results) {
         ComplianceStatus s = ComplianceStatus.valueOf(r.complianceStatus);
         if (order.indexOf(s) > order.indexOf(worst)) {
            worst = s;
         }
      }
      return worst.toString();
   }

   private static void check(Inventory inv, ComplianceResult a) {
      Profile profile = profile(inv, a.profile);
      ManagedObjectReference ds = datastore(inv, a.entity);
      a.complianceStatus = (profile == null ? ComplianceStatus.unknown
            : datastores(inv, profile, "datastores").contains(ds) ? ComplianceStatus.compliant
            : ComplianceStatus.nonCompliant).toString();
      a.checkTime = new GregorianCalendar();
   }

   /**
    * Refuses a VM config spec that names a policy the server does not know, as the policy check
    * of a reconfigure does (a system error whose reason names the policy service).
    */
   static void checkProfiles(Inventory inv, ConfigSpec spec) {
      List<ProfileSpec> named = new ArrayList<>();
      if (spec.vmProfile != null) {
         named.addAll(Arrays.asList(spec.vmProfile));
      }
      for (int i = 0; spec.deviceChange != null && i < spec.deviceChange.length; i++) {
         if (spec.deviceChange[i].profile != null) {
            named.addAll(Arrays.asList(spec.deviceChange[i].profile));
         }
      }
      for (ProfileSpec p : named) {
         if (p instanceof DefinedProfileSpec
               && profile(inv, new ProfileId(((DefinedProfileSpec) p).profileId)) == null) {
            SystemError fault = new SystemError();
            fault.setReason("pbm: no storage policy " + ((DefinedProfileSpec) p).profileId);
            throw fault;
         }
      }
   }

   /**
    * Assigns the policies a reconfigured VM's spec names to its home and disks (a default spec
    * assigns the default policy of the entity's datastore, any other spec removes the policy) and
    * checks the new assignments.
    */
   static void assignProfiles(Inventory inv, Inventory.MObj vm, ConfigSpec spec) {
      if (spec.vmProfile != null && spec.vmProfile.length > 0) {
         assign(inv, ref(VM, vm.id), spec.vmProfile[0]);
      }
      for (int i = 0; spec.deviceChange != null && i < spec.deviceChange.length; i++) {
         VirtualDeviceSpec change = spec.deviceChange[i];
         if (change.profile != null && change.profile.length > 0 && change.device instanceof VirtualDisk
               && change.operation != VirtualDeviceSpec.Operation.remove) {
            assign(inv, ref(DISK, vm.id + ":" + change.device.key), change.profile[0]);
         }
      }
   }

   private static void assign(Inventory inv, ServerObjectRef entity, ProfileSpec spec) {
      List<ComplianceResult> all = new ArrayList<>(associations(inv));
      all.removeIf(a -> a.entity.equals(entity));
      Profile profile = null;
      if (spec instanceof DefinedProfileSpec) {
         profile = profile(inv, new ProfileId(((DefinedProfileSpec) spec).profileId));
      } else if (spec instanceof DefaultProfileSpec) {
         profile = defaultProfile(inv, datastore(inv, entity));
      }
      if (profile != null) {
         ComplianceResult a = new ComplianceResult();
         a.entity = entity;
         a.profile = profile.profileId;
         check(inv, a);
         all.add(a);
      }
      inv.set(profileManager(inv), "associations", all.toArray());
   }

   /** The datastore a VM home or disk lives on, by the datastore name its file path starts with. */
   private static ManagedObjectReference datastore(Inventory inv, ServerObjectRef entity) {
      String[] key = entity.key.split(":");
      Inventory.MObj vm = inv.get(key[0]);
      ConfigInfo config = (ConfigInfo) vm.props.get("config");
      String path = null;
      if (key.length == 1) {
         ManagedObjectReference[] ds = (ManagedObjectReference[]) vm.props.get("datastore");
         if (config.files == null || config.files.vmPathName == null) {
            return ds == null || ds.length == 0 ? null : ds[0];
         }
         path = config.files.vmPathName;
      }
      for (VirtualDevice d : config.hardware.device) {
         if (key.length > 1 && String.valueOf(d.key).equals(key[1])
               && d.backing instanceof VirtualDevice.FileBackingInfo) {
            VirtualDevice.FileBackingInfo file = (VirtualDevice.FileBackingInfo) d.backing;
            if (file.datastore != null) {
               return file.datastore;
            }
            path = file.fileName;
         }
      }
      if (path == null || !path.startsWith("[")) {
         return null;
      }
      String name = path.substring(1, path.indexOf(']'));
      for (Inventory.MObj o : inv.all()) {
         if (o.type.equals("Datastore") && name.equals(o.props.get("name"))) {
            return o.ref();
         }
      }
      return null;
   }

   /** The assignments whose VM home or disk still exists. */
   private static List<ComplianceResult> associations(Inventory inv) {
      List<ComplianceResult> live = new ArrayList<>();
      Object[] all = (Object[]) profileManager(inv).props.get("associations");
      for (int i = 0; all != null && i < all.length; i++) {
         ComplianceResult a = (ComplianceResult) all[i];
         String[] key = a.entity.key.split(":");
         Inventory.MObj vm = inv.get(key[0]);
         if (vm != null && vm.type.equals("VirtualMachine") && (key.length == 1 || hasDisk(vm, key[1]))) {
            live.add(a);
         }
      }
      return live;
   }

   private static boolean hasDisk(Inventory.MObj vm, String diskKey) {
      for (VirtualDevice d : ((ConfigInfo) vm.props.get("config")).hardware.device) {
         if (d instanceof VirtualDisk && String.valueOf(d.key).equals(diskKey)) {
            return true;
         }
      }
      return false;
   }

   private static Inventory.MObj vm(Inventory inv, String id) {
      Inventory.MObj vm = inv.get(id);
      if (vm == null || !vm.type.equals("VirtualMachine")) {
         throw new NotFound();
      }
      return vm;
   }

   private static Inventory.MObj profileManager(Inventory inv) {
      ServiceInstanceContent content = (ServiceInstanceContent) inv.read(inv.get(ROOT_ID), "content");
      return inv.get(content.profileManager.getValue());
   }

   private static List<Profile> profiles(Inventory inv) {
      List<Profile> profiles = new ArrayList<>();
      for (Object p : (Object[]) profileManager(inv).props.get("profiles")) {
         profiles.add((Profile) p);
      }
      return profiles;
   }

   private static Profile profile(Inventory inv, ProfileId id) {
      for (Profile p : profiles(inv)) {
         if (id != null && p.profileId.uniqueId.equals(id.uniqueId)) {
            return p;
         }
      }
      return null;
   }

   /** A policy by id; an unknown one is an invalid argument. */
   private static Profile existingProfile(Inventory inv, ProfileId id) {
      Profile p = profile(inv, id);
      if (p == null) {
         throw VmHandlers.invalidArgument("profileId");
      }
      return p;
   }

   private static Profile defaultProfile(Inventory inv, ManagedObjectReference ds) {
      for (Profile p : profiles(inv)) {
         if (datastores(inv, p, "defaultFor").contains(ds)) {
            return p;
         }
      }
      return null;
   }

   private static List<ManagedObjectReference> datastores(Inventory inv, Profile p, String member) {
      List<ManagedObjectReference> refs = new ArrayList<>();
      Object[] listed = (Object[]) extra(inv, p, member);
      for (int i = 0; listed != null && i < listed.length; i++) {
         refs.add((ManagedObjectReference) listed[i]);
      }
      return refs;
   }

   /** A member of a policy that its binding class has not (resource type, category, datastores). */
   private static Object extra(Inventory inv, Profile p, String member) {
      try {
         return inv.property(p, member);
      } catch (IllegalArgumentException e) {
         return null;
      }
   }

   private static ServerObjectRef ref(String type, String key) {
      ServerObjectRef ref = new ServerObjectRef();
      ref.objectType = type;
      ref.key = key;
      return ref;
   }
}
