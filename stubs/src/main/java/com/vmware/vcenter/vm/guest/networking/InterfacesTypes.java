/* Stand-in for the generated API bindings: only what this project calls. */

package com.vmware.vcenter.vm.guest.networking;

import com.vmware.vapi.bindings.ApiEnumeration;
import com.vmware.vcenter.vm.guest.DhcpConfigInfo;
import com.vmware.vcenter.vm.guest.DnsAssignedValues;
import com.vmware.vcenter.vm.guest.DnsConfigInfo;
import java.util.List;

/**
 * Holds the enumerations and nested structures for guest network interfaces. IpAddressInfo,
 * IpConfigInfo and Info are bare getter and setter holders. The generated vAPI structures
 * implement StaticStructure and so offer a type description, validation and conversion to a data
 * value; these implement no vAPI interface and offer none of that.
 */
public interface InterfacesTypes {
    public static final class IpAddressOrigin extends ApiEnumeration<IpAddressOrigin> {
        public enum Values {
            OTHER,
            MANUAL,
            DHCP,
            LINKLAYER,
            RANDOM,
            _UNKNOWN
        }

        public static final IpAddressOrigin OTHER = new IpAddressOrigin("OTHER");
        public static final IpAddressOrigin MANUAL = new IpAddressOrigin("MANUAL");
        public static final IpAddressOrigin DHCP = new IpAddressOrigin("DHCP");
        public static final IpAddressOrigin LINKLAYER = new IpAddressOrigin("LINKLAYER");
        public static final IpAddressOrigin RANDOM = new IpAddressOrigin("RANDOM");

        private IpAddressOrigin(String name) {
            super(name);
        }

        public static IpAddressOrigin valueOf(String name) {
            return valueOf(IpAddressOrigin.class, name, IpAddressOrigin::new);
        }

        public Values getEnumValue() {
            return enumValue(Values.class);
        }
    }

    public static final class IpAddressStatus extends ApiEnumeration<IpAddressStatus> {
        public enum Values {
            PREFERRED,
            DEPRECATED,
            INVALID,
            INACCESSIBLE,
            UNKNOWN,
            TENTATIVE,
            DUPLICATE,
            _UNKNOWN
        }

        public static final IpAddressStatus PREFERRED = new IpAddressStatus("PREFERRED");
        public static final IpAddressStatus DEPRECATED = new IpAddressStatus("DEPRECATED");
        public static final IpAddressStatus INVALID = new IpAddressStatus("INVALID");
        public static final IpAddressStatus INACCESSIBLE = new IpAddressStatus("INACCESSIBLE");
        public static final IpAddressStatus UNKNOWN = new IpAddressStatus("UNKNOWN");
        public static final IpAddressStatus TENTATIVE = new IpAddressStatus("TENTATIVE");
        public static final IpAddressStatus DUPLICATE = new IpAddressStatus("DUPLICATE");

        private IpAddressStatus(String name) {
            super(name);
        }

        public static IpAddressStatus valueOf(String name) {
            return valueOf(IpAddressStatus.class, name, IpAddressStatus::new);
        }

        public Values getEnumValue() {
            return enumValue(Values.class);
        }
    }

    public static final class IpAddressInfo {
        private String ipAddress;
        private long prefixLength;
        private IpAddressOrigin origin;
        private IpAddressStatus state;

        public IpAddressInfo() {
        }

        public String getIpAddress() {
            return ipAddress;
        }

        public void setIpAddress(String ipAddress) {
            this.ipAddress = ipAddress;
        }

        public long getPrefixLength() {
            return prefixLength;
        }

        public void setPrefixLength(long prefixLength) {
            this.prefixLength = prefixLength;
        }

        public IpAddressOrigin getOrigin() {
            return origin;
        }

        public void setOrigin(IpAddressOrigin origin) {
            this.origin = origin;
        }

        public IpAddressStatus getState() {
            return state;
        }

        public void setState(IpAddressStatus state) {
            this.state = state;
        }
    }

    public static final class IpConfigInfo {
        private List<IpAddressInfo> ipAddresses;
        private DhcpConfigInfo dhcp;

        public IpConfigInfo() {
        }

        public List<IpAddressInfo> getIpAddresses() {
            return ipAddresses;
        }

        public void setIpAddresses(List<IpAddressInfo> ipAddresses) {
            this.ipAddresses = ipAddresses;
        }

        public DhcpConfigInfo getDhcp() {
            return dhcp;
        }

        public void setDhcp(DhcpConfigInfo dhcp) {
            this.dhcp = dhcp;
        }
    }

    public static final class Info {
        private DnsAssignedValues dnsValues;
        private String macAddress;
        private DnsConfigInfo dns;
        private IpConfigInfo ip;
        private List<String> winsServers;
        private String nic;

        public Info() {
        }

        public DnsAssignedValues getDnsValues() {
            return dnsValues;
        }

        public void setDnsValues(DnsAssignedValues dnsValues) {
            this.dnsValues = dnsValues;
        }

        public String getMacAddress() {
            return macAddress;
        }

        public void setMacAddress(String macAddress) {
            this.macAddress = macAddress;
        }

        public DnsConfigInfo getDns() {
            return dns;
        }

        public void setDns(DnsConfigInfo dns) {
            this.dns = dns;
        }

        public IpConfigInfo getIp() {
            return ip;
        }

        public void setIp(IpConfigInfo ip) {
            this.ip = ip;
        }

        public List<String> getWinsServers() {
            return winsServers;
        }

        public void setWinsServers(List<String> winsServers) {
            this.winsServers = winsServers;
        }

        public String getNic() {
            return nic;
        }

        public void setNic(String nic) {
            this.nic = nic;
        }
    }
}
