/* Stand-in for the generated API bindings: only what this project calls. */

package com.vmware.vcenter.vm.hardware;

import com.vmware.vapi.bindings.ApiEnumeration;

/**
 * Structures here are bare field holders with no equals, hashCode or toString, which the generated
 * binding classes do override; their builders also do less than the generated ones.
 */
public interface BootTypes {
    public static final class Type extends ApiEnumeration<Type> {
        public enum Values {
            BIOS,
            EFI,
            _UNKNOWN
        }

        public static final Type BIOS = new Type("BIOS");
        public static final Type EFI = new Type("EFI");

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

    public static final class NetworkProtocol extends ApiEnumeration<NetworkProtocol> {
        public enum Values {
            IPV4,
            IPV6,
            _UNKNOWN
        }

        public static final NetworkProtocol IPV4 = new NetworkProtocol("IPV4");
        public static final NetworkProtocol IPV6 = new NetworkProtocol("IPV6");

        private NetworkProtocol(String name) {
            super(name);
        }

        public static NetworkProtocol valueOf(String name) {
            return valueOf(NetworkProtocol.class, name, NetworkProtocol::new);
        }

        public Values getEnumValue() {
            return enumValue(Values.class);
        }
    }

    public static final class Info {
        private Type type;
        private Boolean efiLegacyBoot;
        private NetworkProtocol networkProtocol;
        private Long delay;
        private Boolean retry;
        private Long retryDelay;
        private Boolean enterSetupMode;

        public Info() {
        }

        public Type getType() {
            return type;
        }

        public void setType(Type type) {
            this.type = type;
        }

        public Boolean getEfiLegacyBoot() {
            return efiLegacyBoot;
        }

        public void setEfiLegacyBoot(Boolean efiLegacyBoot) {
            this.efiLegacyBoot = efiLegacyBoot;
        }

        public NetworkProtocol getNetworkProtocol() {
            return networkProtocol;
        }

        public void setNetworkProtocol(NetworkProtocol networkProtocol) {
            this.networkProtocol = networkProtocol;
        }

        public Long getDelay() {
            return delay;
        }

        public void setDelay(Long delay) {
            this.delay = delay;
        }

        public Boolean getRetry() {
            return retry;
        }

        public void setRetry(Boolean retry) {
            this.retry = retry;
        }

        public Long getRetryDelay() {
            return retryDelay;
        }

        public void setRetryDelay(Long retryDelay) {
            this.retryDelay = retryDelay;
        }

        public Boolean getEnterSetupMode() {
            return enterSetupMode;
        }

        public void setEnterSetupMode(Boolean enterSetupMode) {
            this.enterSetupMode = enterSetupMode;
        }

        /**
         * Writes the five arguments straight into one Info made with the Builder and offers no
         * setters for efiLegacyBoot or networkProtocol, which the generated Info builder can set;
         * build() returns that same object on every call, so a later change to one built Info
         * shows in all of them.
         */
        public static final class Builder {
            private final Info result = new Info();

            public Builder(Type type, Long delay, Boolean retry, Long retryDelay, Boolean enterSetupMode) {
                result.setType(type);
                result.setDelay(delay);
                result.setRetry(retry);
                result.setRetryDelay(retryDelay);
                result.setEnterSetupMode(enterSetupMode);
            }

            public Info build() {
                return result;
            }
        }
    }

    public static final class CreateSpec {
        private Type type;
        private Boolean efiLegacyBoot;
        private NetworkProtocol networkProtocol;
        private Long delay;
        private Boolean retry;
        private Long retryDelay;
        private Boolean enterSetupMode;

        public CreateSpec() {
        }

        public Type getType() {
            return type;
        }

        public void setType(Type type) {
            this.type = type;
        }

        public Boolean getEfiLegacyBoot() {
            return efiLegacyBoot;
        }

        public void setEfiLegacyBoot(Boolean efiLegacyBoot) {
            this.efiLegacyBoot = efiLegacyBoot;
        }

        public NetworkProtocol getNetworkProtocol() {
            return networkProtocol;
        }

        public void setNetworkProtocol(NetworkProtocol networkProtocol) {
            this.networkProtocol = networkProtocol;
        }

        public Long getDelay() {
            return delay;
        }

        public void setDelay(Long delay) {
            this.delay = delay;
        }

        public Boolean getRetry() {
            return retry;
        }

        public void setRetry(Boolean retry) {
            this.retry = retry;
        }

        public Long getRetryDelay() {
            return retryDelay;
        }

        public void setRetryDelay(Long retryDelay) {
            this.retryDelay = retryDelay;
        }

        public Boolean getEnterSetupMode() {
            return enterSetupMode;
        }

        public void setEnterSetupMode(Boolean enterSetupMode) {
            this.enterSetupMode = enterSetupMode;
        }

        /**
         * Has no setters at all, unlike the generated CreateSpec builder, which has one per field,
         * so build() can only yield a CreateSpec whose fields are all null, and it is the same
         * object on each call.
         */
        public static final class Builder {
            private final CreateSpec result = new CreateSpec();

            public Builder() {
            }

            public CreateSpec build() {
                return result;
            }
        }
    }

    public static final class UpdateSpec {
        private Type type;
        private Boolean efiLegacyBoot;
        private NetworkProtocol networkProtocol;
        private Long delay;
        private Boolean retry;
        private Long retryDelay;
        private Boolean enterSetupMode;

        public UpdateSpec() {
        }

        public Type getType() {
            return type;
        }

        public void setType(Type type) {
            this.type = type;
        }

        public Boolean getEfiLegacyBoot() {
            return efiLegacyBoot;
        }

        public void setEfiLegacyBoot(Boolean efiLegacyBoot) {
            this.efiLegacyBoot = efiLegacyBoot;
        }

        public NetworkProtocol getNetworkProtocol() {
            return networkProtocol;
        }

        public void setNetworkProtocol(NetworkProtocol networkProtocol) {
            this.networkProtocol = networkProtocol;
        }

        public Long getDelay() {
            return delay;
        }

        public void setDelay(Long delay) {
            this.delay = delay;
        }

        public Boolean getRetry() {
            return retry;
        }

        public void setRetry(Boolean retry) {
            this.retry = retry;
        }

        public Long getRetryDelay() {
            return retryDelay;
        }

        public void setRetryDelay(Long retryDelay) {
            this.retryDelay = retryDelay;
        }

        public Boolean getEnterSetupMode() {
            return enterSetupMode;
        }

        public void setEnterSetupMode(Boolean enterSetupMode) {
            this.enterSetupMode = enterSetupMode;
        }
    }
}
