/*
 * Exercises the VM hardware REST resources under /api/vcenter/vm/<vm>, using one session that logs
 * in once for the whole class. call sends a request, fails the test unless the status is 200, and
 * returns the reply's "value". error sends the same request without checking the status and
 * returns the reply's top-level "type", which the tests compare with vAPI error ids. Request
 * bodies are written with single quotes and become JSON by swapping every ' for ", so no value
 * inside them may contain a quote of its own. Setting changes such as CPU count, memory size,
 * hardware version and tools policy are not reset here.
 */
package com.vmware.vapi.endpoint.jobs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;

import java.net.http.HttpResponse;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * S6-S12 over REST: a VM's hardware, CPU and memory, boot, ports and drives, disks, adapters and
 * tools, against the stand-in's shipped inventory: web-01 (vm-21) is off, db-01 (vm-22) is on
 * with its tools running, test-01 (vm-23) is suspended. Each test removes the devices it adds.
 */
class VmHardwareJobTest {

   private static StartedEndpoint endpoint;
   /**
    * Session id from login; it is sent under StartedEndpoint.SESSION_HEADER on every request in
    * this class.
    */
   private static String session;

   @BeforeAll
   static void start() throws Exception {
      endpoint = StartedEndpoint.get();
      session = endpoint.login();
   }

   /** A REST call under the VM's path ({@code /api/vcenter/vm/<vm>}); the answer's "value". */
   private static JsonNode call(String method, String path, String body) throws Exception {
      // A null body stays null, so GET and DELETE are sent without one; the Content-Type header is
      // added either way.
      HttpResponse<String> response = endpoint.send(method, "/api/vcenter/vm/" + path,
            body == null ? null : body.replace('\'', '"'), StartedEndpoint.SESSION_HEADER, session,
            "Content-Type", "application/json");
      // The failure message carries the method, path and response body, so a failing step shows
      // the server's own error.
      assertEquals(200, response.statusCode(), method + " " + path + ": " + response.body());
      // get returns Java null when the reply has no "value" member; that is harmless where the
      // result is ignored, as it is after PATCH and DELETE.
      return StartedEndpoint.JSON.readTree(response.body()).get("value");
   }

   /** The error type of a call that fails. */
   private static String error(String method, String path, String body) throws Exception {
      HttpResponse<String> response = endpoint.send(method, "/api/vcenter/vm/" + path,
            body == null ? null : body.replace('\'', '"'), StartedEndpoint.SESSION_HEADER, session,
            "Content-Type", "application/json");
      // path gives a missing node rather than null when "type" is absent, so a call that succeeds
      // by mistake shows up as an assertion mismatch, not a NullPointerException.
      return StartedEndpoint.JSON.readTree(response.body()).path("type").asText();
   }

   @Test
   void hardwareUpdateSchedulesAnUpgradeAndUpgradeMovesUpOnly() throws Exception {
      // vm-21 is powered off; this update only schedules the upgrade, so the following GET reports
      // upgrade_status PENDING along with the requested VMX_15.
      call("PATCH", "vm-21/hardware", "{'spec': {'upgrade_policy': 'AFTER_CLEAN_SHUTDOWN', 'upgrade_version': 'VMX_15'}}");
      JsonNode info = call("GET", "vm-21/hardware", null);
      assertEquals("PENDING", info.get("upgrade_status").asText());
      assertEquals("VMX_15", info.get("upgrade_version").asText());
      // A policy value outside the enumeration is rejected as invalid_argument.
      assertEquals("com.vmware.vapi.std.errors.invalid_argument",
            error("PATCH", "vm-21/hardware", "{'spec': {'upgrade_policy': 'SOMETIMES'}}"));

      // upgrade sets the version directly; asking again for VMX_14 gives already_in_desired_state,
      // and vm-22, which is on, gets not_allowed_in_current_state.
      call("POST", "vm-21/hardware/upgrade", "{'version': 'VMX_14'}");
      assertEquals("VMX_14", call("GET", "vm-21/hardware", null).get("version").asText());
      assertEquals("com.vmware.vapi.std.errors.already_in_desired_state",
            error("POST", "vm-21/hardware/upgrade", "{'version': 'VMX_14'}"));
      assertEquals("com.vmware.vapi.std.errors.not_allowed_in_current_state",
            error("POST", "vm-22/hardware/upgrade", "{'version': 'VMX_17'}"));
   }

