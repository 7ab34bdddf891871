/* Stand-in for the management server's policy API (the server is not rebuilt): storage policies,
 * their compatible datastores, the entities that use them and their compliance, from the
 * inventory. */
package standin.mgmt;

import com.vmware.vim.binding.pbm.ServerObjectRef;
import com.vmware.vim.binding.pbm.compliance.ComplianceResult;
import com.vmware.vim.binding.pbm.compliance.RollupComplianceResult;
import com.vmware.vim.binding.pbm.fault.NonExistentHubs;
import com.vmware.vim.binding.pbm.placement.PlacementHub;
import com.vmware.vim.binding.pbm.profile.DefaultProfileInfo;
import com.vmware.vim.binding.pbm.profile.Profile;
import com.vmware.vim.binding.pbm.profile.ProfileId;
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
import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The policy API's profile manager holds the policies ({@code profiles}), the datastores each is
 * compatible with ({@code compatibleDatastores}, policy id to datastore ids), each datastore's
 * default policy ({@code defaultProfiles}) and the policy of each VM and disk
 * ({@code associations}, keyed "vm-N" and "vm-N:diskKey"). An entity complies when every datastore
 * it is stored on is compatible with its policy; a check records the result, and fetches and
 * status queries read the recorded ones.
 */
final class PolicyHandlers {
   private static final String VM = "virtualMachine";
   private static final String DISK = "virtualDiskId";
   private static final List<String> WORST_FIRST = Arrays.asList(
         "nonCompliant", "outOfDate", "unknown", "compliant", "notApplicable");

   /** The last check's result per entity key. */
   private final Map<String, ComplianceResult> checked = new LinkedHashMap<>();

   static void register(Dispatcher d) {
      PolicyHandlers p = new PolicyHandlers();
      // Returns every policy in the inventory without reading any argument; the policy API's query
      // takes a resource type and a policy category and returns only the policies that match them,
      // so here policies of all categories come back.
      d.on("pbm:ProfileManager", "queryProfile", c -> {
         List<ProfileId> ids = new ArrayList<>();
         for (Profile profile : profiles(c.ms)) {
            ids.add(profile.profileId);
         }
         return ids.toArray(new ProfileId[0]);
      });
      d.on("pbm:ProfileManager", "retrieveContent", c -> {
         List<Profile> result = new ArrayList<>();
         for (ProfileId id : (ProfileId[]) c.arg(0)) {
            result.add(profile(c.ms, id.uniqueId));
         }
         return result.toArray(new Profile[0]);
      });
      d.on("pbm:ProfileManager", "queryAssociatedEntity", c -> {
         String profileId = ((ProfileId) c.arg(0)).uniqueId;
         String entityType = (String) c.arg(1);
         List<ServerObjectRef> result = new ArrayList<>();
         for (Map.Entry<String, Object> a : associations(c.ms).entrySet()) {
            ServerObjectRef ref = entity(a.getKey());
            if (profileId.equals(a.getValue()) && (entityType == null || entityType.equals(ref.objectType))) {
               result.add(ref);
            }
         }
         return result.toArray(new ServerObjectRef[0]);
      });
      d.on("pbm:ProfileManager", "queryDefaultRequirementProfiles", c -> {
         List<DefaultProfileInfo> result = new ArrayList<>();
         for (PlacementHub hub : (PlacementHub[]) c.arg(0)) {
            Inventory.MObj ds = c.ms.inventory.get(hub.hubId);
            if (ds == null || !ds.type.equals("Datastore")) {
               throw new NonExistentHubs();
            }
            DefaultProfileInfo info = new DefaultProfileInfo();
            Object id = map(c.ms, "defaultProfiles").get(hub.hubId);
            info.defaultProfile = id == null ? null : profile(c.ms, (String) id);
            result.add(info);
         }
         return result.toArray(new DefaultProfileInfo[0]);
      });
      d.on("pbm:PlacementSolver", "queryMatchingHub", c -> {
         String profileId = ((ProfileId) c.arg(1)).uniqueId;
         profile(c.ms, profileId); // an unknown policy is an invalid argument
         List<?> compatible = compatible(c.ms, profileId);
         List<PlacementHub> result = new ArrayList<>();
         for (PlacementHub hub : hubs(c.ms, (PlacementHub[]) c.arg(0))) {
            if (compatible.contains(hub.hubId)) {
               result.add(hub);
            }
         }
         return result.toArray(new PlacementHub[0]);
      });
      d.on("pbm:ComplianceManager", "checkCompliance", c -> {
         List<ComplianceResult> result = new ArrayList<>();
         for (ServerObjectRef ref : (ServerObjectRef[]) c.arg(0)) {
            result.add(p.check(c.ms, ref.key, ((ProfileId) c.arg(1))));
         }
         return result.toArray(new ComplianceResult[0]);
      });
      d.on("pbm:ComplianceManager", "checkRollupCompliance", c -> p.rollup(c.ms, (ServerObjectRef[]) c.arg(0), true));
      d.on("pbm:ComplianceManager", "fetchRollupComplianceResult",
            c -> p.rollup(c.ms, (ServerObjectRef[]) c.arg(0), false));
      d.on("pbm:ComplianceManager", "queryByRollupComplianceStatus", c -> {
         List<ServerObjectRef> result = new ArrayList<>();
         for (Inventory.MObj o : c.ms.inventory.all()) {
            if (!o.type.equals("VirtualMachine")) {
               continue;
            }
            RollupComplianceResult rollup = p.rollup(c.ms, o.id, false);
            if (rollup.overallComplianceStatus.equals(c.arg(0))) {
               result.add(rollup.entity);
            }
         }
         return result.toArray(new ServerObjectRef[0]);
      });
   }

