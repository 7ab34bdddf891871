/* Stand-in for the generated API bindings: only what this project calls. */

package com.vmware.vcenter.vm.hardware;

import com.vmware.vapi.bindings.ApiEnumeration;
import com.vmware.vcenter.vm.hardware.IdeAddressInfo;
import com.vmware.vcenter.vm.hardware.IdeAddressSpec;
import com.vmware.vcenter.vm.hardware.SataAddressInfo;
import com.vmware.vcenter.vm.hardware.SataAddressSpec;
import com.vmware.vcenter.vm.hardware.ScsiAddressInfo;
import com.vmware.vcenter.vm.hardware.ScsiAddressSpec;

/**
 * Bare field holders without the equals, hashCode and toString overrides of the generated
 * bindings; only Summary has a builder, and it sets just the disk id.
 */
public interface DiskTypes {
    public static final class HostBusAdapterType extends ApiEnumeration<HostBusAdapterType> {
        public enum Values {
            IDE,
            SCSI,
            SATA,
            _UNKNOWN
        }

        public static final HostBusAdapterType IDE = new HostBusAdapterType("IDE");
        public static final HostBusAdapterType SCSI = new HostBusAdapterType("SCSI");
        public static final HostBusAdapterType SATA = new HostBusAdapterType("SATA");

        private HostBusAdapterType(String name) {
            super(name);
        }

        public static HostBusAdapterType valueOf(String name) {
            return valueOf(HostBusAdapterType.class, name, HostBusAdapterType::new);
        }

        public Values getEnumValue() {
            return enumValue(Values.class);
        }
    }

    public static final class BackingType extends ApiEnumeration<BackingType> {
        public enum Values {
            VMDK_FILE,
            _UNKNOWN
        }

        public static final BackingType VMDK_FILE = new BackingType("VMDK_FILE");

        private BackingType(String name) {
            super(name);
        }

        public static BackingType valueOf(String name) {
            return valueOf(BackingType.class, name, BackingType::new);
        }

        public Values getEnumValue() {
            return enumValue(Values.class);
        }
    }

    public static final class BackingInfo {
        private BackingType type;
        private String vmdkFile;

        public BackingInfo() {
        }

        public BackingType getType() {
            return type;
        }

        public void setType(BackingType type) {
            this.type = type;
        }

        public String getVmdkFile() {
            return vmdkFile;
        }

        public void setVmdkFile(String vmdkFile) {
            this.vmdkFile = vmdkFile;
        }
    }

    public static final class BackingSpec {
        private BackingType type;
        private String vmdkFile;

        public BackingSpec() {
        }

        public BackingType getType() {
            return type;
        }

        public void setType(BackingType type) {
            this.type = type;
        }

        public String getVmdkFile() {
            return vmdkFile;
        }

        public void setVmdkFile(String vmdkFile) {
            this.vmdkFile = vmdkFile;
        }
    }

    public static final class VmdkCreateSpec {
        private String name;
        private Long capacity;

        public VmdkCreateSpec() {
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public Long getCapacity() {
            return capacity;
        }

        public void setCapacity(Long capacity) {
            this.capacity = capacity;
        }
    }

    public static final class Info {
        private String label;
        private HostBusAdapterType type;
        private IdeAddressInfo ide;
        private ScsiAddressInfo scsi;
        private SataAddressInfo sata;
        private BackingInfo backing;
        private Long capacity;

        public Info() {
        }

        public String getLabel() {
            return label;
        }

        public void setLabel(String label) {
            this.label = label;
        }

        public HostBusAdapterType getType() {
            return type;
        }

        public void setType(HostBusAdapterType type) {
            this.type = type;
        }

        public IdeAddressInfo getIde() {
            return ide;
        }

        public void setIde(IdeAddressInfo ide) {
            this.ide = ide;
        }

        public ScsiAddressInfo getScsi() {
            return scsi;
        }

        public void setScsi(ScsiAddressInfo scsi) {
            this.scsi = scsi;
        }

        public SataAddressInfo getSata() {
            return sata;
        }

        public void setSata(SataAddressInfo sata) {
            this.sata = sata;
        }

        public BackingInfo getBacking() {
            return backing;
        }

        public void setBacking(BackingInfo backing) {
            this.backing = backing;
        }

        public Long getCapacity() {
            return capacity;
        }

        public void setCapacity(Long capacity) {
            this.capacity = capacity;
        }
    }

    public static final class CreateSpec {
        private HostBusAdapterType type;
        private IdeAddressSpec ide;
        private ScsiAddressSpec scsi;
        private SataAddressSpec sata;
        private BackingSpec backing;
        private VmdkCreateSpec newVmdk;

        public CreateSpec() {
        }

        public HostBusAdapterType getType() {
            return type;
        }

        public void setType(HostBusAdapterType type) {
            this.type = type;
        }

        public IdeAddressSpec getIde() {
            return ide;
        }

        public void setIde(IdeAddressSpec ide) {
            this.ide = ide;
        }

        public ScsiAddressSpec getScsi() {
            return scsi;
        }

        public void setScsi(ScsiAddressSpec scsi) {
            this.scsi = scsi;
        }

        public SataAddressSpec getSata() {
            return sata;
        }

        public void setSata(SataAddressSpec sata) {
            this.sata = sata;
        }

        public BackingSpec getBacking() {
            return backing;
        }

        public void setBacking(BackingSpec backing) {
            this.backing = backing;
        }

        public VmdkCreateSpec getNewVmdk() {
            return newVmdk;
        }

        public void setNewVmdk(VmdkCreateSpec newVmdk) {
            this.newVmdk = newVmdk;
        }
    }

    public static final class UpdateSpec {
        private BackingSpec backing;

        public UpdateSpec() {
        }

        public BackingSpec getBacking() {
            return backing;
        }

        public void setBacking(BackingSpec backing) {
            this.backing = backing;
        }
    }

    public static final class Summary {
        private String disk;

        public Summary() {
        }

        public String getDisk() {
            return disk;
        }

        public void setDisk(String disk) {
            this.disk = disk;
        }

        /**
         * build() returns the single Summary made with this Builder, so repeated calls share one
         * object.
         */
        public static final class Builder {
            private final Summary result = new Summary();

            public Builder(String disk) {
                result.setDisk(disk);
            }

            public Summary build() {
                return result;
            }
        }
    }
}
