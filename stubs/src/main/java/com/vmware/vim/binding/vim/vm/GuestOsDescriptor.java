/* Stand-in for the maker's management-API bindings: only what this project calls. */
package com.vmware.vim.binding.vim.vm;

import com.vmware.vim.binding.vmodl.DynamicData;
import com.vmware.vim.binding.vmodl.TypeName;

/**
 * Holds only the id and the recommended memory, disk, firmware and controller values, while the
 * vSphere API guest OS descriptor also has properties such as family, fullName and supported CPU
 * and memory limits, which this stub has no members for.
 */
public class GuestOsDescriptor implements DynamicData {
   private static final long serialVersionUID = 1L;

   public String id;
   public int recommendedMemMB;
   public int recommendedDiskSizeMB;
   public String recommendedFirmware;
   public TypeName recommendedSCSIController;
   public TypeName recommendedDiskController;
   public TypeName recommendedCdromController;
   public TypeName recommendedEthernetCard;

   public String getId() {
      return id;
   }

   public void setId(String id) {
      this.id = id;
   }

   public int getRecommendedMemMB() {
      return recommendedMemMB;
   }

   public void setRecommendedMemMB(int recommendedMemMB) {
      this.recommendedMemMB = recommendedMemMB;
   }

   public int getRecommendedDiskSizeMB() {
      return recommendedDiskSizeMB;
   }

   public void setRecommendedDiskSizeMB(int recommendedDiskSizeMB) {
      this.recommendedDiskSizeMB = recommendedDiskSizeMB;
   }

   public String getRecommendedFirmware() {
      return recommendedFirmware;
   }

   public void setRecommendedFirmware(String recommendedFirmware) {
      this.recommendedFirmware = recommendedFirmware;
   }

   public TypeName getRecommendedSCSIController() {
      return recommendedSCSIController;
   }

   public void setRecommendedSCSIController(TypeName recommendedSCSIController) {
      this.recommendedSCSIController = recommendedSCSIController;
   }

   public TypeName getRecommendedDiskController() {
      return recommendedDiskController;
   }

   public void setRecommendedDiskController(TypeName recommendedDiskController) {
      this.recommendedDiskController = recommendedDiskController;
   }

   public TypeName getRecommendedCdromController() {
      return recommendedCdromController;
   }

   public void setRecommendedCdromController(TypeName recommendedCdromController) {
      this.recommendedCdromController = recommendedCdromController;
   }

   public TypeName getRecommendedEthernetCard() {
      return recommendedEthernetCard;
   }

   public void setRecommendedEthernetCard(TypeName recommendedEthernetCard) {
      this.recommendedEthernetCard = recommendedEthernetCard;
   }

   public enum FirmwareType {
      bios, efi, csm
   }

   public enum GuestOsFamily {
      windowsGuest, linuxGuest, netwareGuest, solarisGuest, darwinGuestFamily, otherGuestFamily
   }

   public enum GuestOsIdentifier {
      asianux3Guest, asianux3_64Guest, asianux4Guest, asianux4_64Guest, asianux5_64Guest,
      asianux7_64Guest, centos64Guest, centos6Guest, centos6_64Guest, centos7Guest,
      centos7_64Guest, centosGuest, coreos64Guest, darwin10Guest, darwin10_64Guest,
      darwin11Guest, darwin11_64Guest, darwin12_64Guest, darwin13_64Guest, darwin14_64Guest,
      darwin15_64Guest, darwin16_64Guest, darwin64Guest, darwinGuest, debian10Guest,
      debian10_64Guest, debian4Guest, debian4_64Guest, debian5Guest, debian5_64Guest,
      debian6Guest, debian6_64Guest, debian7Guest, debian7_64Guest, debian8Guest,
      debian8_64Guest, debian9Guest, debian9_64Guest, dosGuest, eComStation2Guest,
      eComStationGuest, fedora64Guest, fedoraGuest, freebsd64Guest, freebsdGuest,
      genericLinuxGuest, mandrakeGuest, mandriva64Guest, mandrivaGuest, netware4Guest,
      netware5Guest, netware6Guest, nld9Guest, oesGuest, openServer5Guest, openServer6Guest,
      opensuse64Guest, opensuseGuest, oracleLinux64Guest, oracleLinux6Guest,
      oracleLinux6_64Guest, oracleLinux7Guest, oracleLinux7_64Guest, oracleLinuxGuest, os2Guest,
      other24xLinux64Guest, other24xLinuxGuest, other26xLinux64Guest, other26xLinuxGuest,
      other3xLinux64Guest, other3xLinuxGuest, otherGuest, otherGuest64, otherLinux64Guest,
      otherLinuxGuest, redhatGuest, rhel2Guest, rhel3Guest, rhel3_64Guest, rhel4Guest,
      rhel4_64Guest, rhel5Guest, rhel5_64Guest, rhel6Guest, rhel6_64Guest, rhel7Guest,
      rhel7_64Guest, sjdsGuest, sles10Guest, sles10_64Guest, sles11Guest, sles11_64Guest,
      sles12Guest, sles12_64Guest, sles64Guest, slesGuest, solaris10Guest, solaris10_64Guest,
      solaris11_64Guest, solaris6Guest, solaris7Guest, solaris8Guest, solaris9Guest,
      suse64Guest, suseGuest, turboLinux64Guest, turboLinuxGuest, ubuntu64Guest, ubuntuGuest,
      unixWare7Guest, vmkernel5Guest, vmkernel65Guest, vmkernel6Guest, vmkernelGuest,
      vmwarePhoton64Guest, win2000AdvServGuest, win2000ProGuest, win2000ServGuest, win31Guest,
      win95Guest, win98Guest, winLonghorn64Guest, winLonghornGuest, winMeGuest, winNTGuest,
      winNetBusinessGuest, winNetDatacenter64Guest, winNetDatacenterGuest,
      winNetEnterprise64Guest, winNetEnterpriseGuest, winNetStandard64Guest,
      winNetStandardGuest, winNetWebGuest, winVista64Guest, winVistaGuest, winXPHomeGuest,
      winXPPro64Guest, winXPProGuest, windows7Guest, windows7Server64Guest, windows7_64Guest,
      windows8Guest, windows8Server64Guest, windows8_64Guest, windows9Guest,
      windows9Server64Guest, windows9_64Guest, windowsHyperVGuest
   }
}