   private static Inventory.MObj profileManager(ManagementServer ms) {
      return ms.inventory.get("pbm", "ProfileManager");
   }

   private static List<Profile> profiles(ManagementServer ms) {
      List<Profile> result = new ArrayList<>();
      for (Object o : (Object[]) profileManager(ms).props.get("profiles")) {
         result.add((Profile) o);
      }
      return result;
   }

   private static Profile profile(ManagementServer ms, String id) {
      for (Profile profile : profiles(ms)) {
         if (profile.profileId.uniqueId.equals(id)) {
            return profile;
         }
      }
      InvalidArgument fault = new InvalidArgument();
      fault.setInvalidProperty("profileId");
      throw fault;
   }

   @SuppressWarnings("unchecked")
   private static Map<String, Object> map(ManagementServer ms, String name) {
      Inventory.MObj manager = profileManager(ms);
      if (manager == null) {
         // an inventory without the policy API
         return new LinkedHashMap<>();
      }
      Object map = manager.props.get(name);
      if (map == null) {
         map = new LinkedHashMap<String, Object>();
         manager.props.put(name, map);
      }
      return (Map<String, Object>) map;
   }

   static Map<String, Object> associations(ManagementServer ms) {
      return map(ms, "associations");
   }

   private static List<?> compatible(ManagementServer ms, String profileId) {
      Object datastores = ms.inventory.property(map(ms, "compatibleDatastores"), profileId);
      return datastores == null ? new ArrayList<>() : Arrays.asList((Object[]) datastores);
   }

   /** The hubs asked for, or every datastore when none are named. */
   private static List<PlacementHub> hubs(ManagementServer ms, PlacementHub[] asked) {
      if (asked != null) {
         return Arrays.asList(asked);
      }
      List<PlacementHub> all = new ArrayList<>();
      for (Inventory.MObj o : ms.inventory.all()) {
         if (o.type.equals("Datastore")) {
            PlacementHub hub = new PlacementHub();
            hub.hubType = "Datastore";
            hub.hubId = o.id;
            all.add(hub);
         }
      }
      return all;
   }

   private static ServerObjectRef entity(String key) {
      ServerObjectRef ref = new ServerObjectRef();
      ref.key = key;
      ref.objectType = key.contains(":") ? DISK : VM;
      return ref;
   }

   /** Checks one entity against its own policy, or against the given one. */
   private ComplianceResult check(ManagementServer ms, String key, ProfileId against) {
      Object profileId = against != null ? against.uniqueId : associations(ms).get(key);
      ComplianceResult result = new ComplianceResult();
      result.entity = entity(key);
      result.checkTime = Calendar.getInstance();
      if (profileId == null) {
         result.complianceStatus = "notApplicable";
      } else {
         result.profile = new ProfileId();
         result.profile.uniqueId = (String) profileId;
         // Compliance here is only whether each datastore the entity sits on appears in the
         // policy's recorded compatible list, so a VM with no datastores or a disk whose file
         // names no known datastore counts as compliant; the policy API instead evaluates the
         // policy's capability rules against the storage.
         result.complianceStatus = compatible(ms, (String) profileId).containsAll(datastores(ms, key))
               ? "compliant" : "nonCompliant";
      }
      if (against == null) {
         checked.put(key, result);
      }
      return result;
   }

   private Object rollup(ManagementServer ms, ServerObjectRef[] vms, boolean check) {
      List<RollupComplianceResult> result = new ArrayList<>();
      for (ServerObjectRef vm : vms) {
         Inventory.MObj o = ms.inventory.get(vm.key);
         if (o == null || !o.type.equals("VirtualMachine")) {
            throw new NotFound();
         }
         if (check) {
            check(ms, vm.key, null);
            for (String disk : disks(ms, vm.key)) {
               check(ms, disk, null);
            }
         }
         result.add(rollup(ms, vm.key, check));
      }
      return result.toArray(new RollupComplianceResult[0]);
   }

