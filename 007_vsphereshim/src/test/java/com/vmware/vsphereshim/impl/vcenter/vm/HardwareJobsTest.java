package com.vmware.vsphereshim.impl.vcenter.vm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The hardware, device, adapter and tools jobs through the shim's providers against the
 * stand-in's shipped inventory: web-01 (vm-21) is off, db-01 (vm-22) is on with its tools running.
 * Each test removes the devices it adds.
 */
public class HardwareJobsTest {
   private static VmJobsFixture shim;

   @BeforeAll
   public static void start() throws Exception {
      shim = new VmJobsFixture(null);
   }

   @AfterAll
   public static void stop() throws Exception {
      shim.close();
   }

   private static JsonNode call(String service, String operation, String input) throws Exception {
      return shim.call(service, operation, input);
   }

   private static String error(JsonNode result) {
      return result.path("_error").asText();
   }

   @Test
   public void hardwareUpdateSchedulesAnUpgradeAndUpgradeMovesUpOnly() throws Exception {
      call("vm.hardware", "update",
            "{'vm': 'vm-21', 'spec': {'upgrade_policy': 'AFTER_CLEAN_SHUTDOWN', 'upgrade_version': 'VMX_15'}}");
      JsonNode info = call("vm.hardware", "get", "{'vm': 'vm-21'}");
      assertEquals("PENDING", info.get("upgrade_status").asText());
      assertEquals("VMX_15", info.get("upgrade_version").asText());

      call("vm.hardware", "upgrade", "{'vm': 'vm-21', 'version': 'VMX_14'}");
      assertEquals("VMX_14", call("vm.hardware", "get", "{'vm': 'vm-21'}").get("version").asText());
      assertEquals("com.vmware.vapi.std.errors.already_in_desired_state",
            error(call("vm.hardware", "upgrade", "{'vm': 'vm-21', 'version': 'VMX_14'}")));
   }

   @Test
   public void cpuAndMemoryChangeOffAndHotAddOnlyWhereEnabled() throws Exception {
      call("vm.hardware.cpu", "update", "{'vm': 'vm-21', 'spec': {'count': 4, 'hot_add_enabled': true}}");
      JsonNode cpu = call("vm.hardware.cpu", "get", "{'vm': 'vm-21'}");
      assertEquals(4, cpu.get("count").asInt());
      assertTrue(cpu.get("hot_add_enabled").asBoolean());
      call("vm.hardware.memory", "update", "{'vm': 'vm-21', 'spec': {'size_mi_b': 8192}}");
      assertEquals(8192, call("vm.hardware.memory", "get", "{'vm': 'vm-21'}").get("size_mi_b").asInt());

      // db-01 is on: CPU hot add is enabled, memory hot add is not, and the switches stay as they are
      call("vm.hardware.cpu", "update", "{'vm': 'vm-22', 'spec': {'count': 6}}");
      assertEquals(6, call("vm.hardware.cpu", "get", "{'vm': 'vm-22'}").get("count").asInt());
      assertEquals("com.vmware.vapi.std.errors.not_allowed_in_current_state",
            error(call("vm.hardware.memory", "update", "{'vm': 'vm-22', 'spec': {'size_mi_b': 16384}}")));
      assertEquals("com.vmware.vapi.std.errors.not_allowed_in_current_state",
            error(call("vm.hardware.cpu", "update", "{'vm': 'vm-22', 'spec': {'hot_remove_enabled': true}}")));
   }

   @Test
   public void bootSettingsAndBootOrder() throws Exception {
      call("vm.hardware.boot", "update", "{'vm': 'vm-23', 'spec': {'delay': 3000, 'enter_setup_mode': true}}");
      JsonNode boot = call("vm.hardware.boot", "get", "{'vm': 'vm-23'}");
      assertEquals(3000, boot.get("delay").asInt());
      assertTrue(boot.get("enter_setup_mode").asBoolean());
      assertEquals(10000, boot.get("retry_delay").asInt());

      call("vm.hardware.boot.device", "set",
            "{'vm': 'vm-23', 'devices': [{'type': 'DISK', 'disks': ['2000']}, {'type': 'ETHERNET', 'nic': '4000'}]}");
      JsonNode order = call("vm.hardware.boot.device", "get", "{'vm': 'vm-23'}");
      assertEquals("DISK", order.get(0).get("type").asText());
      assertEquals("4000", order.get(1).get("nic").asText());
      // one entry per device type but Ethernet, and only the VM's own devices
      assertEquals("com.vmware.vapi.std.errors.invalid_argument", error(call("vm.hardware.boot.device", "set",
            "{'vm': 'vm-23', 'devices': [{'type': 'DISK', 'disks': ['2000']}, {'type': 'DISK', 'disks': ['2000']}]}")));
      assertFalse(error(call("vm.hardware.boot.device", "set",
            "{'vm': 'vm-23', 'devices': [{'type': 'ETHERNET', 'nic': '4999'}]}")).isEmpty());
      assertEquals(2, call("vm.hardware.boot.device", "get", "{'vm': 'vm-23'}").size());
   }

