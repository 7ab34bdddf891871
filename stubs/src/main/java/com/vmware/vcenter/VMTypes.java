/* Stand-in for the generated API bindings: only what this project calls. */

package com.vmware.vcenter;

import com.vmware.vcenter.vm.GuestOS;
import com.vmware.vcenter.vm.HardwareTypes;
import com.vmware.vcenter.vm.PowerTypes;
import com.vmware.vcenter.vm.hardware.BootTypes;
import com.vmware.vcenter.vm.hardware.CdromTypes;
import com.vmware.vcenter.vm.hardware.CpuTypes;
import com.vmware.vcenter.vm.hardware.DiskTypes;
import com.vmware.vcenter.vm.hardware.EthernetTypes;
import com.vmware.vcenter.vm.hardware.FloppyTypes;
import com.vmware.vcenter.vm.hardware.MemoryTypes;
import com.vmware.vcenter.vm.hardware.ParallelTypes;
import com.vmware.vcenter.vm.hardware.SerialTypes;
import com.vmware.vcenter.vm.hardware.adapter.SataTypes;
import com.vmware.vcenter.vm.hardware.adapter.ScsiTypes;
import com.vmware.vcenter.vm.hardware.boot.DeviceTypes;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Plain field holders for VM create, clone, relocate, filter and summary data: no structure here
 * overrides equals or hashCode, so two with equal fields compare unequal, unlike the SDK's
 * generated structures.
 */
public interface VMTypes {
    public static final class PlacementSpec {
        private String folder;
        private String resourcePool;
        private String host;
        private String cluster;
        private String datastore;

        public PlacementSpec() {
        }

        public String getFolder() {
            return folder;
        }

        public void setFolder(String folder) {
            this.folder = folder;
        }

        public String getResourcePool() {
            return resourcePool;
        }

        public void setResourcePool(String resourcePool) {
            this.resourcePool = resourcePool;
        }

        public String getHost() {
            return host;
        }

        public void setHost(String host) {
            this.host = host;
        }

        public String getCluster() {
            return cluster;
        }

        public void setCluster(String cluster) {
            this.cluster = cluster;
        }

        public String getDatastore() {
            return datastore;
        }

        public void setDatastore(String datastore) {
            this.datastore = datastore;
        }
    }

    public static final class StoragePolicySpec {
        private String policy;

        public StoragePolicySpec() {
        }

        public String getPolicy() {
            return policy;
        }

        public void setPolicy(String policy) {
            this.policy = policy;
        }
    }

    public static final class CreateSpec {
        private GuestOS guestOS;
        private String name;
        private PlacementSpec placement;
        private HardwareTypes.Version hardwareVersion;
        private BootTypes.CreateSpec boot;
        private List<DeviceTypes.EntryCreateSpec> bootDevices;
        private CpuTypes.UpdateSpec cpu;
        private MemoryTypes.UpdateSpec memory;
        private List<DiskTypes.CreateSpec> disks;
        private List<EthernetTypes.CreateSpec> nics;
        private List<CdromTypes.CreateSpec> cdroms;
        private List<FloppyTypes.CreateSpec> floppies;
        private List<ParallelTypes.CreateSpec> parallelPorts;
        private List<SerialTypes.CreateSpec> serialPorts;
        private List<SataTypes.CreateSpec> sataAdapters;
        private List<ScsiTypes.CreateSpec> scsiAdapters;

        public CreateSpec() {
        }

        public GuestOS getGuestOS() {
            return guestOS;
        }

