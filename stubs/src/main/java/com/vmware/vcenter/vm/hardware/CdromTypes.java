/* Stand-in for the generated API bindings: only what this project calls. */

package com.vmware.vcenter.vm.hardware;

import com.vmware.vapi.bindings.ApiEnumeration;
import com.vmware.vcenter.vm.hardware.ConnectionState;
import com.vmware.vcenter.vm.hardware.IdeAddressInfo;
import com.vmware.vcenter.vm.hardware.IdeAddressSpec;
import com.vmware.vcenter.vm.hardware.SataAddressInfo;
import com.vmware.vcenter.vm.hardware.SataAddressSpec;

/**
 * Structures here are bare field holders without the equals, hashCode and toString overrides of
 * the generated bindings; the Summary builder only sets the id and returns one shared object from
 * build().
 */
public interface CdromTypes {
    public static final class HostBusAdapterType extends ApiEnumeration<HostBusAdapterType> {
        public enum Values {
            IDE,
            SATA,
            _UNKNOWN
        }

        public static final HostBusAdapterType IDE = new HostBusAdapterType("IDE");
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
            ISO_FILE,
            HOST_DEVICE,
            CLIENT_DEVICE,
            _UNKNOWN
        }

        public static final BackingType ISO_FILE = new BackingType("ISO_FILE");
        public static final BackingType HOST_DEVICE = new BackingType("HOST_DEVICE");
        public static final BackingType CLIENT_DEVICE = new BackingType("CLIENT_DEVICE");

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

    public static final class DeviceAccessType extends ApiEnumeration<DeviceAccessType> {
        public enum Values {
            EMULATION,
            PASSTHRU,
            PASSTHRU_EXCLUSIVE,
            _UNKNOWN
        }

        public static final DeviceAccessType EMULATION = new DeviceAccessType("EMULATION");
        public static final DeviceAccessType PASSTHRU = new DeviceAccessType("PASSTHRU");
        public static final DeviceAccessType PASSTHRU_EXCLUSIVE = new DeviceAccessType("PASSTHRU_EXCLUSIVE");

        private DeviceAccessType(String name) {
            super(name);
        }

        public static DeviceAccessType valueOf(String name) {
            return valueOf(DeviceAccessType.class, name, DeviceAccessType::new);
        }

        public Values getEnumValue() {
            return enumValue(Values.class);
        }
    }

    public static final class BackingInfo {
        private BackingType type;
        private String isoFile;
        private String hostDevice;
        private Boolean autoDetect;
        private DeviceAccessType deviceAccessType;

        public BackingInfo() {
        }

        public BackingType getType() {
            return type;
        }

        public void setType(BackingType type) {
            this.type = type;
        }

        public String getIsoFile() {
            return isoFile;
        }

        public void setIsoFile(String isoFile) {
            this.isoFile = isoFile;
        }

        public String getHostDevice() {
            return hostDevice;
        }

        public void setHostDevice(String hostDevice) {
            this.hostDevice = hostDevice;
        }

        public Boolean getAutoDetect() {
            return autoDetect;
        }

        public void setAutoDetect(Boolean autoDetect) {
            this.autoDetect = autoDetect;
        }

        public DeviceAccessType getDeviceAccessType() {
            return deviceAccessType;
        }

        public void setDeviceAccessType(DeviceAccessType deviceAccessType) {
            this.deviceAccessType = deviceAccessType;
        }
    }

    public static final class BackingSpec {
        private BackingType type;
        private String isoFile;
        private String hostDevice;
        private DeviceAccessType deviceAccessType;

        public BackingSpec() {
        }

        public BackingType getType() {
            return type;
        }

        public void setType(BackingType type) {
            this.type = type;
        }

        public String getIsoFile() {
            return isoFile;
        }

        public void setIsoFile(String isoFile) {
            this.isoFile = isoFile;
        }

        public String getHostDevice() {
            return hostDevice;
        }

        public void setHostDevice(String hostDevice) {
            this.hostDevice = hostDevice;
        }

        public DeviceAccessType getDeviceAccessType() {
            return deviceAccessType;
        }

        public void setDeviceAccessType(DeviceAccessType deviceAccessType) {
            this.deviceAccessType = deviceAccessType;
        }
    }

    public static final class Info {
        private HostBusAdapterType type;
        private String label;
        private IdeAddressInfo ide;
        private SataAddressInfo sata;
        private BackingInfo backing;
        private ConnectionState state;
        private Boolean startConnected;
        private Boolean allowGuestControl;

        public Info() {
        }

        public HostBusAdapterType getType() {
            return type;
        }

        public void setType(HostBusAdapterType type) {
            this.type = type;
        }

        public String getLabel() {
            return label;
        }

        public void setLabel(String label) {
            this.label = label;
        }

        public IdeAddressInfo getIde() {
            return ide;
        }

        public void setIde(IdeAddressInfo ide) {
            this.ide = ide;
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

        public ConnectionState getState() {
            return state;
        }

        public void setState(ConnectionState state) {
            this.state = state;
        }

        public Boolean getStartConnected() {
            return startConnected;
        }

        public void setStartConnected(Boolean startConnected) {
            this.startConnected = startConnected;
        }

        public Boolean getAllowGuestControl() {
            return allowGuestControl;
        }

        public void setAllowGuestControl(Boolean allowGuestControl) {
            this.allowGuestControl = allowGuestControl;
        }
    }

    public static final class CreateSpec {
        private HostBusAdapterType type;
        private IdeAddressSpec ide;
        private SataAddressSpec sata;
        private BackingSpec backing;
        private Boolean startConnected;
        private Boolean allowGuestControl;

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

        public Boolean getStartConnected() {
            return startConnected;
        }

        public void setStartConnected(Boolean startConnected) {
            this.startConnected = startConnected;
        }

        public Boolean getAllowGuestControl() {
            return allowGuestControl;
        }

        public void setAllowGuestControl(Boolean allowGuestControl) {
            this.allowGuestControl = allowGuestControl;
        }
    }

    public static final class UpdateSpec {
        private HostBusAdapterType type;
        private IdeAddressSpec ide;
        private SataAddressSpec sata;
        private BackingSpec backing;
        private Boolean startConnected;
        private Boolean allowGuestControl;

        public UpdateSpec() {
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

        public Boolean getStartConnected() {
            return startConnected;
        }

        public void setStartConnected(Boolean startConnected) {
            this.startConnected = startConnected;
        }

        public Boolean getAllowGuestControl() {
            return allowGuestControl;
        }

        public void setAllowGuestControl(Boolean allowGuestControl) {
            this.allowGuestControl = allowGuestControl;
        }
    }

    public static final class Summary {
        private String cdrom;

        public Summary() {
        }

        public String getCdrom() {
            return cdrom;
        }

        public void setCdrom(String cdrom) {
            this.cdrom = cdrom;
        }

        /**
         * build() returns the single Summary made with this Builder, so calling it twice gives the
         * same object.
         */
        public static final class Builder {
            private final Summary result = new Summary();

            public Builder(String cdrom) {
                result.setCdrom(cdrom);
            }

            public Summary build() {
                return result;
            }
        }
    }
}
