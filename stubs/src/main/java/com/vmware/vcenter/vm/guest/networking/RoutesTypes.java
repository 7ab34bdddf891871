/* Stand-in for the generated API bindings: only what this project calls. */

package com.vmware.vcenter.vm.guest.networking;

/**
 * Plain data holder with only getters and setters; unlike the generated bindings, it has no
 * equals, hashCode or toString overrides, so two Info objects with the same fields are not equal
 * here.
 */
public interface RoutesTypes {
    public static final class Info {
        private String network;
        private long prefixLength;
        private String gatewayAddress;
        private Long interfaceIndex;

        public Info() {
        }

        public String getNetwork() {
            return network;
        }

        public void setNetwork(String network) {
            this.network = network;
        }

        public long getPrefixLength() {
            return prefixLength;
        }

        public void setPrefixLength(long prefixLength) {
            this.prefixLength = prefixLength;
        }

        public String getGatewayAddress() {
            return gatewayAddress;
        }

        public void setGatewayAddress(String gatewayAddress) {
            this.gatewayAddress = gatewayAddress;
        }

        public Long getInterfaceIndex() {
            return interfaceIndex;
        }

        public void setInterfaceIndex(Long interfaceIndex) {
            this.interfaceIndex = interfaceIndex;
        }
    }
}