        public void setGuestOS(GuestOS guestOS) {
            this.guestOS = guestOS;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public PlacementSpec getPlacement() {
            return placement;
        }

        public void setPlacement(PlacementSpec placement) {
            this.placement = placement;
        }

        public HardwareTypes.Version getHardwareVersion() {
            return hardwareVersion;
        }

        public void setHardwareVersion(HardwareTypes.Version hardwareVersion) {
            this.hardwareVersion = hardwareVersion;
        }

        public BootTypes.CreateSpec getBoot() {
            return boot;
        }

        public void setBoot(BootTypes.CreateSpec boot) {
            this.boot = boot;
        }

        public List<DeviceTypes.EntryCreateSpec> getBootDevices() {
            return bootDevices;
        }

        public void setBootDevices(List<DeviceTypes.EntryCreateSpec> bootDevices) {
            this.bootDevices = bootDevices;
        }

        public CpuTypes.UpdateSpec getCpu() {
            return cpu;
        }

        public void setCpu(CpuTypes.UpdateSpec cpu) {
            this.cpu = cpu;
        }

        public MemoryTypes.UpdateSpec getMemory() {
            return memory;
        }

        public void setMemory(MemoryTypes.UpdateSpec memory) {
            this.memory = memory;
        }

        public List<DiskTypes.CreateSpec> getDisks() {
            return disks;
        }

        public void setDisks(List<DiskTypes.CreateSpec> disks) {
            this.disks = disks;
        }

        public List<EthernetTypes.CreateSpec> getNics() {
            return nics;
        }

        public void setNics(List<EthernetTypes.CreateSpec> nics) {
            this.nics = nics;
        }

        public List<CdromTypes.CreateSpec> getCdroms() {
            return cdroms;
        }

        public void setCdroms(List<CdromTypes.CreateSpec> cdroms) {
            this.cdroms = cdroms;
        }

        public List<FloppyTypes.CreateSpec> getFloppies() {
            return floppies;
        }

        public void setFloppies(List<FloppyTypes.CreateSpec> floppies) {
            this.floppies = floppies;
        }

        public List<ParallelTypes.CreateSpec> getParallelPorts() {
            return parallelPorts;
        }

        public void setParallelPorts(List<ParallelTypes.CreateSpec> parallelPorts) {
            this.parallelPorts = parallelPorts;
        }

        public List<SerialTypes.CreateSpec> getSerialPorts() {
            return serialPorts;
        }

        public void setSerialPorts(List<SerialTypes.CreateSpec> serialPorts) {
            this.serialPorts = serialPorts;
        }

        public List<SataTypes.CreateSpec> getSataAdapters() {
            return sataAdapters;
        }

        public void setSataAdapters(List<SataTypes.CreateSpec> sataAdapters) {
            this.sataAdapters = sataAdapters;
        }

        public List<ScsiTypes.CreateSpec> getScsiAdapters() {
            return scsiAdapters;
        }

        public void setScsiAdapters(List<ScsiTypes.CreateSpec> scsiAdapters) {
            this.scsiAdapters = scsiAdapters;
        }
    }

    public static final class Info {
        private GuestOS guestOS;
        private String name;
        private PowerTypes.State powerState;
        private HardwareTypes.Info hardware;
        private BootTypes.Info boot;
        private List<DeviceTypes.Entry> bootDevices;
        private CpuTypes.Info cpu;
        private MemoryTypes.Info memory;
        private Map<String, DiskTypes.Info> disks;
        private Map<String, EthernetTypes.Info> nics;
        private Map<String, CdromTypes.Info> cdroms;
        private Map<String, FloppyTypes.Info> floppies;
        private Map<String, ParallelTypes.Info> parallelPorts;
        private Map<String, SerialTypes.Info> serialPorts;
        private Map<String, SataTypes.Info> sataAdapters;
        private Map<String, ScsiTypes.Info> scsiAdapters;

        public Info() {
        }

        public GuestOS getGuestOS() {
            return guestOS;
        }

        public void setGuestOS(GuestOS guestOS) {
            this.guestOS = guestOS;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public PowerTypes.State getPowerState() {
            return powerState;
        }

        public void setPowerState(PowerTypes.State powerState) {
            this.powerState = powerState;
        }

        public HardwareTypes.Info getHardware() {
            return hardware;
        }

        public void setHardware(HardwareTypes.Info hardware) {
            this.hardware = hardware;
        }

        public BootTypes.Info getBoot() {
            return boot;
        }

        public void setBoot(BootTypes.Info boot) {
            this.boot = boot;
        }

        public List<DeviceTypes.Entry> getBootDevices() {
            return bootDevices;
        }

        public void setBootDevices(List<DeviceTypes.Entry> bootDevices) {
            this.bootDevices = bootDevices;
        }

        public CpuTypes.Info getCpu() {
            return cpu;
        }

        public void setCpu(CpuTypes.Info cpu) {
            this.cpu = cpu;
        }

        public MemoryTypes.Info getMemory() {
            return memory;
        }

        public void setMemory(MemoryTypes.Info memory) {
            this.memory = memory;
        }

        public Map<String, DiskTypes.Info> getDisks() {
            return disks;
        }

        public void setDisks(Map<String, DiskTypes.Info> disks) {
            this.disks = disks;
        }

        public Map<String, EthernetTypes.Info> getNics() {
            return nics;
        }

        public void setNics(Map<String, EthernetTypes.Info> nics) {
            this.nics = nics;
        }

        public Map<String, CdromTypes.Info> getCdroms() {
            return cdroms;
        }

        public void setCdroms(Map<String, CdromTypes.Info> cdroms) {
            this.cdroms = cdroms;
        }

        public Map<String, FloppyTypes.Info> getFloppies() {
            return floppies;
        }

        public void setFloppies(Map<String, FloppyTypes.Info> floppies) {
            this.floppies = floppies;
        }

        public Map<String, ParallelTypes.Info> getParallelPorts() {
            return parallelPorts;
        }

        public void setParallelPorts(Map<String, ParallelTypes.Info> parallelPorts) {
            this.parallelPorts = parallelPorts;
        }

        public Map<String, SerialTypes.Info> getSerialPorts() {
            return serialPorts;
        }

        public void setSerialPorts(Map<String, SerialTypes.Info> serialPorts) {
            this.serialPorts = serialPorts;
        }

        public Map<String, SataTypes.Info> getSataAdapters() {
            return sataAdapters;
        }

        public void setSataAdapters(Map<String, SataTypes.Info> sataAdapters) {
            this.sataAdapters = sataAdapters;
        }

        public Map<String, ScsiTypes.Info> getScsiAdapters() {
            return scsiAdapters;
        }

        public void setScsiAdapters(Map<String, ScsiTypes.Info> scsiAdapters) {
            this.scsiAdapters = scsiAdapters;
        }
    }