   @Test
   void cpuAndMemoryChangeOffAndHotAddOnlyWhereEnabled() throws Exception {
      // vm-21 is off, so the count and the hot-add switch can change in a single PATCH.
      call("PATCH", "vm-21/hardware/cpu", "{'spec': {'count': 4, 'hot_add_enabled': true}}");
      JsonNode cpu = call("GET", "vm-21/hardware/cpu", null);
      assertEquals(4, cpu.get("count").asInt());
      assertTrue(cpu.get("hot_add_enabled").asBoolean());
      // 8192 MiB is 8 × 1024, which is 8 GiB.
      call("PATCH", "vm-21/hardware/memory", "{'spec': {'size_mi_b': 8192}}");
      assertEquals(8192, call("GET", "vm-21/hardware/memory", null).get("size_mi_b").asInt());

      // db-01 is on: CPU hot add is enabled, memory hot add is not, and the switches stay as they are
      call("PATCH", "vm-22/hardware/cpu", "{'spec': {'count': 6}}");
      assertEquals(6, call("GET", "vm-22/hardware/cpu", null).get("count").asInt());
      assertEquals("com.vmware.vapi.std.errors.not_allowed_in_current_state",
            error("PATCH", "vm-22/hardware/memory", "{'spec': {'size_mi_b': 16384}}"));
      // Even though the running VM accepted a new CPU count, changing the hot_remove_enabled
      // switch on it is refused.
      assertEquals("com.vmware.vapi.std.errors.not_allowed_in_current_state",
            error("PATCH", "vm-22/hardware/cpu", "{'spec': {'hot_remove_enabled': true}}"));
   }

   @Test
   void bootSettingsAndBootOrder() throws Exception {
      // vm-23 is suspended, yet its boot settings still accept changes.
      call("PATCH", "vm-23/hardware/boot", "{'spec': {'delay': 3000, 'enter_setup_mode': true}}");
      JsonNode boot = call("GET", "vm-23/hardware/boot", null);
      assertEquals(3000, boot.get("delay").asInt());
      assertTrue(boot.get("enter_setup_mode").asBoolean());
      // The PATCH did not include retry_delay, so 10000 is the value the VM already had and the
      // update left it alone.
      assertEquals(10000, boot.get("retry_delay").asInt());

      // PUT replaces the whole boot order: disk 2000 first, then NIC 4000.
      call("PUT", "vm-23/hardware/boot/device",
            "{'devices': [{'type': 'DISK', 'disks': ['2000']}, {'type': 'ETHERNET', 'nic': '4000'}]}");
      JsonNode order = call("GET", "vm-23/hardware/boot/device", null);
      assertEquals("DISK", order.get(0).get("type").asText());
      assertEquals("4000", order.get(1).get("nic").asText());
      // one entry per device type but Ethernet, and only the VM's own devices
      assertEquals("com.vmware.vapi.std.errors.invalid_argument", error("PUT", "vm-23/hardware/boot/device",
            "{'devices': [{'type': 'DISK', 'disks': ['2000']}, {'type': 'DISK', 'disks': ['2000']}]}"));
      // 4999 is not one of vm-23's NICs, so this is the "only the VM's own devices" case.
      assertEquals("com.vmware.vapi.std.errors.invalid_argument",
            error("PUT", "vm-23/hardware/boot/device", "{'devices': [{'type': 'ETHERNET', 'nic': '4999'}]}"));
      // Neither refused PUT changed the order set above, so it still has two entries.
      assertEquals(2, call("GET", "vm-23/hardware/boot/device", null).size());
   }

