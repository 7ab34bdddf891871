/* Stand-in for the generated API bindings: only what this project calls. */

package com.vmware.vcenter;

import java.util.Set;

public interface ClusterTypes {
    public static final class FilterSpec {
        private Set<String> clusters;
        private Set<String> names;
        private Set<String> folders;
        private Set<String> datacenters;

        public FilterSpec() {
        }

        public Set<String> getClusters() {
            return clusters;
        }

        public void setClusters(Set<String> clusters) {
            this.clusters = clusters;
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
    }

    public static final class Summary {
        private String cluster;
        private String name;
        private Boolean haEnabled;
        private Boolean drsEnabled;

        public Summary() {
        }

        public String getCluster() {
            return cluster;
        }

        public void setCluster(String cluster) {
            this.cluster = cluster;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public Boolean getHaEnabled() {
            return haEnabled;
        }

        public void setHaEnabled(Boolean haEnabled) {
            this.haEnabled = haEnabled;
        }

        public Boolean getDrsEnabled() {
            return drsEnabled;
        }

        public void setDrsEnabled(Boolean drsEnabled) {
            this.drsEnabled = drsEnabled;
        }

        public static final class Builder {
            /**
             * In this stub the builder creates its one object here, and each build() call hands
             * back that same object, so later builder calls change what was already built; the
             * generated bindings keep the values and build a new object on each call. Both
             * builders in this file work this way.
             */
            private final Summary result = new Summary();

            public Builder(String cluster, String name, Boolean haEnabled, Boolean drsEnabled) {
                result.setCluster(cluster);
                result.setName(name);
                result.setHaEnabled(haEnabled);
                result.setDrsEnabled(drsEnabled);
            }

            public Summary build() {
                return result;
            }
        }
    }

    public static final class Info {
        private String name;
        private String resourcePool;

        public Info() {
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public String getResourcePool() {
            return resourcePool;
        }

        public void setResourcePool(String resourcePool) {
            this.resourcePool = resourcePool;
        }

        public static final class Builder {
            private final Info result = new Info();

            public Builder(String name, String resourcePool) {
                result.setName(name);
                result.setResourcePool(resourcePool);
            }

            public Info build() {
                return result;
            }
        }
    }
}
