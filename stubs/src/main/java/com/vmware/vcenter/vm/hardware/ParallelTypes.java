/* Stand-in for the generated API bindings: only what this project calls. */

package com.vmware.vcenter.vm.hardware;

import com.vmware.vapi.bindings.ApiEnumeration;
import com.vmware.vcenter.vm.hardware.ConnectionState;

public interface ParallelTypes {
    public static final class BackingType extends ApiEnumeration<BackingType> {
        public enum Values {
            FILE,
            HOST_DEVICE,
            _UNKNOWN
        }

        public static final BackingType FILE = new BackingType("FILE");
        public static final BackingType HOST_DEVICE = new BackingType("HOST_DEVICE");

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
        private String file;
        private String hostDevice;
        private Boolean autoDetect;

        public BackingInfo() {
        }

        public BackingType getType() {
            return type;
        }

        public void setType(BackingType type) {
            this.type = type;
        }

        public String getFile() {
            return file;
        }

        public void setFile(String file) {
            this.file = file;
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
    }

    public static final class BackingSpec {
        private BackingType type;
        private String file;
        private String hostDevice;

        public BackingSpec() {
        }

        public BackingType getType() {
            return type;
        }

        public void setType(BackingType type) {
            this.type = type;
        }

        public String getFile() {
            return file;
        }

        public void setFile(String file) {
            this.file = file;
        }

        public String getHostDevice() {
            return hostDevice;
        }

        public void setHostDevice(String hostDevice) {
            this.hostDevice = hostDevice;
        }
    }

    public static final class Info {
        private String label;
        private BackingInfo backing;
        private ConnectionState state;
        private Boolean startConnected;
        private Boolean allowGuestControl;

        public Info() {
        }

        public String getLabel() {
            return label;
        }

        public void setLabel(String label) {
            this.label = label;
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
        private BackingSpec backing;
        private Boolean startConnected;
        private Boolean allowGuestControl;

        public CreateSpec() {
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
        private BackingSpec backing;
        private Boolean startConnected;
        private Boolean allowGuestControl;

        public UpdateSpec() {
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
        private String port;

        public Summary() {
        }

        public String getPort() {
            return port;
        }

        public void setPort(String port) {
            this.port = port;
        }

        public static final class Builder {
            private final Summary result = new Summary();

            public Builder(String port) {
                result.setPort(port);
            }

            /**
             * In this stub build() returns the one Summary made when the builder was created, so
             * every call gives the same object and a later setPort on one result shows in all of
             * them; the SDK's generated builder makes a new Summary on each call.
             */
            public Summary build() {
                return result;
            }
        }
    }
}