   /**
    * The results of a VM and its disks that have a policy, rolled up to the worst status: each its
    * last check, out of date when checked before under another policy, unknown if never checked;
    * not applicable when none has a policy.
    */
   private RollupComplianceResult rollup(ManagementServer ms, String vm, boolean checkedNow) {
      RollupComplianceResult rollup = new RollupComplianceResult();
      rollup.entity = entity(vm);
      List<ComplianceResult> results = new ArrayList<>();
      List<String> keys = new ArrayList<>(disks(ms, vm));
      keys.add(0, vm);
      String overall = "notApplicable";
      for (String key : keys) {
         Object profileId = associations(ms).get(key);
         if (profileId == null) {
            continue;
         }
         ComplianceResult r = checked.get(key);
         if (r == null || r.profile == null || !r.profile.uniqueId.equals(profileId)) {
            String last = r == null ? "unknown" : "outOfDate";
            r = new ComplianceResult();
            r.entity = entity(key);
            r.profile = new ProfileId();
            r.profile.uniqueId = (String) profileId;
            r.complianceStatus = last;
         }
         String status = r.complianceStatus;
         results.add(r);
         if (WORST_FIRST.indexOf(status) < WORST_FIRST.indexOf(overall)) {
            overall = status;
         }
      }
      rollup.overallComplianceStatus = overall;
      rollup.result = results.toArray(new ComplianceResult[0]);
      return rollup;
   }

   /** The keys "vm-N:diskKey" of a VM's disks. */
   private static List<String> disks(ManagementServer ms, String vm) {
      List<String> keys = new ArrayList<>();
      Inventory.MObj obj = ms.inventory.get(vm);
      ConfigInfo config = obj == null ? null : (ConfigInfo) obj.props.get("config");
      if (config != null && config.hardware != null && config.hardware.device != null) {
         for (VirtualDevice device : config.hardware.device) {
            if (device instanceof VirtualDisk) {
               keys.add(vm + ":" + device.key);
            }
         }
      }
      return keys;
   }

   /** The ids of the datastores an entity is stored on: a VM's, or the one its disk file names. */
   private static List<String> datastores(ManagementServer ms, String key) {
      List<String> ids = new ArrayList<>();
      String[] parts = key.split(":");
      Inventory.MObj vm = ms.inventory.get(parts[0]);
      if (vm == null) {
         return ids;
      }
      if (parts.length == 1) {
         Object refs = vm.props.get("datastore");
         for (Object ref : refs instanceof Object[] ? (Object[]) refs : new Object[0]) {
            ids.add(((ManagedObjectReference) ref).getValue());
         }
         return ids;
      }
      for (VirtualDevice device : ((ConfigInfo) vm.props.get("config")).hardware.device) {
         if (String.valueOf(device.key).equals(parts[1])
               && device.backing instanceof VirtualDevice.FileBackingInfo) {
            String file = ((VirtualDevice.FileBackingInfo) device.backing).fileName;
            String name = file.substring(file.indexOf('[') + 1, file.indexOf(']'));
            for (Inventory.MObj o : ms.inventory.all()) {
               if (o.type.equals("Datastore") && name.equals(o.props.get("name"))) {
                  ids.add(o.id);
               }
            }
         }
      }
      return ids;
   }

   /** Records the policies a reconfigure gives a VM and its disks. */
   static void reconfigured(ManagementServer ms, String vm, ProfileSpec[] vmProfile,
         Map<Integer, ProfileSpec[]> diskProfiles) {
      Map<String, Object> associations = associations(ms);
      if (vmProfile != null) {
         assign(ms, associations, vm, vmProfile);
      }
      for (Map.Entry<Integer, ProfileSpec[]> disk : diskProfiles.entrySet()) {
         assign(ms, associations, vm + ":" + disk.getKey(), disk.getValue());
      }
   }

   /** A defined spec gives its policy, a default spec the default of the entity's datastore. */
   private static void assign(ManagementServer ms, Map<String, Object> associations, String key,
         ProfileSpec[] specs) {
      associations.remove(key);
      for (ProfileSpec spec : specs) {
         if (spec instanceof DefinedProfileSpec) {
            associations.put(key, ((DefinedProfileSpec) spec).profileId);
         }
         for (String ds : spec instanceof DefaultProfileSpec ? datastores(ms, key) : new ArrayList<String>()) {
            associations.put(key, map(ms, "defaultProfiles").get(ds));
         }
      }
      associations.remove(key, null);
   }

   /** Refuses a reconfigure that names a policy the policy API does not know (a "pbm" system error). */
   static void checkProfiles(ManagementServer ms, ConfigSpec spec) {
      List<ProfileSpec> specs = new ArrayList<>();
      specs.addAll(Arrays.asList(spec.vmProfile == null ? new ProfileSpec[0] : spec.vmProfile));
      for (VirtualDeviceSpec change : spec.deviceChange == null ? new VirtualDeviceSpec[0] : spec.deviceChange) {
         specs.addAll(Arrays.asList(change.profile == null ? new ProfileSpec[0] : change.profile));
      }
      for (ProfileSpec p : specs) {
         try {
            if (p instanceof DefinedProfileSpec && profileManager(ms) != null) {
               profile(ms, ((DefinedProfileSpec) p).profileId);
            }
         } catch (InvalidArgument e) {
            SystemError fault = new SystemError();
            fault.setReason("pbm: no storage policy " + ((DefinedProfileSpec) p).profileId);
            throw fault;
         }
      }
   }
}
