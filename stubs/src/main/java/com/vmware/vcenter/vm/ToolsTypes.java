/* Stand-in for the generated API bindings: only what this project calls. */

package com.vmware.vcenter.vm;

import com.vmware.vapi.bindings.ApiEnumeration;
import com.vmware.vapi.std.errors.Error;

/**
 * Enumerations and structures for guest tools status. Info and UpdateSpec are bare getter and
 * setter holders. The generated vAPI structures implement StaticStructure and so offer a type
 * description, validation and conversion to a data value; these two implement no vAPI interface
 * and offer none of that.
 */
public interface ToolsTypes {
    public static final class RunState extends ApiEnumeration<RunState> {
        public enum Values {
            NOT_RUNNING,
            RUNNING,
            EXECUTING_SCRIPTS,
            _UNKNOWN
        }

        public static final RunState NOT_RUNNING = new RunState("NOT_RUNNING");
        public static final RunState RUNNING = new RunState("RUNNING");
        public static final RunState EXECUTING_SCRIPTS = new RunState("EXECUTING_SCRIPTS");

        private RunState(String name) {
            super(name);
        }

        public static RunState valueOf(String name) {
            return valueOf(RunState.class, name, RunState::new);
        }

        public Values getEnumValue() {
            return enumValue(Values.class);
        }
    }

    public static final class VersionStatus extends ApiEnumeration<VersionStatus> {
        public enum Values {
            NOT_INSTALLED,
            CURRENT,
            UNMANAGED,
            TOO_OLD_UNSUPPORTED,
            SUPPORTED_OLD,
            SUPPORTED_NEW,
            TOO_NEW,
            BLACKLISTED,
            _UNKNOWN
        }

        public static final VersionStatus NOT_INSTALLED = new VersionStatus("NOT_INSTALLED");
        public static final VersionStatus CURRENT = new VersionStatus("CURRENT");
        public static final VersionStatus UNMANAGED = new VersionStatus("UNMANAGED");
        public static final VersionStatus TOO_OLD_UNSUPPORTED = new VersionStatus("TOO_OLD_UNSUPPORTED");
        public static final VersionStatus SUPPORTED_OLD = new VersionStatus("SUPPORTED_OLD");
        public static final VersionStatus SUPPORTED_NEW = new VersionStatus("SUPPORTED_NEW");
        public static final VersionStatus TOO_NEW = new VersionStatus("TOO_NEW");
        public static final VersionStatus BLACKLISTED = new VersionStatus("BLACKLISTED");

        private VersionStatus(String name) {
            super(name);
        }

        public static VersionStatus valueOf(String name) {
            return valueOf(VersionStatus.class, name, VersionStatus::new);
        }

        public Values getEnumValue() {
            return enumValue(Values.class);
        }
    }

    public static final class ToolsInstallType extends ApiEnumeration<ToolsInstallType> {
        public enum Values {
            UNKNOWN,
            MSI,
            TAR,
            OSP,
            OPEN_VM_TOOLS,
            _UNKNOWN
        }

        public static final ToolsInstallType UNKNOWN = new ToolsInstallType("UNKNOWN");
        public static final ToolsInstallType MSI = new ToolsInstallType("MSI");
        public static final ToolsInstallType TAR = new ToolsInstallType("TAR");
        public static final ToolsInstallType OSP = new ToolsInstallType("OSP");
        public static final ToolsInstallType OPEN_VM_TOOLS = new ToolsInstallType("OPEN_VM_TOOLS");

        private ToolsInstallType(String name) {
            super(name);
        }

        public static ToolsInstallType valueOf(String name) {
            return valueOf(ToolsInstallType.class, name, ToolsInstallType::new);
        }

        public Values getEnumValue() {
            return enumValue(Values.class);
        }
    }

    public static final class UpgradePolicy extends ApiEnumeration<UpgradePolicy> {
        public enum Values {
            MANUAL,
            UPGRADE_AT_POWER_CYCLE,
            _UNKNOWN
        }

        public static final UpgradePolicy MANUAL = new UpgradePolicy("MANUAL");
        public static final UpgradePolicy UPGRADE_AT_POWER_CYCLE = new UpgradePolicy("UPGRADE_AT_POWER_CYCLE");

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

    public static final class Info {
        private Boolean autoUpdateSupported;
        private Long installAttemptCount;
        private Error error;
        private Long versionNumber;
        private String version;
        private UpgradePolicy upgradePolicy;
        private VersionStatus versionStatus;
        private ToolsInstallType installType;
        private RunState runState;

        public Info() {
        }

        public Boolean getAutoUpdateSupported() {
            return autoUpdateSupported;
        }

        public void setAutoUpdateSupported(Boolean autoUpdateSupported) {
            this.autoUpdateSupported = autoUpdateSupported;
        }

        public Long getInstallAttemptCount() {
            return installAttemptCount;
        }

        public void setInstallAttemptCount(Long installAttemptCount) {
            this.installAttemptCount = installAttemptCount;
        }

        public Error getError() {
            return error;
        }

        public void setError(Error error) {
            this.error = error;
        }

        public Long getVersionNumber() {
            return versionNumber;
        }

        public void setVersionNumber(Long versionNumber) {
            this.versionNumber = versionNumber;
        }

        public String getVersion() {
            return version;
        }

        public void setVersion(String version) {
            this.version = version;
        }

        public UpgradePolicy getUpgradePolicy() {
            return upgradePolicy;
        }

        public void setUpgradePolicy(UpgradePolicy upgradePolicy) {
            this.upgradePolicy = upgradePolicy;
        }

        public VersionStatus getVersionStatus() {
            return versionStatus;
        }

        public void setVersionStatus(VersionStatus versionStatus) {
            this.versionStatus = versionStatus;
        }

        public ToolsInstallType getInstallType() {
            return installType;
        }

        public void setInstallType(ToolsInstallType installType) {
            this.installType = installType;
        }

        public RunState getRunState() {
            return runState;
        }

        public void setRunState(RunState runState) {
            this.runState = runState;
        }
    }

    public static final class UpdateSpec {
        private UpgradePolicy upgradePolicy;

        public UpdateSpec() {
        }

        public UpgradePolicy getUpgradePolicy() {
            return upgradePolicy;
        }

        public void setUpgradePolicy(UpgradePolicy upgradePolicy) {
            this.upgradePolicy = upgradePolicy;
        }
    }
}