    public static final class FilterSpec {
        private Set<String> vms;
        private Set<String> names;
        private Set<String> folders;
        private Set<String> datacenters;
        private Set<String> hosts;
        private Set<String> clusters;
        private Set<String> resourcePools;
        private Set<PowerTypes.State> powerStates;

        public FilterSpec() {
        }

        public Set<String> getVms() {
            return vms;
        }

        public void setVms(Set<String> vms) {
            this.vms = vms;
        }

        public Set<String> getNames() {
            return names;
        }

        public void setNames(Set<String> names) {
            this.names = names;
        }

        public Set<String> getFolders() {
            return folders;
        }

        public void setFolders(Set<String> folders) {
            this.folders = folders;
        }

        public Set<String> getDatacenters() {
            return datacenters;
        }

        public void setDatacenters(Set<String> datacenters) {
            this.datacenters = datacenters;
        }

        public Set<String> getHosts() {
            return hosts;
        }

        public void setHosts(Set<String> hosts) {
            this.hosts = hosts;
        }

        public Set<String> getClusters() {
            return clusters;
        }

        public void setClusters(Set<String> clusters) {
            this.clusters = clusters;
        }

        public Set<String> getResourcePools() {
            return resourcePools;
        }

        public void setResourcePools(Set<String> resourcePools) {
            this.resourcePools = resourcePools;
        }

        public Set<PowerTypes.State> getPowerStates() {
            return powerStates;
        }

        public void setPowerStates(Set<PowerTypes.State> powerStates) {
            this.powerStates = powerStates;
        }
    }

    public static final class Summary {
        private String vm;
        private String name;
        private PowerTypes.State powerState;
        private Long cpuCount;
        private Long memorySizeMiB;

        public Summary() {
        }

        public String getVm() {
            return vm;
        }

        public void setVm(String vm) {
            this.vm = vm;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public PowerTypes.State getPowerState() {
            return powerState;
        }

        public void setPowerState(PowerTypes.State powerState) {
            this.powerState = powerState;
        }

        public Long getCpuCount() {
            return cpuCount;
        }

        public void setCpuCount(Long cpuCount) {
            this.cpuCount = cpuCount;
        }

        public Long getMemorySizeMiB() {
            return memorySizeMiB;
        }

        public void setMemorySizeMiB(Long memorySizeMiB) {
            this.memorySizeMiB = memorySizeMiB;
        }

        public static final class Builder {
            private final Summary result = new Summary();

            public Builder(String vm, String name, PowerTypes.State powerState) {
                result.setVm(vm);
                result.setName(name);
                result.setPowerState(powerState);
            }

            public Builder setCpuCount(Long cpuCount) {
                result.setCpuCount(cpuCount);
                return this;
            }

            public Builder setMemorySizeMiB(Long memorySizeMiB) {
                result.setMemorySizeMiB(memorySizeMiB);
                return this;
            }

            /**
             * Returns the object the constructor filled, so every call gives the same instance,
             * and a setCpuCount or setMemorySizeMiB after build() changes a Summary already handed
             * out; the SDK builder instead copies its fields into a new Summary on each build().
             */
            public Summary build() {
                return result;
            }
        }
    }

