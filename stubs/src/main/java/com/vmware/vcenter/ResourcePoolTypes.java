/* Stand-in for the generated API bindings: only what this project calls. */

package com.vmware.vcenter;

import java.util.Set;

/**
 * Plain field holders: no structure here overrides equals or hashCode, so two with equal fields
 * still compare unequal, unlike the SDK's generated structures.
 */
public interface ResourcePoolTypes {
    public static final class FilterSpec {
        private Set<String> resourcePools;
        private Set<String> names;
        private Set<String> parentResourcePools;
        private Set<String> datacenters;
        private Set<String> hosts;
        private Set<String> clusters;

        public FilterSpec() {
        }

        public Set<String> getResourcePools() {
            return resourcePools;
        }

        public void setResourcePools(Set<String> resourcePools) {
            this.resourcePools = resourcePools;
        }

        public Set<String> getNames() {
            return names;
        }

        public void setNames(Set<String> names) {
            this.names = names;
        }

        public Set<String> getParentResourcePools() {
            return parentResourcePools;
        }

        public void setParentResourcePools(Set<String> parentResourcePools) {
            this.parentResourcePools = parentResourcePools;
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
    }

    public static final class Summary {
        private String resourcePool;
        private String name;

        public Summary() {
        }

        public String getResourcePool() {
            return resourcePool;
        }

        public void setResourcePool(String resourcePool) {
            this.resourcePool = resourcePool;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public static final class Builder {
            private final Summary result = new Summary();

            public Builder(String resourcePool, String name) {
                result.setResourcePool(resourcePool);
                result.setName(name);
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

    public static final class Info {
        private String name;
        private Set<String> resourcePools;

        public Info() {
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public Set<String> getResourcePools() {
            return resourcePools;
        }

        public void setResourcePools(Set<String> resourcePools) {
            this.resourcePools = resourcePools;
        }

        public static final class Builder {
            private final Info result = new Info();

            public Builder(String name, Set<String> resourcePools) {
                result.setName(name);
                result.setResourcePools(resourcePools);
            }

            /**
             * As with Summary.Builder, repeated calls return one shared Info.
             */
            public Info build() {
                return result;
            }
        }
    }
}
