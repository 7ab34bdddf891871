/* Stand-in for the generated API bindings: only what this project calls. */

package com.vmware.vcenter.storage.policies;

import java.util.List;

public interface VMTypes {
    public static final class Info {
        private Boolean vmHome;
        private List<String> disks;

        public Info() {
        }

        public Boolean getVmHome() {
            return vmHome;
        }

        public void setVmHome(Boolean vmHome) {
            this.vmHome = vmHome;
        }

        public List<String> getDisks() {
            return disks;
        }

        public void setDisks(List<String> disks) {
            this.disks = disks;
        }
    }
}