    public static final class GuestCustomizationSpec {
        private String name;

        public GuestCustomizationSpec() {
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }
    }

    public static final class ClonePlacementSpec {
        private String folder;
        private String resourcePool;
        private String host;
        private String cluster;
        private String datastore;

        public ClonePlacementSpec() {
        }

        public String getFolder() {
            return folder;
        }

        public void setFolder(String folder) {
            this.folder = folder;
        }

        public String getResourcePool() {
            return resourcePool;
        }

        public void setResourcePool(String resourcePool) {
            this.resourcePool = resourcePool;
        }

        public String getHost() {
            return host;
        }

        public void setHost(String host) {
            this.host = host;
        }

        public String getCluster() {
            return cluster;
        }

        public void setCluster(String cluster) {
            this.cluster = cluster;
        }

        public String getDatastore() {
            return datastore;
        }

        public void setDatastore(String datastore) {
            this.datastore = datastore;
        }
    }

    public static final class DiskCloneSpec {
        private String datastore;

        public DiskCloneSpec() {
        }

        public String getDatastore() {
            return datastore;
        }

        public void setDatastore(String datastore) {
            this.datastore = datastore;
        }
    }

    public static final class CloneSpec {
        private String source;
        private String name;
        private ClonePlacementSpec placement;
        private Set<String> disksToRemove;
        private Map<String, DiskCloneSpec> disksToUpdate;
        private Boolean powerOn;
        private GuestCustomizationSpec guestCustomizationSpec;

        public CloneSpec() {
        }

        public String getSource() {
            return source;
        }

        public void setSource(String source) {
            this.source = source;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public ClonePlacementSpec getPlacement() {
            return placement;
        }

        public void setPlacement(ClonePlacementSpec placement) {
            this.placement = placement;
        }

        public Set<String> getDisksToRemove() {
            return disksToRemove;
        }

        public void setDisksToRemove(Set<String> disksToRemove) {
            this.disksToRemove = disksToRemove;
        }

        public Map<String, DiskCloneSpec> getDisksToUpdate() {
            return disksToUpdate;
        }

        public void setDisksToUpdate(Map<String, DiskCloneSpec> disksToUpdate) {
            this.disksToUpdate = disksToUpdate;
        }

        public Boolean getPowerOn() {
            return powerOn;
        }

        public void setPowerOn(Boolean powerOn) {
            this.powerOn = powerOn;
        }

        public GuestCustomizationSpec getGuestCustomizationSpec() {
            return guestCustomizationSpec;
        }

        public void setGuestCustomizationSpec(GuestCustomizationSpec guestCustomizationSpec) {
            this.guestCustomizationSpec = guestCustomizationSpec;
        }
    }

    public static final class RelocatePlacementSpec {
        private String folder;
        private String resourcePool;
        private String host;
        private String cluster;
        private String datastore;

        public RelocatePlacementSpec() {
        }

        public String getFolder() {
            return folder;
        }

        public void setFolder(String folder) {
            this.folder = folder;
        }

        public String getResourcePool() {
            return resourcePool;
        }

        public void setResourcePool(String resourcePool) {
            this.resourcePool = resourcePool;
        }

        public String getHost() {
            return host;
        }

        public void setHost(String host) {
            this.host = host;
        }

        public String getCluster() {
            return cluster;
        }

        public void setCluster(String cluster) {
            this.cluster = cluster;
        }

        public String getDatastore() {
            return datastore;
        }

        public void setDatastore(String datastore) {
            this.datastore = datastore;
        }
    }

    public static final class DiskRelocateSpec {
        private String datastore;

        public DiskRelocateSpec() {
        }

        public String getDatastore() {
            return datastore;
        }

        public void setDatastore(String datastore) {
            this.datastore = datastore;
        }
    }

    public static final class RelocateSpec {
        private RelocatePlacementSpec placement;
        private Map<String, DiskRelocateSpec> disks;

        public RelocateSpec() {
        }

        public RelocatePlacementSpec getPlacement() {
            return placement;
        }

        public void setPlacement(RelocatePlacementSpec placement) {
            this.placement = placement;
        }

        public Map<String, DiskRelocateSpec> getDisks() {
            return disks;
        }

        public void setDisks(Map<String, DiskRelocateSpec> disks) {
            this.disks = disks;
        }
    }
}
