/* Stand-in for the generated API bindings: only what this project calls. */

package com.vmware.vcenter.vm.guest;

import com.vmware.vapi.std.LocalizableMessage;
import com.vmware.vcenter.vm.GuestOS;
import com.vmware.vcenter.vm.GuestOSFamily;

public interface IdentityTypes {
    public static final class Info {
        private GuestOS name;
        private GuestOSFamily family;
        private LocalizableMessage fullName;
        private String hostName;
        private String ipAddress;

        public Info() {
        }

        public GuestOS getName() {
            return name;
        }

        public void setName(GuestOS name) {
            this.name = name;
        }

        public GuestOSFamily getFamily() {
            return family;
        }

        public void setFamily(GuestOSFamily family) {
            this.family = family;
        }

        public LocalizableMessage getFullName() {
            return fullName;
        }

        public void setFullName(LocalizableMessage fullName) {
            this.fullName = fullName;
        }

        public String getHostName() {
            return hostName;
        }

        public void setHostName(String hostName) {
            this.hostName = hostName;
        }

        public String getIpAddress() {
            return ipAddress;
        }

        public void setIpAddress(String ipAddress) {
            this.ipAddress = ipAddress;
        }

        public static final class Builder {
            private final Info result = new Info();

            public Builder(GuestOS name, GuestOSFamily family, LocalizableMessage fullName, String hostName) {
                result.setName(name);
                result.setFamily(family);
                result.setFullName(fullName);
                result.setHostName(hostName);
            }

            public Builder setIpAddress(String ipAddress) {
                result.setIpAddress(ipAddress);
                return this;
            }

            /**
             * Returns the Info the Builder holds, so every call gives the same object and a later
             * setIpAddress call changes it; the SDK Builder creates a new Info per build().
             */
            public Info build() {
                return result;
            }
        }
    }
}
