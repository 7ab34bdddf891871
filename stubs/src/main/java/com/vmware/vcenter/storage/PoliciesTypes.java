/* Stand-in for the generated API bindings: only what this project calls. */

package com.vmware.vcenter.storage;

import java.util.List;
import java.util.Set;

public interface PoliciesTypes {
    public static final class FilterSpec {
        private Set<String> policies;

        public FilterSpec() {
        }

        public Set<String> getPolicies() {
            return policies;
        }

        public void setPolicies(Set<String> policies) {
            this.policies = policies;
        }
    }

    public static final class Summary {
        private String policy;
        private String name;
        private String description;

        public Summary() {
        }

        public String getPolicy() {
            return policy;
        }

        public void setPolicy(String policy) {
            this.policy = policy;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public String getDescription() {
            return description;
        }

        public void setDescription(String description) {
            this.description = description;
        }
    }

    public static final class CompatibilityInfo {
        private List<CompatibleDatastoreInfo> compatibleDatastores;

        public CompatibilityInfo() {
        }

        public List<CompatibleDatastoreInfo> getCompatibleDatastores() {
            return compatibleDatastores;
        }

        public void setCompatibleDatastores(List<CompatibleDatastoreInfo> compatibleDatastores) {
            this.compatibleDatastores = compatibleDatastores;
        }
    }

    public static final class CompatibleDatastoreInfo {
        private String datastore;

        public CompatibleDatastoreInfo() {
        }

        public String getDatastore() {
            return datastore;
        }

        public void setDatastore(String datastore) {
            this.datastore = datastore;
        }
    }
}