   @Test
   public void portsAndDrivesAreCreatedFoundUpdatedAndDeleted() throws Exception {
      String[][] kinds = {
         { "cdrom", "cdrom", "{'type': 'IDE', 'backing': {'type': 'ISO_FILE', 'iso_file': '[datastore1] iso/a.iso'}}",
           "{'backing': {'type': 'ISO_FILE', 'iso_file': '[datastore1] iso/b.iso'}}", "iso_file", "[datastore1] iso/b.iso" },
         { "floppy", "floppy", "{'backing': {'type': 'IMAGE_FILE', 'image_file': '[datastore1] fl/a.flp'}}",
           "{'backing': {'type': 'IMAGE_FILE', 'image_file': '[datastore1] fl/b.flp'}}", "image_file", "[datastore1] fl/b.flp" },
         { "serial", "serial", "{'backing': {'type': 'FILE', 'file': '[datastore1] web-01/a.log'}}",
           "{'yield_on_poll': true}", "file", "[datastore1] web-01/a.log" },
         { "parallel", "parallel", "{'backing': {'type': 'FILE', 'file': '[datastore1] web-01/p.log'}}",
           "{'backing': {'type': 'FILE', 'file': '[datastore1] web-01/q.log'}}", "file", "[datastore1] web-01/q.log" },
         { "ethernet", "nic", "{'type': 'E1000', 'backing': {'type': 'STANDARD_PORTGROUP', 'network': 'network-13'}}",
           "{'start_connected': false}", "network", "network-13" } };
      for (String[] kind : kinds) {
         String service = "vm.hardware." + kind[0];
         String id = call(service, "create", "{'vm': 'vm-21', 'spec': " + kind[2] + "}").asText();
         String device = "{'vm': 'vm-21', '" + kind[1] + "': '" + id + "'";
         assertTrue(call(service, "list", "{'vm': 'vm-21'}").toString().contains("\"" + id + "\""), kind[0]);
         call(service, "update", device + ", 'spec': " + kind[3] + "}");
         JsonNode info = call(service, "get", device + "}");
         assertEquals(kind[5], info.path("backing").path(kind[4]).asText(), info.toString());
         assertEquals("NOT_CONNECTED", info.get("state").asText(), kind[0]);
         call(service, "delete", device + "}");
         assertEquals("com.vmware.vapi.std.errors.not_found", error(call(service, "get", device + "}")), kind[0]);
      }
   }

   @Test
   public void connectOnlyWhenOn() throws Exception {
      call("vm.hardware.ethernet", "disconnect", "{'vm': 'vm-22', 'nic': '4000'}");
      assertEquals("NOT_CONNECTED", call("vm.hardware.ethernet", "get", "{'vm': 'vm-22', 'nic': '4000'}").get("state").asText());
      assertEquals("com.vmware.vapi.std.errors.already_in_desired_state",
            error(call("vm.hardware.ethernet", "disconnect", "{'vm': 'vm-22', 'nic': '4000'}")));
      call("vm.hardware.ethernet", "connect", "{'vm': 'vm-22', 'nic': '4000'}");
      assertEquals("CONNECTED", call("vm.hardware.ethernet", "get", "{'vm': 'vm-22', 'nic': '4000'}").get("state").asText());
      assertEquals("com.vmware.vapi.std.errors.not_allowed_in_current_state",
            error(call("vm.hardware.cdrom", "connect", "{'vm': 'vm-21', 'cdrom': '3000'}")));
   }

   @Test
   public void cdromWithoutFreeIdeSlotIsRefused() throws Exception {
      String id = call("vm.hardware.cdrom", "create", "{'vm': 'vm-21', 'spec': {'type': 'IDE'}}").asText();
      assertEquals("com.vmware.vapi.std.errors.unable_to_allocate_resource",
            error(call("vm.hardware.cdrom", "create", "{'vm': 'vm-21', 'spec': {'type': 'IDE'}}")));
      call("vm.hardware.cdrom", "delete", "{'vm': 'vm-21', 'cdrom': '" + id + "'}");
   }

