/* Stand-in for the generated API bindings: only what this project calls. */

package com.vmware.vcenter;

import com.vmware.vapi.bindings.ApiEnumeration;
import java.util.Set;

/**
 * Plain field holders: no structure here overrides equals or hashCode, so two with equal fields
 * still compare unequal, unlike the SDK's generated structures.
 */
public interface NetworkTypes {
    public static final class Type extends ApiEnumeration<Type> {
        public enum Values {
            STANDARD_PORTGROUP,
            DISTRIBUTED_PORTGROUP,
            OPAQUE_NETWORK,
            _UNKNOWN
        }

        public static final Type STANDARD_PORTGROUP = new Type("STANDARD_PORTGROUP");
        public static final Type DISTRIBUTED_PORTGROUP = new Type("DISTRIBUTED_PORTGROUP");
        public static final Type OPAQUE_NETWORK = new Type("OPAQUE_NETWORK");

        private Type(String name) {
            super(name);
        }

        public static Type valueOf(String name) {
            return valueOf(Type.class, name, Type::new);
        }

        public Values getEnumValue() {
            return enumValue(Values.class);
        }
    }

    public static final class FilterSpec {
        private Set<String> networks;
        private Set<String> names;
        private Set<Type> types;
        private Set<String> folders;
        private Set<String> datacenters;

        public FilterSpec() {
        }

        public Set<String> getNetworks() {
            return networks;
        }

        public void setNetworks(Set<String> networks) {
            this.networks = networks;
        }

        public Set<String> getNames() {
            return names;
        }

        public void setNames(Set<String> names) {
            this.names = names;
        }

        public Set<Type> getTypes() {
            return types;
        }

        public void setTypes(Set<Type> types) {
            this.types = types;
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
    }

    public static final class Summary {
        private String network;
        private String name;
        private Type type;

        public Summary() {
        }

        public String getNetwork() {
            return network;
        }

        public void setNetwork(String network) {
            this.network = network;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public Type getType() {
            return type;
        }

        public void setType(Type type) {
            this.type = type;
        }

        public static final class Builder {
            private final Summary result = new Summary();

            public Builder(String network, String name, Type type) {
                result.setNetwork(network);
                result.setName(name);
                result.setType(type);
            }

            /**
             * Each call returns the same object made at construction, unlike the SDK builder,
             * which makes a new Summary per call.
             */
            public Summary build() {
                return result;
            }
        }
    }
}
