/* Stand-in for the generated API bindings: only what this project calls. */

package com.vmware.vcenter;

import java.util.Set;

public interface DatacenterTypes {
    public static final class CreateSpec {
        private String name;
        private String folder;

        public CreateSpec() {
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public String getFolder() {
            return folder;
        }

        public void setFolder(String folder) {
            this.folder = folder;
        }
    }

    public static final class FilterSpec {
        private Set<String> datacenters;
        private Set<String> names;
        private Set<String> folders;

        public FilterSpec() {
        }

        public Set<String> getDatacenters() {
            return datacenters;
        }

        public void setDatacenters(Set<String> datacenters) {
            this.datacenters = datacenters;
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
    }

    public static final class Summary {
        private String datacenter;
        private String name;

        public Summary() {
        }

        public String getDatacenter() {
            return datacenter;
        }

        public void setDatacenter(String datacenter) {
            this.datacenter = datacenter;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public static final class Builder {
            /**
             * In this stub each builder in this file creates one object here and returns that same
             * object from every build() call, so a second build() shares it; the generated
             * bindings build a new object on each call.
             */
            private final Summary result = new Summary();

            public Builder(String datacenter, String name) {
                result.setDatacenter(datacenter);
                result.setName(name);
            }

            public Summary build() {
                return result;
            }
        }
    }

    public static final class Info {
        private String name;
        private String datastoreFolder;
        private String hostFolder;
        private String networkFolder;
        private String vmFolder;

        public Info() {
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public String getDatastoreFolder() {
            return datastoreFolder;
        }

        public void setDatastoreFolder(String datastoreFolder) {
            this.datastoreFolder = datastoreFolder;
        }

        public String getHostFolder() {
            return hostFolder;
        }

        public void setHostFolder(String hostFolder) {
            this.hostFolder = hostFolder;
        }

        public String getNetworkFolder() {
            return networkFolder;
        }

        public void setNetworkFolder(String networkFolder) {
            this.networkFolder = networkFolder;
        }

        public String getVmFolder() {
            return vmFolder;
        }

        public void setVmFolder(String vmFolder) {
            this.vmFolder = vmFolder;
        }

        public static final class Builder {
            private final Info result = new Info();

            public Builder(String name, String datastoreFolder, String hostFolder, String networkFolder, String vmFolder) {
                result.setName(name);
                result.setDatastoreFolder(datastoreFolder);
                result.setHostFolder(hostFolder);
                result.setNetworkFolder(networkFolder);
                result.setVmFolder(vmFolder);
            }

            public Info build() {
                return result;
            }
        }
    }
}