   @Test
   public void disksNewAndExisting() throws Exception {
      String created = call("vm.hardware.disk", "create",
            "{'vm': 'vm-21', 'spec': {'new_vmdk': {'capacity': 1073741824}}}").asText();
      JsonNode disk = call("vm.hardware.disk", "get", "{'vm': 'vm-21', 'disk': '" + created + "'}");
      assertEquals(1073741824L, disk.get("capacity").asLong());
      assertEquals("[datastore1] web-01/web-01_" + created + ".vmdk", disk.get("backing").get("vmdk_file").asText());
      assertEquals("SCSI", disk.get("type").asText());

      String existing = call("vm.hardware.disk", "create",
            "{'vm': 'vm-21', 'spec': {'backing': {'type': 'VMDK_FILE', 'vmdk_file': '[datastore1] data/d.vmdk'}}}").asText();
      call("vm.hardware.disk", "update", "{'vm': 'vm-21', 'disk': '" + existing
            + "', 'spec': {'backing': {'type': 'VMDK_FILE', 'vmdk_file': '[datastore1] data/e.vmdk'}}}");
      assertEquals("[datastore1] data/e.vmdk", call("vm.hardware.disk", "get",
            "{'vm': 'vm-21', 'disk': '" + existing + "'}").get("backing").get("vmdk_file").asText());
      call("vm.hardware.disk", "delete", "{'vm': 'vm-21', 'disk': '" + created + "'}");
      call("vm.hardware.disk", "delete", "{'vm': 'vm-21', 'disk': '" + existing + "'}");
      assertEquals(1, call("vm.hardware.disk", "list", "{'vm': 'vm-21'}").size());
   }

   @Test
   public void adaptersTakeAFreeBus() throws Exception {
      String scsi = call("vm.hardware.adapter.scsi", "create", "{'vm': 'vm-21', 'spec': {'type': 'PVSCSI'}}").asText();
      String adapter = "{'vm': 'vm-21', 'adapter': '" + scsi + "'";
      assertEquals(1, call("vm.hardware.adapter.scsi", "get", adapter + "}").get("scsi").get("bus").asInt());
      call("vm.hardware.adapter.scsi", "update", adapter + ", 'spec': {'sharing': 'VIRTUAL'}}");
      assertEquals("VIRTUAL", call("vm.hardware.adapter.scsi", "get", adapter + "}").get("sharing").asText());
      assertEquals("com.vmware.vapi.std.errors.invalid_argument",
            error(call("vm.hardware.adapter.scsi", "create", "{'vm': 'vm-21', 'spec': {'bus': 1}}")));
      call("vm.hardware.adapter.scsi", "delete", adapter + "}");

      for (String kind : new String[] { "sata", "nvme" }) {
         String id = call("vm.hardware.adapter." + kind, "create", "{'vm': 'vm-21', 'spec': {}}").asText();
         assertEquals(0, call("vm.hardware.adapter." + kind, "get",
               "{'vm': 'vm-21', 'adapter': '" + id + "'}").get("bus").asInt(), kind);
         call("vm.hardware.adapter." + kind, "delete", "{'vm': 'vm-21', 'adapter': '" + id + "'}");
         assertEquals(0, call("vm.hardware.adapter." + kind, "list", "{'vm': 'vm-21'}").size(), kind);
      }
      // an adapter of a running VM stays
      assertEquals("com.vmware.vapi.std.errors.not_allowed_in_current_state",
            error(call("vm.hardware.adapter.scsi", "delete", "{'vm': 'vm-22', 'adapter': '1000'}")));
   }

   @Test
   public void toolsAndInstaller() throws Exception {
      call("vm.tools", "update", "{'vm': 'vm-22', 'spec': {'upgrade_policy': 'UPGRADE_AT_POWER_CYCLE'}}");
      JsonNode tools = call("vm.tools", "get", "{'vm': 'vm-22'}");
      assertEquals("UPGRADE_AT_POWER_CYCLE", tools.get("upgrade_policy").asText());
      assertEquals("RUNNING", tools.get("run_state").asText());
      assertEquals(12352, tools.get("version_number").asInt());
      assertTrue(call("vm.tools", "upgrade", "{'vm': 'vm-22', 'command_line_options': null}").isNull());
      assertFalse(error(call("vm.tools", "upgrade", "{'vm': 'vm-21', 'command_line_options': null}")).isEmpty());

      call("vm.tools.installer", "connect", "{'vm': 'vm-22'}");
      assertTrue(call("vm.tools.installer", "get", "{'vm': 'vm-22'}").get("is_connected").asBoolean());
      call("vm.tools.installer", "disconnect", "{'vm': 'vm-22'}");
      assertFalse(call("vm.tools.installer", "get", "{'vm': 'vm-22'}").get("is_connected").asBoolean());
      assertEquals("com.vmware.vapi.std.errors.not_allowed_in_current_state",
            error(call("vm.tools.installer", "connect", "{'vm': 'vm-21'}")));
   }
}
