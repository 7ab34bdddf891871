/* Stand-in for the generated API bindings: only what this project calls. */

package com.vmware.vcenter;

import com.vmware.vapi.bindings.ApiEnumeration;
import java.util.Set;

public interface HostTypes {
    public static final class ConnectionState extends ApiEnumeration<ConnectionState> {
        public enum Values {
            CONNECTED,
            DISCONNECTED,
            NOT_RESPONDING,
            _UNKNOWN
        }

        public static final ConnectionState CONNECTED = new ConnectionState("CONNECTED");
        public static final ConnectionState DISCONNECTED = new ConnectionState("DISCONNECTED");
        public static final ConnectionState NOT_RESPONDING = new ConnectionState("NOT_RESPONDING");

        private ConnectionState(String name) {
            super(name);
        }

        public static ConnectionState valueOf(String name) {
            return valueOf(ConnectionState.class, name, ConnectionState::new);
        }

        public Values getEnumValue() {
            return enumValue(Values.class);
        }
    }

    public static final class PowerState extends ApiEnumeration<PowerState> {
        public enum Values {
            POWERED_ON,
            POWERED_OFF,
            STANDBY,
            _UNKNOWN
        }

        public static final PowerState POWERED_ON = new PowerState("POWERED_ON");
        public static final PowerState POWERED_OFF = new PowerState("POWERED_OFF");
        public static final PowerState STANDBY = new PowerState("STANDBY");

        private PowerState(String name) {
            super(name);
        }

        public static PowerState valueOf(String name) {
            return valueOf(PowerState.class, name, PowerState::new);
        }

        public Values getEnumValue() {
            return enumValue(Values.class);
        }
    }

    public static final class ThumbprintVerification extends ApiEnumeration<ThumbprintVerification> {
        public enum Values {
            NONE,
            THUMBPRINT,
            _UNKNOWN
        }

        public static final ThumbprintVerification NONE = new ThumbprintVerification("NONE");
        public static final ThumbprintVerification THUMBPRINT = new ThumbprintVerification("THUMBPRINT");

        private ThumbprintVerification(String name) {
            super(name);
        }

        public static ThumbprintVerification valueOf(String name) {
            return valueOf(ThumbprintVerification.class, name, ThumbprintVerification::new);
        }

        public Values getEnumValue() {
            return enumValue(Values.class);
        }
    }

    public static final class CreateSpec {
        private String hostname;
        private Long port;
        private String userName;
        private char[] password;
        private String folder;
        private ThumbprintVerification thumbprintVerification;
        private String thumbprint;
        private Boolean forceAdd;

        public CreateSpec() {
        }

        public String getHostname() {
            return hostname;
        }

        public void setHostname(String hostname) {
            this.hostname = hostname;
        }

        public Long getPort() {
            return port;
        }

        public void setPort(Long port) {
            this.port = port;
        }

        public String getUserName() {
            return userName;
        }

        public void setUserName(String userName) {
            this.userName = userName;
        }

        public char[] getPassword() {
            return password;
        }

        public void setPassword(char[] password) {
            this.password = password;
        }

        public String getFolder() {
            return folder;
        }

        public void setFolder(String folder) {
            this.folder = folder;
        }

        public ThumbprintVerification getThumbprintVerification() {
            return thumbprintVerification;
        }

        public void setThumbprintVerification(ThumbprintVerification thumbprintVerification) {
            this.thumbprintVerification = thumbprintVerification;
        }

        public String getThumbprint() {
            return thumbprint;
        }

        public void setThumbprint(String thumbprint) {
            this.thumbprint = thumbprint;
        }

        public Boolean getForceAdd() {
            return forceAdd;
        }

        public void setForceAdd(Boolean forceAdd) {
            this.forceAdd = forceAdd;
        }
    }

    public static final class FilterSpec {
        private Set<String> hosts;
        private Set<String> names;
        private Set<String> folders;
        private Set<String> datacenters;
        private Boolean standalone;
        private Set<String> clusters;
        private Set<ConnectionState> connectionStates;

        public FilterSpec() {
        }

        public Set<String> getHosts() {
            return hosts;
        }

        public void setHosts(Set<String> hosts) {
            this.hosts = hosts;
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

        public Boolean getStandalone() {
            return standalone;
        }

        public void setStandalone(Boolean standalone) {
            this.standalone = standalone;
        }

        public Set<String> getClusters() {
            return clusters;
        }

        public void setClusters(Set<String> clusters) {
            this.clusters = clusters;
        }

        public Set<ConnectionState> getConnectionStates() {
            return connectionStates;
        }

        public void setConnectionStates(Set<ConnectionState> connectionStates) {
            this.connectionStates = connectionStates;
        }
    }

    public static final class Summary {
        private String host;
        private String name;
        private ConnectionState connectionState;
        private PowerState powerState;

        public Summary() {
        }

        public String getHost() {
            return host;
        }

        public void setHost(String host) {
            this.host = host;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public ConnectionState getConnectionState() {
            return connectionState;
        }

        public void setConnectionState(ConnectionState connectionState) {
            this.connectionState = connectionState;
        }

        public PowerState getPowerState() {
            return powerState;
        }

        public void setPowerState(PowerState powerState) {
            this.powerState = powerState;
        }

        public static final class Builder {
            /**
             * In this stub the builder creates one object here and every build() returns it, so
             * calling setPowerState after build() changes the object already built; the generated
             * bindings build a new object on each call.
             */
            private final Summary result = new Summary();

            public Builder(String host, String name, ConnectionState connectionState) {
                result.setHost(host);
                result.setName(name);
                result.setConnectionState(connectionState);
            }

            public Builder setPowerState(PowerState powerState) {
                result.setPowerState(powerState);
                return this;
            }

            public Summary build() {
                return result;
            }
        }
    }
}
