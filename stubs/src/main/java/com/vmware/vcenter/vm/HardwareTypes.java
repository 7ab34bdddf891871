/* Stand-in for the generated API bindings: only what this project calls. */

package com.vmware.vcenter.vm;

import com.vmware.vapi.bindings.ApiEnumeration;
import com.vmware.vapi.std.errors.Error;

public interface HardwareTypes {
    public static final class Version extends ApiEnumeration<Version> {
        public enum Values {
            VMX_03,
            VMX_04,
            VMX_06,
            VMX_07,
            VMX_08,
            VMX_09,
            VMX_10,
            VMX_11,
            VMX_12,
            VMX_13,
            VMX_14,
            VMX_15,
            VMX_16,
            VMX_17,
            VMX_18,
            VMX_19,
            _UNKNOWN
        }

        public static final Version VMX_03 = new Version("VMX_03");
        public static final Version VMX_04 = new Version("VMX_04");
        public static final Version VMX_06 = new Version("VMX_06");
        public static final Version VMX_07 = new Version("VMX_07");
        public static final Version VMX_08 = new Version("VMX_08");
        public static final Version VMX_09 = new Version("VMX_09");
        public static final Version VMX_10 = new Version("VMX_10");
        public static final Version VMX_11 = new Version("VMX_11");
        public static final Version VMX_12 = new Version("VMX_12");
        public static final Version VMX_13 = new Version("VMX_13");
        public static final Version VMX_14 = new Version("VMX_14");
        public static final Version VMX_15 = new Version("VMX_15");
        public static final Version VMX_16 = new Version("VMX_16");
        public static final Version VMX_17 = new Version("VMX_17");
        public static final Version VMX_18 = new Version("VMX_18");
        public static final Version VMX_19 = new Version("VMX_19");

        private Version(String name) {
            super(name);
        }

        public static Version valueOf(String name) {
            return valueOf(Version.class, name, Version::new);
        }

        public Values getEnumValue() {
            return enumValue(Values.class);
        }
    }

    public static final class UpgradePolicy extends ApiEnumeration<UpgradePolicy> {
        public enum Values {
            NEVER,
            AFTER_CLEAN_SHUTDOWN,
            ALWAYS,
            _UNKNOWN
        }

        public static final UpgradePolicy NEVER = new UpgradePolicy("NEVER");
        public static final UpgradePolicy AFTER_CLEAN_SHUTDOWN = new UpgradePolicy("AFTER_CLEAN_SHUTDOWN");
        public static final UpgradePolicy ALWAYS = new UpgradePolicy("ALWAYS");

        private UpgradePolicy(String name) {
            super(name);
        }

        public static UpgradePolicy valueOf(String name) {
            return valueOf(UpgradePolicy.class, name, UpgradePolicy::new);
        }

        public Values getEnumValue() {
            return enumValue(Values.class);
        }
    }

    public static final class UpgradeStatus extends ApiEnumeration<UpgradeStatus> {
        public enum Values {
            NONE,
            PENDING,
            SUCCESS,
            FAILED,
            _UNKNOWN
        }

        public static final UpgradeStatus NONE = new UpgradeStatus("NONE");
        public static final UpgradeStatus PENDING = new UpgradeStatus("PENDING");
        public static final UpgradeStatus SUCCESS = new UpgradeStatus("SUCCESS");
        public static final UpgradeStatus FAILED = new UpgradeStatus("FAILED");

        private UpgradeStatus(String name) {
            super(name);
        }

        public static UpgradeStatus valueOf(String name) {
            return valueOf(UpgradeStatus.class, name, UpgradeStatus::new);
        }

        public Values getEnumValue() {
            return enumValue(Values.class);
        }
    }

    public static final class Info {
        private Version version;
        private UpgradePolicy upgradePolicy;
        private Version upgradeVersion;
        private UpgradeStatus upgradeStatus;
        private Error upgradeError;

        public Info() {
        }

        public Version getVersion() {
            return version;
        }

        public void setVersion(Version version) {
            this.version = version;
        }

        public UpgradePolicy getUpgradePolicy() {
            return upgradePolicy;
        }

        public void setUpgradePolicy(UpgradePolicy upgradePolicy) {
            this.upgradePolicy = upgradePolicy;
        }

        public Version getUpgradeVersion() {
            return upgradeVersion;
        }

        public void setUpgradeVersion(Version upgradeVersion) {
            this.upgradeVersion = upgradeVersion;
        }

        public UpgradeStatus getUpgradeStatus() {
            return upgradeStatus;
        }

        public void setUpgradeStatus(UpgradeStatus upgradeStatus) {
            this.upgradeStatus = upgradeStatus;
        }

        public Error getUpgradeError() {
            return upgradeError;
        }

        public void setUpgradeError(Error upgradeError) {
            this.upgradeError = upgradeError;
        }
    }

    public static final class UpdateSpec {
        private UpgradePolicy upgradePolicy;
        private Version upgradeVersion;

        public UpdateSpec() {
        }

        public UpgradePolicy getUpgradePolicy() {
            return upgradePolicy;
        }

        public void setUpgradePolicy(UpgradePolicy upgradePolicy) {
            this.upgradePolicy = upgradePolicy;
        }

        public Version getUpgradeVersion() {
            return upgradeVersion;
        }

        public void setUpgradeVersion(Version upgradeVersion) {
            this.upgradeVersion = upgradeVersion;
        }
    }
}
