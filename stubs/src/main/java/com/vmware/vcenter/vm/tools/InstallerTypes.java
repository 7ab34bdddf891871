/* Stand-in for the generated API bindings: only what this project calls. */

package com.vmware.vcenter.vm.tools;

public interface InstallerTypes {
    public static final class Info {
        private Boolean isConnected;

        public Info() {
        }

        public Boolean getIsConnected() {
            return isConnected;
        }

        public void setIsConnected(Boolean isConnected) {
            this.isConnected = isConnected;
        }
    }
}
