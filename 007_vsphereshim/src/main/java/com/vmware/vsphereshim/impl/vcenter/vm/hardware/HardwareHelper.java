/*
 * Converts between vSphere VM configuration data and the vAPI hardware types in both directions.
 * getHardwareInfo maps a ConfigInfo's version string and scheduled-upgrade info into
 * HardwareTypes.Info. updateConfigSpecWithHardware writes an UpdateSpec's upgrade policy and
 * target version into a ConfigSpec for a reconfigure call. Version strings and policy names are
 * translated by the small converters below.
 */
package com.vmware.vsphereshim.impl.vcenter.vm.hardware;

import com.vmware.vcenter.vm.HardwareTypes;
import com.vmware.vim.binding.vim.vm.ConfigInfo;
import com.vmware.vim.binding.vim.vm.ConfigSpec;
import com.vmware.vim.binding.vim.vm.ScheduledHardwareUpgradeInfo;
import com.vmware.vsphereshim.impl.vcenter.vm.device.DeviceHelper;
import com.vmware.vsphereshim.lib.VimExceptionHandler;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HardwareHelper extends DeviceHelper {
  private static final Logger logger = LoggerFactory.getLogger(HardwareHelper.class);

  public HardwareHelper(){}

  /**
   * Fills version, policy and status; when the VM has no scheduled upgrade info the result reports
   * policy NEVER and status NONE with no upgrade version. Example: policy "onSoftPowerOff" with
   * version key "vmx-11" yields AFTER_CLEAN_SHUTDOWN and upgrade version VMX_11.
   */
  public HardwareTypes.Info getHardwareInfo(ConfigInfo configInfo) {
     HardwareTypes.Info hardwareInfo = new HardwareTypes.Info();

     hardwareInfo.setVersion(toHardwareVersion(configInfo.getVersion()));

     ScheduledHardwareUpgradeInfo upgradeInfo = configInfo.getScheduledHardwareUpgradeInfo();
     HardwareTypes.UpgradePolicy upgradePolicy = HardwareTypes.UpgradePolicy.NEVER;
     HardwareTypes.UpgradeStatus upgradeStatus = HardwareTypes.UpgradeStatus.NONE;
     if (upgradeInfo != null) {
        upgradePolicy = getUpgradePolicy(upgradeInfo.getUpgradePolicy());
        // An upgrade version is only reported for policies that schedule an upgrade; under NEVER
        // it stays unset even if the VIM data holds a key.
        if (HardwareTypes.UpgradePolicy.ALWAYS.equals(upgradePolicy) ||
            HardwareTypes.UpgradePolicy.AFTER_CLEAN_SHUTDOWN.equals(upgradePolicy)) {
           hardwareInfo.setUpgradeVersion(
              toHardwareVersion(upgradeInfo.getVersionKey()));
        }

        upgradeStatus = getUpgradeStatus(upgradeInfo.getScheduledHardwareUpgradeStatus());
        // The VIM fault is converted into a vAPI error only when the status maps to FAILED.
        if (HardwareTypes.UpgradeStatus.FAILED.equals(upgradeStatus)) {
           hardwareInfo.setUpgradeError(
              VimExceptionHandler.convertVimToVapiError(upgradeInfo.getFault()));
        }
     }
     hardwareInfo.setUpgradePolicy(upgradePolicy);
     hardwareInfo.setUpgradeStatus(upgradeStatus);

     return hardwareInfo;
  }

  /**
   * Use to convert VIM HardwareUpgradePolicy to local UpgradePolicy
   * @param upgradePolicy which is VIM HardwareUpgradePolicy
   * @return UpgradePolicy
   */
  private HardwareTypes.UpgradePolicy getUpgradePolicy(String upgradePolicy) {
     if (ScheduledHardwareUpgradeInfo.HardwareUpgradePolicy.always.name().equals(upgradePolicy)) {
        return HardwareTypes.UpgradePolicy.ALWAYS;
     } else if (ScheduledHardwareUpgradeInfo.HardwareUpgradePolicy.never.name().equals(upgradePolicy)) {
        return HardwareTypes.UpgradePolicy.NEVER;
     } else if (ScheduledHardwareUpgradeInfo.HardwareUpgradePolicy.onSoftPowerOff.name().equals(upgradePolicy)) {
        return HardwareTypes.UpgradePolicy.AFTER_CLEAN_SHUTDOWN;
     } else {
        logger.warn("Unknown VIM upgrade policy {}", upgradePolicy);
        // Values other than the three VIM names are handed unchanged to UpgradePolicy.valueOf.
        return HardwareTypes.UpgradePolicy.valueOf(upgradePolicy);
     }
  }

  /**
   * Use to convert local UpgradePolicy to VIM HardwareUpgradePolicy
   * @param upgradePolicy which is UpgradePolicy
   * @return HardwareUpgradePolicy
   */
  private String getUpgradePolicy(HardwareTypes.UpgradePolicy upgradePolicy) {
     if (upgradePolicy == null) {
        return null;
     }
     switch(upgradePolicy.getEnumValue()) {
        case ALWAYS:
           return ScheduledHardwareUpgradeInfo.HardwareUpgradePolicy.always.name();
        case NEVER:
           return ScheduledHardwareUpgradeInfo.HardwareUpgradePolicy.never.name();
        case AFTER_CLEAN_SHUTDOWN:
           return ScheduledHardwareUpgradeInfo.HardwareUpgradePolicy.onSoftPowerOff.name();
        default:
           logger.warn("Unknown upgrade policy {}", upgradePolicy.name());
           // For an enum value without a case, the lower-cased constant name is sent as the VIM
           // policy.
           return upgradePolicy.name().toLowerCase();
     }
  }

  private HardwareTypes.UpgradeStatus getUpgradeStatus(String upgradeStatus) {
     // Maps a VIM status string by upper-casing it, e.g. "failed" becomes FAILED.
     return HardwareTypes.UpgradeStatus.valueOf(upgradeStatus.toUpperCase());
  }

  public void updateConfigSpecWithHardware(HardwareTypes.UpdateSpec spec, ConfigSpec configSpec) {
     if (spec == null) {
        return;
     }
     ScheduledHardwareUpgradeInfo upgradeInfo = new ScheduledHardwareUpgradeInfo();

     HardwareTypes.UpgradePolicy upgradePolicy = spec.getUpgradePolicy();
     // A null policy converts to null, yet the upgrade info object is still attached to the spec
     // below.
     upgradeInfo.setUpgradePolicy(getUpgradePolicy(upgradePolicy));
     // Only ALWAYS and AFTER_CLEAN_SHUTDOWN carry a version key; for NEVER any upgradeVersion in
     // the spec is ignored.
     if (HardwareTypes.UpgradePolicy.ALWAYS.equals(upgradePolicy) ||
         HardwareTypes.UpgradePolicy.AFTER_CLEAN_SHUTDOWN.equals(upgradePolicy)) {
        HardwareTypes.Version version = spec.getUpgradeVersion();
        upgradeInfo.setVersionKey(toVimHardwareVersion(version));
     }
     configSpec.setScheduledHardwareUpgradeInfo(upgradeInfo);
  }

  public String toVimHardwareVersion(HardwareTypes.Version hwVersion) {
     // A null version yields null, so an absent upgrade version leaves the VIM version key unset.
     if (hwVersion == null) {
        return null;
     }

     // for instance, convert VMX_07 to
     // "vmx-07"
     String vimVersion = hwVersion.name().toLowerCase();
     // The underscore has no special regex meaning here, so every underscore becomes a hyphen.
     vimVersion = vimVersion.replaceAll("_" , "-");
     return vimVersion;
  }

  public HardwareTypes.Version toHardwareVersion(String vimHwVersion) {
     if (vimHwVersion == null) {
        return null;
     }

     // for instance convert "vmx-11" to VMX_11
     String versionName = vimHwVersion.toUpperCase();
     versionName = versionName.replaceAll("-" , "_");
     return HardwareTypes.Version.valueOf(versionName);
  }
}