   @Test
   void portsAndDrivesAreCreatedFoundUpdatedAndDeleted() throws Exception {
      // Each row holds the device collection, the create spec, the update spec, the backing field
      // to read, and the value that field should have after the update.
      String[][] kinds = {
         { "cdrom", "{'type': 'IDE', 'backing': {'type': 'ISO_FILE', 'iso_file': '[datastore1] iso/a.iso'}}",
           "{'backing': {'type': 'ISO_FILE', 'iso_file': '[datastore1] iso/b.iso'}}", "iso_file", "[datastore1] iso/b.iso" },
         { "floppy", "{'backing': {'type': 'IMAGE_FILE', 'image_file': '[datastore1] fl/a.flp'}}",
           "{'backing': {'type': 'IMAGE_FILE', 'image_file': '[datastore1] fl/b.flp'}}", "image_file", "[datastore1] fl/b.flp" },
         { "serial", "{'backing': {'type': 'FILE', 'file': '[datastore1] web-01/a.log'}}",
           "{'backing': {'type': 'FILE', 'file': '[datastore1] web-01/b.log'}}", "file", "[datastore1] web-01/b.log" },
         { "parallel", "{'backing': {'type': 'FILE', 'file': '[datastore1] web-01/p.log'}}",
           "{'backing': {'type': 'FILE', 'file': '[datastore1] web-01/q.log'}}", "file", "[datastore1] web-01/q.log" },
         { "ethernet", "{'type': 'E1000', 'backing': {'type': 'STANDARD_PORTGROUP', 'network': 'network-13'}}",
           "{'backing': {'type': 'OPAQUE_NETWORK', 'network': 'network-o17'}}", "network", "network-o17" } };
      for (String[] kind : kinds) {
         String devices = "vm-21/hardware/" + kind[0];
         // POST returns the new device's id; appending it to the collection path gives that
         // device's own path.
         String device = devices + "/" + call("POST", devices, "{'spec': " + kind[1] + "}").asText();
         // The list check searches the list's JSON text for the id, so it is a containment test,
         // not an exact match.
         assertTrue(call("GET", devices, null).toString().contains(device.substring(devices.length() + 1)), kind[0]);
         call("PATCH", device, "{'spec': " + kind[2] + "}");
         JsonNode info = call("GET", device, null);
         assertEquals(kind[4], info.get("backing").get(kind[3]).asText(), kind[0]);
         // On the powered-off vm-21 each new device reads NOT_CONNECTED, even after its update.
         assertEquals("NOT_CONNECTED", info.get("state").asText(), kind[0]);
         call("DELETE", device, null);
         // A not_found on the same path confirms the delete; this also leaves vm-21 with only the
         // devices it started with.
         assertEquals("com.vmware.vapi.std.errors.not_found", error("GET", device, null), kind[0]);
      }
   }

   @Test
   void connectOnlyWhenOn() throws Exception {
      // The disconnect must return 200 and the repeat must return already_in_desired_state; the
      // connect that follows leaves NIC 4000 connected at the end.
      call("POST", "vm-22/hardware/ethernet/4000/disconnect", null);
      assertEquals("NOT_CONNECTED", call("GET", "vm-22/hardware/ethernet/4000", null).get("state").asText());
      assertEquals("com.vmware.vapi.std.errors.already_in_desired_state",
            error("POST", "vm-22/hardware/ethernet/4000/disconnect", null));
      call("POST", "vm-22/hardware/ethernet/4000/connect", null);
      assertEquals("CONNECTED", call("GET", "vm-22/hardware/ethernet/4000", null).get("state").asText());
      // CD-ROM 3000 on the powered-off vm-21 cannot be connected.
      assertEquals("com.vmware.vapi.std.errors.not_allowed_in_current_state",
            error("POST", "vm-21/hardware/cdrom/3000/connect", null));
   }

   @Test
   void cdromWithoutFreeIdeSlotIsRefused() throws Exception {
      // vm-21 has room for exactly one more IDE CD-ROM: this POST succeeds and the next one finds
      // no free slot.
      String id = call("POST", "vm-21/hardware/cdrom", "{'spec': {'type': 'IDE'}}").asText();
      assertEquals("com.vmware.vapi.std.errors.unable_to_allocate_resource",
            error("POST", "vm-21/hardware/cdrom", "{'spec': {'type': 'IDE'}}"));
      // This delete only runs if the refusal assertion passed; if it fails, the extra CD-ROM stays
      // on vm-21.
      call("DELETE", "vm-21/hardware/cdrom/" + id, null);
   }

   @Test
   void disksNewAndExisting() throws Exception {
      // 1073741824 bytes is 1 << 30, which is 1 GiB; the spec gives no type and no file.
      String created = "vm-21/hardware/disk/"
            + call("POST", "vm-21/hardware/disk", "{'spec': {'new_vmdk': {'capacity': 1073741824}}}").asText();
      JsonNode disk = call("GET", created, null);
      assertEquals(1073741824L, disk.get("capacity").asLong());
      // The expected file name is built from the VM name and the new disk's id; for an id of 2001
      // it would be "[datastore1] web-01/web-01_2001.vmdk".
      assertEquals("[datastore1] web-01/web-01_" + created.substring(created.lastIndexOf('/') + 1) + ".vmdk",
            disk.get("backing").get("vmdk_file").asText());
      // No type was given, so the disk comes back as SCSI.
      assertEquals("SCSI", disk.get("type").asText());

      // db-01's disk file, of 32 GiB
      String existing = "vm-21/hardware/disk/" + call("POST", "vm-21/hardware/disk",
            "{'spec': {'backing': {'type': 'VMDK_FILE', 'vmdk_file': '[datastore1] db-01/db-01.vmdk'}}}").asText();
      // 32L << 30 is 34359738368 bytes; the capacity is read from the attached file, not from the
      // spec.
      assertEquals(32L << 30, call("GET", existing, null).get("capacity").asLong());
      // Pointing the backing at another file is allowed on the powered-off VM.
      call("PATCH", existing, "{'spec': {'backing': {'type': 'VMDK_FILE', 'vmdk_file': '[datastore1] data/e.vmdk'}}}");
      assertEquals("[datastore1] data/e.vmdk", call("GET", existing, null).get("backing").get("vmdk_file").asText());
      call("DELETE", created, null);
      call("DELETE", existing, null);
      // After both deletes vm-21 is back to the single disk it started with.
      assertEquals(1, call("GET", "vm-21/hardware/disk", null).size());
   }

