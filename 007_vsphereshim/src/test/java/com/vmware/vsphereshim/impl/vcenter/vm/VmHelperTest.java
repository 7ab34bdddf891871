/*
 * Turns vAPI create specs into VIM config specs through VmHelper, with the helpers it needs for
 * devices, hardware and boot registered in one Spring context that all tests share. A hand-built
 * ConfigOption supplies one guest OS's recommendations and the default devices. The tests check
 * that the create spec plus those recommendations give the expected guest id, name, memory, CPU
 * count, firmware, VM path and device list, and that a guest OS with no guest id is refused.
 */
package com.vmware.vsphereshim.impl.vcenter.vm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.vmware.vapi.std.errors.InvalidArgument;
import com.vmware.vcenter.VMTypes;
import com.vmware.vcenter.vm.GuestOS;
import com.vmware.vcenter.vm.hardware.CpuTypes;
import com.vmware.vim.binding.vim.option.IntOption;
import com.vmware.vim.binding.vim.vm.ConfigOption;
import com.vmware.vim.binding.vim.vm.ConfigSpec;
import com.vmware.vim.binding.vim.vm.GuestOsDescriptor;
import com.vmware.vim.binding.vim.vm.VirtualHardwareOption;
import com.vmware.vim.binding.vim.vm.device.VirtualDevice;
import com.vmware.vim.binding.vim.vm.device.VirtualDeviceOption;
import com.vmware.vim.binding.vim.vm.device.VirtualDeviceSpec;
import com.vmware.vim.binding.vim.vm.device.VirtualDisk;
import com.vmware.vim.binding.vim.vm.device.VirtualIDEController;
import com.vmware.vim.binding.vim.vm.device.VirtualLsiLogicController;
import com.vmware.vim.binding.vim.vm.device.VirtualPCIControllerOption;
import com.vmware.vsphereshim.impl.vcenter.vm.boot.BootHelper;
import com.vmware.vsphereshim.impl.vcenter.vm.device.DeviceHelper;
import com.vmware.vsphereshim.impl.vcenter.vm.device.adapter.sata.SataHelper;
import com.vmware.vsphereshim.impl.vcenter.vm.device.adapter.scsi.ScsiHelper;
import com.vmware.vsphereshim.impl.vcenter.vm.device.cdrom.CdromHelper;
import com.vmware.vsphereshim.impl.vcenter.vm.device.disk.DiskHelper;
import com.vmware.vsphereshim.impl.vcenter.vm.device.ethernet.EthernetHelper;
import com.vmware.vsphereshim.impl.vcenter.vm.device.floppy.FloppyHelper;
import com.vmware.vsphereshim.impl.vcenter.vm.device.parallel.ParallelHelper;
import com.vmware.vsphereshim.impl.vcenter.vm.device.serial.SerialHelper;
import com.vmware.vsphereshim.impl.vcenter.vm.hardware.HardwareHelper;
import com.vmware.vsphereshim.impl.vcenter.vm.hardware.cpu.CpuHelper;
import com.vmware.vsphereshim.impl.vcenter.vm.hardware.memory.MemoryHelper;
import com.vmware.vsphereshim.lib.VlsiUtil;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

class VmHelperTest {

   /**
    * Built once before all tests and closed after them; the helpers are fetched from it as beans
    * so each receives the other helpers it depends on.
    */
   private static AnnotationConfigApplicationContext helpers;

   @BeforeAll
   static void joinHelpers() {
      // Only these classes are registered, so a helper that one of them requires and that is not
      // listed would leave the context unable to start.
      helpers = new AnnotationConfigApplicationContext(VmHelper.class, DeviceHelper.class,
            DiskHelper.class, CdromHelper.class, FloppyHelper.class, EthernetHelper.class,
            ParallelHelper.class, SerialHelper.class, MemoryHelper.class, CpuHelper.class,
            ScsiHelper.class, SataHelper.class, BootHelper.class, HardwareHelper.class);
   }

   @AfterAll
   static void close() {
      // Closing the context destroys its singletons once every test has run.
      helpers.close();
   }

