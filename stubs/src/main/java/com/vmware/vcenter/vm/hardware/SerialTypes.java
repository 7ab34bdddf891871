/* Stand-in for the generated API bindings: only what this project calls. */

package com.vmware.vcenter.vm.hardware;

import com.vmware.vapi.bindings.ApiEnumeration;
import com.vmware.vcenter.vm.hardware.ConnectionState;
import java.net.URI;

public interface SerialTypes {
    public static final class BackingType extends ApiEnumeration<BackingType> {
        public enum Values {
            FILE,
            HOST_DEVICE,
            PIPE_SERVER,
            PIPE_CLIENT,
            NETWORK_SERVER,
            NETWORK_CLIENT,
            _UNKNOWN
        }

        public static final BackingType FILE = new BackingType("FILE");
        public static final BackingType HOST_DEVICE = new BackingType("HOST_DEVICE");
        public static final BackingType PIPE_SERVER = new BackingType("PIPE_SERVER");
        public static final BackingType PIPE_CLIENT = new BackingType("PIPE_CLIENT");
        public static final BackingType NETWORK_SERVER = new BackingType("NETWORK_SERVER");
        public static final BackingType NETWORK_CLIENT = new BackingType("NETWORK_CLIENT");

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

    /**
     * None of these structures overrides equals or hashCode, so two instances with the same fields
     * compare unequal here, unlike the generated bindings, which compare structures by their field
     * values.
     */
    public static final class BackingInfo {
        private BackingType type;
        private String file;
        private String hostDevice;
        private Boolean autoDetect;
        private String pipe;
        private Boolean noRxLoss;
        private URI networkLocation;
        private URI proxy;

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

        public String getPipe() {
            return pipe;
        }

        public void setPipe(String pipe) {
            this.pipe = pipe;
        }

        public Boolean getNoRxLoss() {
            return noRxLoss;
        }

        public void setNoRxLoss(Boolean noRxLoss) {
            this.noRxLoss = noRxLoss;
        }

        public URI getNetworkLocation() {
            return networkLocation;
        }

        public void setNetworkLocation(URI networkLocation) {
            this.networkLocation = networkLocation;
        }

        public URI getProxy() {
            return proxy;
        }

        public void setProxy(URI proxy) {
            this.proxy = proxy;
        }
    }

    public static final class BackingSpec {
        private BackingType type;
        private String file;
        private String hostDevice;
        private String pipe;
        private Boolean noRxLoss;
        private URI networkLocation;
        private URI proxy;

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

        public String getPipe() {
            return pipe;
        }

        public void setPipe(String pipe) {
            this.pipe = pipe;
        }

        public Boolean getNoRxLoss() {
            return noRxLoss;
        }

        public void setNoRxLoss(Boolean noRxLoss) {
            this.noRxLoss = noRxLoss;
        }

        public URI getNetworkLocation() {
            return networkLocation;
        }

        public void setNetworkLocation(URI networkLocation) {
            this.networkLocation = networkLocation;
        }

        public URI getProxy() {
            return proxy;
        }

        public void setProxy(URI proxy) {
            this.proxy = proxy;
        }
    }

    public static final class Info {
        private String label;
        private Boolean yieldOnPoll;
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

        public Boolean getYieldOnPoll() {
            return yieldOnPoll;
        }

        public void setYieldOnPoll(Boolean yieldOnPoll) {
            this.yieldOnPoll = yieldOnPoll;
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
        private Boolean yieldOnPoll;
        private BackingSpec backing;
        private Boolean startConnected;
        private Boolean allowGuestControl;

        public CreateSpec() {
        }

        public Boolean getYieldOnPoll() {
            return yieldOnPoll;
        }

        public void setYieldOnPoll(Boolean yieldOnPoll) {
            this.yieldOnPoll = yieldOnPoll;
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
        private Boolean yieldOnPoll;
        private BackingSpec backing;
        private Boolean startConnected;
        private Boolean allowGuestControl;

        public UpdateSpec() {
        }

        public Boolean getYieldOnPoll() {
            return yieldOnPoll;
        }

        public void setYieldOnPoll(Boolean yieldOnPoll) {
            this.yieldOnPoll = yieldOnPoll;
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

            public Summary build() {
                return result;
            }
        }
    }
}