   @Test
   void adaptersTakeAFreeBus() throws Exception {
      String scsi = "vm-21/hardware/adapter/scsi/"
            + call("POST", "vm-21/hardware/adapter/scsi", "{'spec': {'type': 'PVSCSI', 'bus': 1}}").asText();
      assertEquals(1, call("GET", scsi, null).get("scsi").get("bus").asInt());
      call("PATCH", scsi, "{'spec': {'sharing': 'VIRTUAL'}}");
      assertEquals("VIRTUAL", call("GET", scsi, null).get("sharing").asText());
      // A second SCSI adapter on the already used bus 1 is refused as invalid_argument.
      assertEquals("com.vmware.vapi.std.errors.invalid_argument",
            error("POST", "vm-21/hardware/adapter/scsi", "{'spec': {'type': 'LSILOGIC', 'bus': 1}}"));
      call("DELETE", scsi, null);

      // SATA and NVMe each go through create, get and delete on bus 2; the empty list at the end
      // shows vm-21 had none of either to begin with.
      for (String kind : new String[] { "sata", "nvme" }) {
         String adapters = "vm-21/hardware/adapter/" + kind;
         String adapter = adapters + "/" + call("POST", adapters, "{'spec': {'bus': 2}}").asText();
         assertEquals(2, call("GET", adapter, null).get("bus").asInt(), kind);
         call("DELETE", adapter, null);
         assertEquals(0, call("GET", adapters, null).size(), kind);
         // an unknown VM is named in the error of the list and of the get
         for (String missing : new String[] { "", "/15000" }) {
            // vm-99 is not in the inventory; this bypasses call and error because here the message
            // id sits under value/messages and the status is not checked.
            HttpResponse<String> response = endpoint.send("GET", "/api/vcenter/vm/vm-99/hardware/adapter/"
                  + kind + missing, null, StartedEndpoint.SESSION_HEADER, session);
            assertEquals("com.vmware.api.vcenter.vm.not_found", StartedEndpoint.JSON.readTree(response.body())
                  .at("/value/messages/0/id").asText(), kind + missing);
         }
      }
      // an adapter of a running VM stays, and so does one with a disk on it
      assertEquals("com.vmware.vapi.std.errors.not_allowed_in_current_state",
            error("DELETE", "vm-22/hardware/adapter/scsi/1000", null));
      assertEquals("com.vmware.vapi.std.errors.resource_in_use",
            error("DELETE", "vm-23/hardware/adapter/sata/15000", null));
   }

   @Test
   void toolsAndInstaller() throws Exception {
      // vm-22's tools are running, so the policy can change and the upgrade below is accepted.
      call("PATCH", "vm-22/tools", "{'spec': {'upgrade_policy': 'UPGRADE_AT_POWER_CYCLE'}}");
      JsonNode tools = call("GET", "vm-22/tools", null);
      assertEquals("UPGRADE_AT_POWER_CYCLE", tools.get("upgrade_policy").asText());
      assertEquals("RUNNING", tools.get("run_state").asText());
      assertEquals(12352, tools.get("version_number").asInt());
      call("POST", "vm-22/tools/upgrade", "{'command_line_options': null}");
      assertEquals("com.vmware.vapi.std.errors.not_allowed_in_current_state",
            error("POST", "vm-21/tools/upgrade", "{'command_line_options': null}"));

      // Connecting and then disconnecting the installer leaves is_connected false, which matches
      // the final assertion.
      call("POST", "vm-22/tools/installer/connect", null);
      assertTrue(call("GET", "vm-22/tools/installer", null).get("is_connected").asBoolean());
      call("POST", "vm-22/tools/installer/disconnect", null);
      assertFalse(call("GET", "vm-22/tools/installer", null).get("is_connected").asBoolean());
      assertEquals("com.vmware.vapi.std.errors.not_allowed_in_current_state",
            error("POST", "vm-21/tools/installer/connect", null));
   }
}
