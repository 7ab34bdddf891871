/* Stand-in for the generated API bindings: only what this project calls. */

package com.vmware.vcenter.vm.hardware;

import com.vmware.vapi.bindings.ApiEnumeration;
import com.vmware.vcenter.vm.hardware.ConnectionState;

public interface EthernetTypes {
    public static final class EmulationType extends ApiEnumeration<EmulationType> {
        public enum Values {
            E1000,
            E1000E,
            PCNET32,
            VMXNET,
            VMXNET2,
            VMXNET3,
            _UNKNOWN
        }

        public static final EmulationType E1000 = new EmulationType("E1000");
        public static final EmulationType E1000E = new EmulationType("E1000E");
        public static final EmulationType PCNET32 = new EmulationType("PCNET32");
        public static final EmulationType VMXNET = new EmulationType("VMXNET");
        public static final EmulationType VMXNET2 = new EmulationType("VMXNET2");
        public static final EmulationType VMXNET3 = new EmulationType("VMXNET3");

        private EmulationType(String name) {
            super(name);
        }

        public static EmulationType valueOf(String name) {
            return valueOf(EmulationType.class, name, EmulationType::new);
        }

        public Values getEnumValue() {
            return enumValue(Values.class);
        }
    }

    public static final class MacAddressType extends ApiEnumeration<MacAddressType> {
        public enum Values {
            MANUAL,
            GENERATED,
            ASSIGNED,
            _UNKNOWN
        }

        public static final MacAddressType MANUAL = new MacAddressType("MANUAL");
        public static final MacAddressType GENERATED = new MacAddressType("GENERATED");
        public static final MacAddressType ASSIGNED = new MacAddressType("ASSIGNED");

        private MacAddressType(String name) {
            super(name);
        }

        public static MacAddressType valueOf(String name) {
            return valueOf(MacAddressType.class, name, MacAddressType::new);
        }

        public Values getEnumValue() {
            return enumValue(Values.class);
        }
    }

    public static final class BackingType extends ApiEnumeration<BackingType> {
        public enum Values {
            STANDARD_PORTGROUP,
            HOST_DEVICE,
            DISTRIBUTED_PORTGROUP,
            OPAQUE_NETWORK,
            _UNKNOWN
        }

        public static final BackingType STANDARD_PORTGROUP = new BackingType("STANDARD_PORTGROUP");
        public static final BackingType HOST_DEVICE = new BackingType("HOST_DEVICE");
        public static final BackingType DISTRIBUTED_PORTGROUP = new BackingType("DISTRIBUTED_PORTGROUP");
        public static final BackingType OPAQUE_NETWORK = new BackingType("OPAQUE_NETWORK");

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
        private String network;
        private String networkName;
        private String hostDevice;
        private String distributedSwitchUuid;
        private String distributedPort;
        private Long connectionCookie;
        private String opaqueNetworkType;
        private String opaqueNetworkId;

        public BackingInfo() {
        }

        public BackingType getType() {
            return type;
        }

        public void setType(BackingType type) {
            this.type = type;
        }

        public String getNetwork() {
            return network;
        }

        public void setNetwork(String network) {
            this.network = network;
        }

        public String getNetworkName() {
            return networkName;
        }

        public void setNetworkName(String networkName) {
            this.networkName = networkName;
        }

        public String getHostDevice() {
            return hostDevice;
        }

        public void setHostDevice(String hostDevice) {
            this.hostDevice = hostDevice;
        }

        public String getDistributedSwitchUuid() {
            return distributedSwitchUuid;
        }

        public void setDistributedSwitchUuid(String distributedSwitchUuid) {
            this.distributedSwitchUuid = distributedSwitchUuid;
        }

        public String getDistributedPort() {
            return distributedPort;
        }

        public void setDistributedPort(String distributedPort) {
            this.distributedPort = distributedPort;
        }

        public Long getConnectionCookie() {
            return connectionCookie;
        }

        public void setConnectionCookie(Long connectionCookie) {
            this.connectionCookie = connectionCookie;
        }

        public String getOpaqueNetworkType() {
            return opaqueNetworkType;
        }

        public void setOpaqueNetworkType(String opaqueNetworkType) {
            this.opaqueNetworkType = opaqueNetworkType;
        }

        public String getOpaqueNetworkId() {
            return opaqueNetworkId;
        }

        public void setOpaqueNetworkId(String opaqueNetworkId) {
            this.opaqueNetworkId = opaqueNetworkId;
        }
    }

    public static final class BackingSpec {
        private BackingType type;
        private String network;
        private String distributedPort;

        public BackingSpec() {
        }

        public BackingType getType() {
            return type;
        }

        public void setType(BackingType type) {
            this.type = type;
        }

        public String getNetwork() {
            return network;
        }

        public void setNetwork(String network) {
            this.network = network;
        }

        public String getDistributedPort() {
            return distributedPort;
        }

        public void setDistributedPort(String distributedPort) {
            this.distributedPort = distributedPort;
        }
    }