   /** An option for one guest OS: its recommendations, four SCSI buses, an IDE controller. */
   private static ConfigOption configOption() {
      // The descriptor id must be the one the create spec's guest OS maps to; the first test
      // expects ubuntu64Guest for UBUNTU_64.
      GuestOsDescriptor guest = new GuestOsDescriptor();
      guest.setId("ubuntu64Guest");
      guest.setRecommendedMemMB(2048);
      // The recommended disk size is in MB: 16 becomes a blank disk of 16 * 1024 * 1024 bytes,
      // which the first test asserts.
      guest.setRecommendedDiskSizeMB(16);
      guest.setRecommendedFirmware("bios");
      // Both controller recommendations name the LSI Logic type, so the controller created for the
      // blank disk is a VirtualLsiLogicController.
      guest.setRecommendedDiskController(VlsiUtil.getTypeName(VirtualLsiLogicController.class));
      guest.setRecommendedSCSIController(VlsiUtil.getTypeName(VirtualLsiLogicController.class));

      IntOption buses = new IntOption();
      // Up to four SCSI controllers are offered through the PCI controller option in the hardware
      // options.
      buses.setMax(4);
      VirtualPCIControllerOption pci = new VirtualPCIControllerOption();
      pci.setNumSCSIControllers(buses);
      VirtualHardwareOption hardware = new VirtualHardwareOption();
      hardware.setVirtualDeviceOption(new VirtualDeviceOption[] { pci });

      VirtualIDEController ide = new VirtualIDEController();
      // The default IDE controller is expected to be carried into the spec as the first device
      // change.
      ide.setKey(200);
      ConfigOption option = new ConfigOption();
      option.setGuestOSDescriptor(new GuestOsDescriptor[] { guest });
      option.setHardwareOptions(hardware);
      option.setDefaultDevice(new VirtualDevice[] { ide });
      return option;
   }

   @Test
   void createSpecBecomesConfigSpecWithGuestDefaults() {
      // Only guest OS, name and CPU count are set, so memory, firmware, disk and controller must
      // come from the guest's recommendations.
      VMTypes.CreateSpec spec = new VMTypes.CreateSpec();
      spec.setGuestOS(GuestOS.UBUNTU_64);
      spec.setName("web-1");
      CpuTypes.UpdateSpec cpu = new CpuTypes.UpdateSpec();
      cpu.setCount(2L);
      spec.setCpu(cpu);

      // The datastore is ds1 and the last argument is null; the VM path is expected to be the
      // bracketed datastore name.
      ConfigSpec configSpec = helpers.getBean(VmHelper.class)
            .createVmConfigSpec(spec, configOption(), "ds1", null);

      assertEquals("ubuntu64Guest", configSpec.getGuestId());
      assertEquals("web-1", configSpec.getName());
      // The create spec sets no memory, so the recommended 2048 MB is used.
      assertEquals(2048L, configSpec.getMemoryMB());
      assertEquals(2, configSpec.getNumCPUs());
      assertEquals("bios", configSpec.getFirmware());
      assertEquals("[ds1]", configSpec.getFiles().getVmPathName());
      // the default IDE controller, then the recommended SCSI controller and the blank disk on it
      VirtualDeviceSpec[] devices = configSpec.getDeviceChange();
      // Three device changes: the default IDE controller, the LSI Logic controller and the blank
      // disk.
      assertEquals(3, devices.length);
      assertInstanceOf(VirtualIDEController.class, devices[0].getDevice());
      assertInstanceOf(VirtualLsiLogicController.class, devices[1].getDevice());
      VirtualDisk disk = (VirtualDisk) devices[2].getDevice();
      assertEquals(16L * 1024 * 1024, disk.getCapacityInBytes());
      // The disk points at the controller by key, linking two device changes of the same spec.
      assertEquals(devices[1].getDevice().getKey(), disk.getControllerKey());
   }

   @Test
   void guestWithoutManagementNameIsRejected() {
      VMTypes.CreateSpec spec = new VMTypes.CreateSpec();
      // A GuestOS value that is not one of the known constants; the test expects it to have no
      // guest id, so createVmConfigSpec throws InvalidArgument.
      spec.setGuestOS(GuestOS.valueOf("PLAN9"));
      assertThrows(InvalidArgument.class, () -> helpers.getBean(VmHelper.class)
            .createVmConfigSpec(spec, configOption(), "ds1", null));
   }
}