    public static final class Info {
        private EmulationType type;
        private String label;
        private Boolean uptCompatibilityEnabled;
        private MacAddressType macType;
        private String macAddress;
        private Long pciSlotNumber;
        private Boolean wakeOnLanEnabled;
        private BackingInfo backing;
        private ConnectionState state;
        private Boolean startConnected;
        private Boolean allowGuestControl;

        public Info() {
        }

        public EmulationType getType() {
            return type;
        }

        public void setType(EmulationType type) {
            this.type = type;
        }

        public String getLabel() {
            return label;
        }

        public void setLabel(String label) {
            this.label = label;
        }

        public Boolean getUptCompatibilityEnabled() {
            return uptCompatibilityEnabled;
        }

        public void setUptCompatibilityEnabled(Boolean uptCompatibilityEnabled) {
            this.uptCompatibilityEnabled = uptCompatibilityEnabled;
        }

        public MacAddressType getMacType() {
            return macType;
        }

        public void setMacType(MacAddressType macType) {
            this.macType = macType;
        }

        public String getMacAddress() {
            return macAddress;
        }

        public void setMacAddress(String macAddress) {
            this.macAddress = macAddress;
        }

        public Long getPciSlotNumber() {
            return pciSlotNumber;
        }

        public void setPciSlotNumber(Long pciSlotNumber) {
            this.pciSlotNumber = pciSlotNumber;
        }

        public Boolean getWakeOnLanEnabled() {
            return wakeOnLanEnabled;
        }

        public void setWakeOnLanEnabled(Boolean wakeOnLanEnabled) {
            this.wakeOnLanEnabled = wakeOnLanEnabled;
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
        private EmulationType type;
        private Boolean uptCompatibilityEnabled;
        private MacAddressType macType;
        private String macAddress;
        private Long pciSlotNumber;
        private Boolean wakeOnLanEnabled;
        private BackingSpec backing;
        private Boolean startConnected;
        private Boolean allowGuestControl;

        public CreateSpec() {
        }

        public EmulationType getType() {
            return type;
        }

        public void setType(EmulationType type) {
            this.type = type;
        }

        public Boolean getUptCompatibilityEnabled() {
            return uptCompatibilityEnabled;
        }

        public void setUptCompatibilityEnabled(Boolean uptCompatibilityEnabled) {
            this.uptCompatibilityEnabled = uptCompatibilityEnabled;
        }

        public MacAddressType getMacType() {
            return macType;
        }

        public void setMacType(MacAddressType macType) {
            this.macType = macType;
        }

        public String getMacAddress() {
            return macAddress;
        }

        public void setMacAddress(String macAddress) {
            this.macAddress = macAddress;
        }

        public Long getPciSlotNumber() {
            return pciSlotNumber;
        }

        public void setPciSlotNumber(Long pciSlotNumber) {
            this.pciSlotNumber = pciSlotNumber;
        }

        public Boolean getWakeOnLanEnabled() {
            return wakeOnLanEnabled;
        }

        public void setWakeOnLanEnabled(Boolean wakeOnLanEnabled) {
            this.wakeOnLanEnabled = wakeOnLanEnabled;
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
        private EmulationType type;
        private Boolean uptCompatibilityEnabled;
        private MacAddressType macType;
        private String macAddress;
        private Long pciSlotNumber;
        private Boolean wakeOnLanEnabled;
        private BackingSpec backing;
        private Boolean startConnected;
        private Boolean allowGuestControl;

        public UpdateSpec() {
        }

        public EmulationType getType() {
            return type;
        }

        public void setType(EmulationType type) {
            this.type = type;
        }

        public Boolean getUptCompatibilityEnabled() {
            return uptCompatibilityEnabled;
        }

        public void setUptCompatibilityEnabled(Boolean uptCompatibilityEnabled) {
            this.uptCompatibilityEnabled = uptCompatibilityEnabled;
        }

        public MacAddressType getMacType() {
            return macType;
        }

        public void setMacType(MacAddressType macType) {
            this.macType = macType;
        }

        public String getMacAddress() {
            return macAddress;
        }

        public void setMacAddress(String macAddress) {
            this.macAddress = macAddress;
        }

        public Long getPciSlotNumber() {
            return pciSlotNumber;
        }

        public void setPciSlotNumber(Long pciSlotNumber) {
            this.pciSlotNumber = pciSlotNumber;
        }

        public Boolean getWakeOnLanEnabled() {
            return wakeOnLanEnabled;
        }

        public void setWakeOnLanEnabled(Boolean wakeOnLanEnabled) {
            this.wakeOnLanEnabled = wakeOnLanEnabled;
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
        private String nic;

        public Summary() {
        }

        public String getNic() {
            return nic;
        }

        public void setNic(String nic) {
            this.nic = nic;
        }

        public static final class Builder {
            private final Summary result = new Summary();

            public Builder(String nic) {
                result.setNic(nic);
            }

            /**
             * In this stub build() returns the one Summary made when the builder was created, so
             * every call gives the same object and a later setNic on one result shows in all of
             * them; the SDK's generated builder makes a new Summary on each call.
             */
            public Summary build() {
                return result;
            }
        }
    }
}
